package com.appyet.context;

import model.ForumConversation;
import model.ForumItem;

/** What a list leaves for the screen it opens. */
public class SharedState
{
    public ForumItem         activeForumItem;
    public ForumConversation currentConversation;
}
