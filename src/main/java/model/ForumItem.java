/*
 * Plain data for one row of a topic list, with no behaviour of its own. type tells whether the row
 * stands for a forum or a topic. The forum fields describe a forum row, and the topic, author,
 * count and flag fields describe a topic row. MainActivity.viewTopic reads topicId, title, forumId
 * and isAnnouncement to build the topic's web address.
 */
package model;

import java.util.Date;

/** A row of a topic list: a forum (Subscribed mode) or a topic. */
public class ForumItem
{
    public enum ItemType
    {
        Forum, Topic
    }

    public ItemType type;
    public String   forumId;
    public String   forumName;
    public String   forumDescription;
    public String   forumLogoUrl;
    public String   topicId;
    public String   title;
    public String   shortContent;
    public String   authorDisplayName;
    public String   authorUserName;
    public String   authorName;
    public String   avatarUrl;
    public Date     postTime;
    public Date     lastPostTime;
    public int      replyCount;
    public int      viewCount;
    public int      likeCount;
    public boolean  isNew;
    public boolean  isSticky;
    public boolean  isAnnouncement;
    public boolean  isClosed;
    public boolean  isDeleted;
    public boolean  isSubscribed;
    public boolean  isApproved;
    public boolean  isMoved;
    public boolean  canClose;
    public boolean  canDelete;
    public boolean  canStick;
    public boolean  canMove;
    public boolean  canApprove;
    public boolean  canRename;
}
