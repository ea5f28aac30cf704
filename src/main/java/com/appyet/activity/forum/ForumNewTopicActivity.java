package com.appyet.activity.forum;

import ir.budget.golestanmporg.R;
import service.ForumService;

/** Subject and message of a new topic in the forum "ARG_FORUM_ID". */
public class ForumNewTopicActivity extends ForumFormActivity
{
    public ForumNewTopicActivity()
    {
        layoutId = R.layout.forum_new_topic;
    }

    @Override
    public ForumService.ActionResult submit(String[] fields)
    {
        return appContext.forumService.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), fields[0], fields[1]);
    }
}
