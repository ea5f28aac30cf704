package com.appyet.context;

public class AppEnums
{
    /** Which topics a ForumTopicFragment lists. */
    public enum ForumDisplayMode
    {
        Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
    }

    /** Screens named to the analytics. */
    public enum ScreenName
    {
        FeedArticleView
    }
}
