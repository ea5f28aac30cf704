/*
 * Wraps one Apache XML-RPC client shared by every forum module and keeps a ModuleInfo per module
 * id in memory. loadConfig must run first: it builds the client from the module's settings, after
 * which call and every method built on it can reach the server. Fetch methods turn the server's
 * arrays of maps into ForumData, TopicData or conversation lists through toForums, toTopics and
 * inline mapping, while action and topicsResult route a call through result, which turns an
 * XmlRpcException into a failed result instead of throwing. State that later calls read (config,
 * forum tree, subscribed forums, signed-in user) lives on the ModuleInfo returned by
 * getModuleInfo.
 */
package service;

import com.appyet.context.ApplicationContext;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import model.ForumConversation;
import model.ForumConversationPage;
import model.ForumData;
import model.ModuleInfo;
import model.TopicData;

/**
 * The app's XML-RPC client of the forum server. Calls that return a plain list let a failure
 * throw; calls that return a ListResult or an ActionResult carry the server's fault message.
 */
public class ForumService
{
    /**
     * Outcome of a call whose answer is not needed: success is set only when the call returned,
     * and otherwise message holds the fault text.
     */
    public static class ActionResult
    {
        public boolean success;
        public String  message;
    }

    /**
     * Adds the converted answer; data stays null when success is false.
     */
    public static class ListResult<T> extends ActionResult
    {
        public T data;
    }

    /** A server call whose fault goes into a result. */
    public interface Call<T>
    {
        /**
         * Only XmlRpcException is declared, so the lambdas passed in can use call directly;
         * anything else they raise is unchecked.
         */
        T run() throws XmlRpcException;
    }

    /** The call's answer as data, or its fault's message. */
    public static <T> ListResult<T> result(Call<T> call)
    {
        ListResult<T> result = new ListResult<T>();
        // If run throws, data and success keep their defaults, null and false, and only message is
        // filled; other exceptions, such as a ClassCastException from casting the answer, still
        // reach the caller.
        try
        {
            result.data = call.run();
            result.success = true;
        }
        catch (XmlRpcException ex)
        {
            result.message = ex.getMessage();
        }
        return result;
    }

    public ApplicationContext        appContext;
    /**
     * Module id to its state; in this class it is read and filled only through getModuleInfo,
     * whose lock guards it.
     */
    public HashMap<Long, ModuleInfo> modules = new HashMap<Long, ModuleInfo>();
    /**
     * Kept as a field so login can set basic credentials on it after initialize has built the
     * client.
     */
    public XmlRpcClientConfigImpl    clientConfig;
    /**
     * Null until initialize runs; isInitialized tests exactly this.
     */
    public XmlRpcClient              client;
    public String                    senderId;

    public ForumService(ApplicationContext appContext)
    {
        this.appContext = appContext;
    }

    /**
     * Builds the page address from the config's site_url: with site_url S, forum 2 and topic 1 it
     * gives S/forum/2/topic/1, while announcement 27 gives S/announcement/27 and ignores the forum
     * id. The config must already be loaded.
     */
    public static String getTopicUrl(ModuleInfo moduleInfo, String topicId, String title, String forumId, boolean isAnnouncement)
    {
        String site = (String) moduleInfo.config.get("site_url");
        if (isAnnouncement)
        {
            return site + "/announcement/" + topicId;
        }
        return site + "/forum/" + forumId + "/topic/" + topicId;
    }

    /**
     * Creates and stores the state on the first request for an id, so every later caller for that
     * id shares one ModuleInfo; the lock keeps two threads from each creating one.
     */
    public synchronized ModuleInfo getModuleInfo(long moduleId)
    {
        ModuleInfo moduleInfo = modules.get(moduleId);
        if (moduleInfo == null)
        {
            moduleInfo = new ModuleInfo();
            moduleInfo.moduleId = moduleId;
            modules.put(moduleId, moduleInfo);
        }
        return moduleInfo;
    }

    /**
     * Linear search of the loaded forum list by id; null when loadForumInfo has not run or no
     * forum matches.
     */
    public ForumData getForum(long moduleId, String forumId)
    {
        List<ForumData> forums = getModuleInfo(moduleId).forums;
        if (forums != null)
        {
            for (ForumData forum : forums)
            {
                if (forum.id.equals(forumId))
                {
                    return forum;
                }
            }
        }
        return null;
    }

    public boolean isInitialized()
    {
        return client != null;
    }

    public void initialize(String apiUrl, String senderId) throws MalformedURLException
    {
        clientConfig = new XmlRpcClientConfigImpl();
        clientConfig.setServerURL(new URL(apiUrl));
        // The client interprets dateTime values in UTC.
        clientConfig.setTimeZone(TimeZone.getTimeZone("UTC"));
        client = new XmlRpcClient();
        client.setConfig(clientConfig);
        this.senderId = senderId;
    }

