package model;

import java.util.HashMap;
import java.util.List;

/** What the app knows of one forum module: the server's configuration, the forum tree, the user. */
public class ModuleInfo
{
    public long                    moduleId;
    public HashMap<String, Object> config;
    /** The server's forum tree as it came; null until loaded. */
    public Object[]                forumInfo;
    public List<ForumData>         forums;
    public List<ForumData>         subscribedForums;
    public String                  userName;
    public String                  userId;

    public boolean isSignedIn()
    {
        return userId != null;
    }

    public boolean canGuestSearch()
    {
        return config != null && Boolean.TRUE.equals(config.get("guest_search"));
    }

    public boolean supportsUnread()
    {
        return config != null && Boolean.TRUE.equals(config.get("unread"));
    }
}
