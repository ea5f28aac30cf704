package com.appyet.activity.forum;

import ir.budget.golestanmporg.R;
import service.ForumService;

/** Recipients (user names, comma separated), subject and message of a new conversation. */
public class ForumNewConversationActivity extends ForumFormActivity
{
    public ForumNewConversationActivity()
    {
        layoutId = R.layout.forum_new_conversation;
    }

    @Override
    public ForumService.ActionResult submit(String[] fields)
    {
        return appContext.forumService.newConversation(moduleId, fields[0], fields[1], fields[2]);
    }
}