    /**
     * Requires initialize to have run: while client is still null this throws
     * NullPointerException, not XmlRpcException.
     */
    public Object call(String method, Object... params) throws XmlRpcException
    {
        return client.execute(method, params);
    }

    @SuppressWarnings("unchecked")
    public void loadConfig(long moduleId) throws Exception
    {
        ModuleInfo moduleInfo = getModuleInfo(moduleId);
        // The client is built once, from the first module loaded; later modules reuse it along
        // with its server address.
        if (!isInitialized())
        {
            initialize(appContext.moduleSettings.getApiUrl(moduleInfo), appContext.moduleSettings.getSenderId(moduleInfo));
        }
        // The get_config struct is cast to a HashMap, whose guest_search and unread keys
        // ModuleInfo's checks read.
        moduleInfo.config = (HashMap<String, Object>) call("get_config");
    }

    public void loadForumInfo(long moduleId) throws XmlRpcException
    {
        ModuleInfo moduleInfo = getModuleInfo(moduleId);
        // Both fields are assigned only after toForums succeeds, so a failed conversion leaves the
        // previous tree and list in place.
        Object[] tree = (Object[]) call("get_forums");
        moduleInfo.forums = toForums(tree);
        moduleInfo.forumInfo = tree;
    }

    /**
     * The server receives forum id, page, page size and mode in that order.
     */
    public List<TopicData> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws XmlRpcException
    {
        return toTopics(call("get_topics", forumId, page, pageSize, mode));
    }

    public List<TopicData> getSubscribedTopics(long moduleId, int page, int pageSize) throws XmlRpcException
    {
        return toTopics(call("get_subscribed_topics", page, pageSize));
    }

    /** Fetches the subscribed forums unless they are kept already. */
    public void loadSubscribedForums(long moduleId) throws XmlRpcException
    {
        ModuleInfo moduleInfo = getModuleInfo(moduleId);
        // A null list means not yet fetched; an empty list is kept and is not fetched again until
        // refreshSubscriptions or login clears it.
        if (moduleInfo.subscribedForums == null)
        {
            moduleInfo.subscribedForums = toForums((Object[]) call("get_subscribed_forums"));
        }
    }

    public List<ForumData> getSubscribedForums(long moduleId)
    {
        return getModuleInfo(moduleId).subscribedForums;
    }

    /** Drops the kept subscriptions, so that the next load fetches them again. */
    public void refreshSubscriptions(long moduleId)
    {
        getModuleInfo(moduleId).subscribedForums = null;
    }

    public List<TopicData> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws XmlRpcException
    {
        // An absent user name or id travels as an empty string via text.
        return toTopics(call("get_participated_topics", page, pageSize, text(userName), text(userId)));
    }

    public List<TopicData> getUnreadTopics(long moduleId, int page, int pageSize) throws XmlRpcException
    {
        return toTopics(call("get_unread_topics", page, pageSize));
    }

    public List<TopicData> getTimelineTopics(long moduleId, int page, int pageSize) throws XmlRpcException
    {
        return toTopics(call("get_latest_topics", page, pageSize));
    }

    public List<TopicData> searchTopics(long moduleId, int page, int pageSize, String query) throws XmlRpcException
    {
        // Here the query goes before the page arguments, unlike the other list calls.
        return toTopics(call("search_topics", text(query), page, pageSize));
    }

    public ListResult<List<TopicData>> getTopicsStartedBy(long moduleId, String userName, String userId)
    {
        // Unlike the plain list calls, a server fault here comes back as a failed ListResult whose
        // message the caller can show.
        return topicsResult("get_topics_started_by", text(userName), text(userId));
    }

    public ListResult<List<TopicData>> getTopicsRepliedBy(long moduleId, String userName, String userId)
    {
        return topicsResult("get_topics_replied_by", text(userName), text(userId));
    }

    public ListResult<List<TopicData>> topicsResult(final String method, final Object... params)
    {
        // The method and params are captured by the lambda and sent only when result runs it.
        return result(() -> toTopics(call(method, params)));
    }

    public ListResult<ForumConversationPage> getConversations(long moduleId, int page, int pageSize)
    {
        // Each entry's fields are cast as they come; a missing key leaves its field null.
        return result(() -> {
            ForumConversationPage data = new ForumConversationPage();
            data.conversations = new ArrayList<ForumConversation>();
            for (Object item : (Object[]) call("get_conversations", page, pageSize))
            {
                Map map = (Map) item;
                ForumConversation conversation = new ForumConversation();
                conversation.conversationId = (String) map.get("conversation_id");
                conversation.title = (String) map.get("title");
                conversation.author = (String) map.get("author");
                conversation.timestamp = (Date) map.get("timestamp");
                conversation.participants = (HashMap) map.get("participants");
                data.conversations.add(conversation);
            }
            return data;
        });
    }

