package com.appyet.activity.forum;

import ir.budget.golestanmporg.R;
import service.ForumService;

/** User name and password; a successful sign-in marks the module signed in. */
public class ForumSignInActivity extends ForumFormActivity
{
    public ForumSignInActivity()
    {
        layoutId = R.layout.forum_sign_in;
    }

    @Override
    public ForumService.ActionResult submit(String[] fields)
    {
        return appContext.forumService.login(moduleId, fields[0], fields[1]);
    }
}
