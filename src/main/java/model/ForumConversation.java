package model;

import java.util.Date;
import java.util.HashMap;

public class ForumConversation
{
    public String  conversationId;
    public String  title;
    /** The author's user name: also the author's key in participants. */
    public String  author;
    public Date    timestamp;
    /** Per user name: "username" (bytes) and "icon_url". */
    public HashMap participants;
}
