/*
 * Runs ForumService calls for module 1 against the server behind ForumTestSupport's app. The tests
 * check paging and list modes, the forum tree and configuration, refusal messages, per-user topic
 * lists and a subscribe/unsubscribe round trip. The expected ids, counts and texts come from that
 * server's data.
 */
package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.xmlrpc.XmlRpcException;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import app.forum.ForumTestSupport;
import model.ForumData;
import model.ModuleInfo;
import model.TopicData;

/** The client against the stand-in server. */
public class ForumServiceTest extends ForumTestSupport
{
    public ForumService service;

    /**
     * Every test relies on module 1's configuration and forum info being loaded here first.
     */
    @Before
    public void loadConfig() throws Exception
    {
        service = app.forumService;
        service.loadConfig(1);
        service.loadForumInfo(1);
    }

    /**
     * Keeps the server's order, so the toString comparisons below check order as well as
     * membership.
     */
    public static List<String> ids(List<TopicData> topics)
    {
        List<String> ids = new ArrayList<String>();
        for (TopicData topic : topics)
        {
            ids.add(topic.topicId);
        }
        return ids;
    }

    @Test
    public void pagesAndModesOfAForum() throws Exception
    {
        // Pages are zero-based with 20 topics each. Forum 2's plain list holds 24 topics, which
        // gives 20 on page 0, 4 on page 1 and none on page 2.
        List<TopicData> first = service.getTopics(1, "2", 0, 20, "");
        List<TopicData> second = service.getTopics(1, "2", 1, 20, "");
        assertEquals(20, first.size());
        assertEquals(4, second.size());
        assertTrue(ids(first).contains("1") && !ids(second).contains("1"));
        // Modes TOP and ANN return their own separate lists, and these are checked in their exact
        // order.
        assertEquals("[26, 25, 28]", ids(service.getTopics(1, "2", 0, 20, "TOP")).toString());
        assertEquals("[27]", ids(service.getTopics(1, "2", 0, 20, "ANN")).toString());
        assertTrue(service.getTopics(1, "2", 2, 20, "").isEmpty());

        TopicData topic = first.get(ids(first).indexOf("3"));
        assertEquals("Meeting notes from Monday", topic.title);
        assertEquals("carol", topic.authorUserName);
        assertEquals(1, topic.replyCount);
        assertTrue(topic.isClosed && !topic.isSticky);
        // Topic 3 has one reply, so its last post time is expected to come after its post time.
        assertTrue(topic.lastPostTime.after(topic.postTime));
    }

    @Test
    public void forumTreeAndConfiguration()
    {
        ModuleInfo moduleInfo = service.getModuleInfo(1);
        assertTrue(moduleInfo.canGuestSearch() && moduleInfo.supportsUnread());
        ForumData community = service.getForum(1, "1");
        assertTrue(community.subOnly);
        assertEquals("-1", community.parentId);
        assertEquals("3", service.getForum(1, "4").parentId);
        // An unknown forum id gives null, not an exception.
        assertNull(service.getForum(1, "99"));
        // The expected URL is built from the site URL, the forum id and the topic id. The title
        // passed in does not appear in it.
        assertEquals("http://127.0.0.1:8642/forum/forum/4/topic/29", ForumService.getTopicUrl(moduleInfo, "29", "App crashes on start", "4", false));
    }

    @Test
    public void refusalsCarryTheServersText() throws Exception
    {
        // Most refusals come back as a result whose success is false and whose message is the
        // server's text. getUnreadTopics below throws XmlRpcException with that text instead.
        ForumService.ListResult<List<TopicData>> startedBy = service.getTopicsStartedBy(1, "nobody", null);
        assertFalse(startedBy.success);
        assertEquals("There is no user named \"nobody\".", startedBy.message);
        assertEquals("Please sign in first.", service.getConversations(1, 0, 20).message);
        assertEquals("Please sign in first.", service.subscribeTopic(1, "1").message);
        assertEquals("Incorrect password for alice.", service.login(1, "alice", "bob-pass").message);
        assertFalse(service.getModuleInfo(1).isSignedIn());
        try
        {
            service.getUnreadTopics(1, 0, 20);
            org.junit.Assert.fail();
        }
        catch (XmlRpcException expected)
        {
            assertEquals("Please sign in first.", expected.getMessage());
        }
    }

    @Test
    public void userListsDifferPerUser() throws Exception
    {
        List<String> startedBy = ids(service.getTopicsStartedBy(1, "carol", null).data);
        // Only the first three ids are checked in order, followed by the total of 11.
        assertEquals("[32, 3, 30]", startedBy.subList(0, 3).toString());
        assertEquals(11, startedBy.size());
        assertEquals("[1, 29, 25, 2, 7, 27]", ids(service.getTopicsRepliedBy(1, "carol", null).data).toString());
        List<String> participated = ids(service.getParticipatedTopics(1, 0, 20, "alice", "1"));
        assertTrue(participated.contains("26") && participated.contains("4") && !participated.contains("2"));
        List<String> latest = ids(service.getTimelineTopics(1, 0, 20));
        // The timeline lists newer activity first.
        assertTrue(latest.indexOf("32") < latest.indexOf("31"));
        assertFalse(latest.contains("6"));
        // Search ignores case: the upper-case query finds topic 7.
        assertEquals("[7]", ids(service.searchTopics(1, 0, 20, "QUARTERLY")).toString());
    }

    @Test
    public void subscriptionRoundTrip() throws Exception
    {
        assertTrue(service.login(1, "carol", "carol-pass").success);
        // A successful login stores the user name on the module, so the calls that follow are made
        // as carol.
        assertEquals("carol", service.getModuleInfo(1).userName);
        assertTrue(service.subscribeTopic(1, "29").success);
        List<TopicData> subscribed = service.getSubscribedTopics(1, 0, 20);
        assertTrue(ids(subscribed).contains("29") && subscribed.get(0).isSubscribed);
        assertTrue(service.unsubscribeTopic(1, "29").success);
        assertFalse(ids(service.getSubscribedTopics(1, 0, 20)).contains("29"));
        assertEquals("There is no topic 99.", service.subscribeTopic(1, "99").message);

        service.loadSubscribedForums(1);
        // carol is subscribed to no forums, so the loaded list is empty. After
        // refreshSubscriptions, the test expects null rather than an empty list.
        assertTrue(service.getSubscribedForums(1).isEmpty());
        service.refreshSubscriptions(1);
        assertNull(service.getSubscribedForums(1));
    }
}