    public ActionResult subscribeTopic(long moduleId, String topicId)
    {
        return action("subscribe_topic", topicId);
    }

    public ActionResult unsubscribeTopic(long moduleId, String topicId)
    {
        return action("unsubscribe_topic", topicId);
    }

    public ActionResult newTopic(long moduleId, String forumId, String subject, String body)
    {
        // The forum id goes through text; the subject and body are sent as given.
        return action("new_topic", text(forumId), subject, body);
    }

    public ActionResult newConversation(long moduleId, String recipients, String subject, String body)
    {
        return action("new_conversation", recipients, subject, body);
    }

    public ActionResult action(final String method, final Object... params)
    {
        // The server's answer is stored in data, but the declared ActionResult type hides it from
        // callers.
        return result(() -> call(method, params));
    }

    /** On success the module is signed in and every later call carries the credentials. */
    public ActionResult login(long moduleId, String userName, String password)
    {
        return result(() -> {
            // Credentials and user are stored only after login returns, so a failed login leaves
            // the previous sign-in in place.
            Map user = (Map) call("login", userName, password);
            clientConfig.setBasicUserName(userName);
            clientConfig.setBasicPassword(password);
            ModuleInfo moduleInfo = getModuleInfo(moduleId);
            moduleInfo.userName = (String) user.get("user_name");
            moduleInfo.userId = (String) user.get("user_id");
            // Clearing the kept subscriptions makes the next loadSubscribedForums fetch them for
            // the newly signed-in user.
            moduleInfo.subscribedForums = null;
            return user;
        });
    }

    /** XML-RPC carries no null: an absent value travels as "". */
    public static String text(String value)
    {
        return value == null ? "" : value;
    }

    /**
     * A flag counts as set only for Boolean true; a missing or non-boolean value gives false.
     */
    public static List<ForumData> toForums(Object[] items)
    {
        List<ForumData> forums = new ArrayList<ForumData>();
        for (Object item : items)
        {
            Map map = (Map) item;
            ForumData forum = new ForumData();
            forum.id = (String) map.get("forum_id");
            forum.parentId = (String) map.get("parent_id");
            forum.name = (String) map.get("name");
            forum.description = (String) map.get("description");
            forum.logoUrl = (String) map.get("logo_url");
            forum.subOnly = Boolean.TRUE.equals(map.get("sub_only"));
            forum.isNew = Boolean.TRUE.equals(map.get("new"));
            forums.add(forum);
        }
        return forums;
    }

    /** A mutable list: the topic list inserts sticky topics and announcements into it. */
    public static List<TopicData> toTopics(Object items)
    {
        // Counts are unboxed from Integer, so each topic map must carry reply_count, view_count
        // and like_count; a missing one throws NullPointerException, which result does not catch.
        List<TopicData> topics = new ArrayList<TopicData>();
        for (Object item : (Object[]) items)
        {
            Map map = (Map) item;
            TopicData topic = new TopicData();
            topic.forumId = (String) map.get("forum_id");
            topic.topicId = (String) map.get("topic_id");
            topic.title = (String) map.get("title");
            topic.shortContent = (String) map.get("short_content");
            topic.authorDisplayName = (String) map.get("author_display_name");
            topic.authorUserName = (String) map.get("author_user_name");
            topic.authorName = (String) map.get("author_name");
            topic.avatarUrl = (String) map.get("avatar_url");
            topic.postTime = (Date) map.get("post_time");
            topic.lastPostTime = (Date) map.get("last_post_time");
            topic.replyCount = (Integer) map.get("reply_count");
            topic.viewCount = (Integer) map.get("view_count");
            topic.likeCount = (Integer) map.get("like_count");
            topic.isSticky = Boolean.TRUE.equals(map.get("sticky"));
            topic.isAnnouncement = Boolean.TRUE.equals(map.get("announcement"));
            topic.isClosed = Boolean.TRUE.equals(map.get("closed"));
            topic.isDeleted = Boolean.TRUE.equals(map.get("deleted"));
            topic.isNew = Boolean.TRUE.equals(map.get("new"));
            topic.isSubscribed = Boolean.TRUE.equals(map.get("subscribed"));
            topic.isApproved = Boolean.TRUE.equals(map.get("approved"));
            topic.isMoved = Boolean.TRUE.equals(map.get("moved"));
            topic.canClose = Boolean.TRUE.equals(map.get("can_close"));
            topic.canDelete = Boolean.TRUE.equals(map.get("can_delete"));
            topic.canStick = Boolean.TRUE.equals(map.get("can_stick"));
            topic.canMove = Boolean.TRUE.equals(map.get("can_move"));
            topic.canApprove = Boolean.TRUE.equals(map.get("can_approve"));
            topic.canRename = Boolean.TRUE.equals(map.get("can_rename"));
            topics.add(topic);
        }
        return topics;
    }
}
