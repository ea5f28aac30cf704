/*
 * Loads users, boards, topics, replies and conversations from the seed resource into
 * insertion-ordered maps, dating each item its given number of minutes before construction time,
 * and serves them over XML-RPC on 127.0.0.1. Every method name maps to the synchronized answer,
 * which reads the caller from Basic credentials and dispatches on the method name. Topic lists go
 * through page, which filters, sorts by latest activity and slices by zero-based page and page
 * size. Refusals are XmlRpcException with code 1, and the error logger leaves those out of its
 * log.
 */
package stub;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.server.XmlRpcErrorLogger;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.WebServer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in forum server (not the real forum): an XML-RPC server on 127.0.0.1 that answers every
 * call the app's service.ForumService makes, computed from the data of forum-seed.xml, which it
 * reads at its start and then keeps, with its changes, in memory. A signed-in user's calls carry
 * HTTP Basic credentials. Start: mvn -B test-compile exec:java [-Dexec.args=PORT] (default 8642).
 */
public class ForumStubServer
{
    public static class User
    {
        public String id, name, display, password, avatar;
        public boolean moderator;
        public Set<String> topics = new HashSet<String>(), forums = new HashSet<String>();
    }

    public static class Board
    {
        public String id, parent, name, description;
        public boolean subOnly;
    }

    public static class Topic
    {
        public String id, board, user, title, content;
        public Date time;
        public int views, likes;
        public Set<String> flags = new HashSet<String>();
        public List<Reply> replies = new ArrayList<Reply>(); // the oldest first

        public Date lastPostTime()
        {
            return replies.isEmpty() ? time : replies.get(replies.size() - 1).time;
        }
    }

    public static class Reply
    {
        public String user;
        public Date time;
    }

    public static class Conversation
    {
        public String id, title;
        public Date time;
        public List<String> participants = new ArrayList<String>(); // user ids, the author first
    }

    public final String site;
    public final boolean guestSearch, unread;
    public final Map<String, User> users = new LinkedHashMap<String, User>();
    public final Map<String, Board> boards = new LinkedHashMap<String, Board>();
    public final Map<String, Topic> topics = new LinkedHashMap<String, Topic>();
    public final List<Conversation> conversations = new ArrayList<Conversation>();
    public WebServer webServer;

    public ForumStubServer(int port) throws Exception
    {
        site = "http://127.0.0.1:" + port + "/forum";
        long now = System.currentTimeMillis();
        Element seed = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(ForumStubServer.class.getResourceAsStream("/forum-seed.xml")).getDocumentElement();
        guestSearch = Boolean.parseBoolean(seed.getAttribute("guestSearch"));
        unread = Boolean.parseBoolean(seed.getAttribute("unread"));
        for (Element e : elements(seed, "user"))
        {
            User user = new User();
            user.id = e.getAttribute("id");
            user.name = e.getAttribute("name");
            user.display = e.getAttribute("display");
            user.password = e.getAttribute("password");
            user.avatar = site + "/" + e.getAttribute("avatar");
            user.moderator = Boolean.parseBoolean(e.getAttribute("moderator"));
            user.topics.addAll(words(e.getAttribute("topics")));
            user.forums.addAll(words(e.getAttribute("forums")));
            users.put(user.id, user);
        }
        for (Element e : elements(seed, "board"))
        {
            Board board = new Board();
            board.id = e.getAttribute("id");
            board.parent = e.getAttribute("parent");
            board.name = e.getAttribute("name");
            board.description = e.getAttribute("description");
            board.subOnly = Boolean.parseBoolean(e.getAttribute("subOnly"));
            boards.put(board.id, board);
        }
        for (Element e : elements(seed, "topic"))
        {
            Topic topic = new Topic();
            topic.id = e.getAttribute("id");
            topic.board = e.getAttribute("board");
            topic.user = e.getAttribute("user");
            topic.title = e.getAttribute("title");
            topic.content = e.getAttribute("content");
            topic.time = ago(now, e);
            topic.views = Integer.parseInt(e.getAttribute("views"));
            topic.likes = Integer.parseInt(e.getAttribute("likes"));
            topic.flags.addAll(words(e.getAttribute("flags")));
            topics.put(topic.id, topic);
        }
        for (Element e : elements(seed, "reply"))
        {
            Reply reply = new Reply();
            reply.user = e.getAttribute("user");
            reply.time = ago(now, e);
            List<Reply> replies = topics.get(e.getAttribute("topic")).replies;
            replies.add(reply);
            replies.sort(Comparator.comparing(r -> r.time));
        }
        for (Element e : elements(seed, "conversation"))
        {
            Conversation conversation = new Conversation();
            conversation.id = e.getAttribute("id");
            conversation.title = e.getAttribute("title");
            conversation.time = ago(now, e);
            conversation.participants.add(e.getAttribute("from"));
            conversation.participants.add(e.getAttribute("to"));
            conversations.add(conversation);
        }

        webServer = new WebServer(port, InetAddress.getByName("127.0.0.1"));
        XmlRpcServerConfigImpl config = (XmlRpcServerConfigImpl) webServer.getXmlRpcServer().getConfig();
        config.setTimeZone(TimeZone.getTimeZone("UTC"));
        webServer.getXmlRpcServer().setErrorLogger(new XmlRpcErrorLogger()
        {
            @Override
            public void log(String message, Throwable throwable)
            {
                if (!(throwable instanceof XmlRpcException))
                {
                    super.log(message, throwable);
                }
            }
        });
        webServer.getXmlRpcServer().setHandlerMapping(name -> request -> answer(request));
    }

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        new ForumStubServer(port).webServer.start();
        System.out.println("Forum stub server: http://127.0.0.1:" + port + "/forum/api");
        Thread.currentThread().join();
    }

    /** The time an element's "age" (in minutes) before now. */
    public static Date ago(long now, Element e)
    {
        return new Date(now - 60000L * Integer.parseInt(e.getAttribute("age")));
    }

    public static List<Element> elements(Element parent, String tag)
    {
        List<Element> list = new ArrayList<Element>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++)
        {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    public static List<String> words(String text)
    {
        return text.trim().isEmpty() ? new ArrayList<String>() : Arrays.asList(text.trim().split("\\s+"));
    }

    public static XmlRpcException fault(String message)
    {
        return new XmlRpcException(1, message);
    }

    /** The signed-in user of the request's Basic credentials; null for a guest. */
    public User signedIn(XmlRpcRequest request) throws XmlRpcException
    {
        XmlRpcHttpRequestConfig config = (XmlRpcHttpRequestConfig) request.getConfig();
        return config.getBasicUserName() == null ? null : login(config.getBasicUserName(), config.getBasicPassword());
    }

    public User login(String name, String password) throws XmlRpcException
    {
        User user = userNamed(name, "");
        if (!user.password.equals(password))
        {
            throw fault("Incorrect password for " + name + ".");
        }
        return user;
    }

    public User userNamed(String name, String id) throws XmlRpcException
    {
        for (User user : users.values())
        {
            if (user.name.equalsIgnoreCase(name) || user.id.equals(id))
            {
                return user;
            }
        }
        throw fault("There is no user named \"" + name + "\".");
    }

    public static User required(User user) throws XmlRpcException
    {
        if (user == null)
        {
            throw fault("Please sign in first.");
        }
        return user;
    }

    public synchronized Object answer(XmlRpcRequest request) throws XmlRpcException
    {
        Object[] p = new Object[request.getParameterCount()];
        for (int i = 0; i < p.length; i++)
        {
            p[i] = request.getParameter(i);
        }
        User user = signedIn(request);
        switch (request.getMethodName())
        {
            case "get_config":
                return map("site_url", site, "guest_search", guestSearch, "unread", unread);
            case "login":
                User known = login((String) p[0], (String) p[1]);
                return map("user_id", known.id, "user_name", known.name);
            case "get_forums":
                return forums(boards.values(), user);
            case "get_subscribed_forums":
                List<Board> subscribed = new ArrayList<Board>();
                for (String id : required(user).forums)
                {
                    subscribed.add(boards.get(id));
                }
                return forums(subscribed, user);
            case "get_topics":
                String mode = (String) p[3];
                return page(user, (Integer) p[1], (Integer) p[2], t -> t.board.equals(p[0])
                        && t.flags.contains("sticky") == mode.equals("TOP") && t.flags.contains("announcement") == mode.equals("ANN"));
            case "get_subscribed_topics":
                User reader = required(user);
                return page(user, (Integer) p[0], (Integer) p[1], t -> reader.topics.contains(t.id));
            case "get_participated_topics":
                User participant = p[3].equals("") && p[2].equals("") ? required(user) : userNamed((String) p[2], (String) p[3]);
                return page(user, (Integer) p[0], (Integer) p[1], t -> t.user.equals(participant.id) || repliedBy(t, participant));
            case "get_unread_topics":
                required(user);
                return page(user, (Integer) p[0], (Integer) p[1], t -> t.flags.contains("unread") && !t.flags.contains("deleted"));
            case "get_latest_topics":
                return page(user, (Integer) p[0], (Integer) p[1], t -> !t.flags.contains("deleted"));
            case "search_topics":
                if (user == null && !guestSearch)
                {
                    throw fault("Please sign in to search.");
                }
                String query = ((String) p[0]).toLowerCase();
                return page(user, (Integer) p[1], (Integer) p[2], t -> !t.flags.contains("deleted")
                        && (t.title.toLowerCase().contains(query) || t.content.toLowerCase().contains(query)));
            case "get_topics_started_by":
                User starter = userNamed((String) p[0], (String) p[1]);
                return page(user, 0, Integer.MAX_VALUE, t -> t.user.equals(starter.id));
            case "get_topics_replied_by":
                User replier = userNamed((String) p[0], (String) p[1]);
                return page(user, 0, Integer.MAX_VALUE, t -> repliedBy(t, replier));
            case "subscribe_topic":
            case "unsubscribe_topic":
                if (!topics.containsKey(p[0]))
                {
                    throw fault("There is no topic " + p[0] + ".");
                }
                if (request.getMethodName().startsWith("subscribe"))
                {
                    required(user).topics.add((String) p[0]);
                }
                else
                {
                    required(user).topics.remove(p[0]);
                }
                return true;
            case "new_topic":
                Board board = boards.get(p[0]);
                required(user);
                if (board == null || board.subOnly)
                {
                    throw fault("Topics can't be posted in this forum.");
                }
                if (((String) p[1]).trim().isEmpty())
                {
                    throw fault("The subject is empty.");
                }
                Topic topic = new Topic();
                topic.id = String.valueOf(topics.size() + 1);
                topic.board = board.id;
                topic.user = user.id;
                topic.title = (String) p[1];
                topic.content = (String) p[2];
                topic.time = new Date();
                topics.put(topic.id, topic);
                return map("topic_id", topic.id);
            case "get_conversations":
                String member = required(user).id;
                List<Object> list = new ArrayList<Object>();
                for (Conversation c : conversations)
                {
                    if (c.participants.contains(member))
                    {
                        list.add(conversation(c));
                    }
                }
                list.sort(Comparator.comparing(c -> (Date) ((Map) c).get("timestamp"), Comparator.reverseOrder()));
                return slice(list, (Integer) p[0], (Integer) p[1]);
            case "new_conversation":
                Conversation conversation = new Conversation();
                conversation.participants.add(required(user).id);
                for (String name : ((String) p[0]).split(","))
                {
                    conversation.participants.add(userNamed(name.trim(), "").id);
                }
                conversation.id = String.valueOf(conversations.size() + 1);
                conversation.title = (String) p[1];
                conversation.time = new Date();
                conversations.add(conversation);
                return map("conversation_id", conversation.id);
            default:
                throw fault("Unknown method " + request.getMethodName());
        }
    }

    public static boolean repliedBy(Topic topic, User user)
    {
        for (Reply reply : topic.replies)
        {
            if (reply.user.equals(user.id))
            {
                return true;
            }
        }
        return false;
    }

    public static Map<String, Object> map(Object... pairs)
    {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2)
        {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    public static Object[] slice(List<Object> list, int page, int pageSize)
    {
        long from = Math.min((long) page * pageSize, list.size());
        return list.subList((int) from, (int) Math.min(from + pageSize, list.size())).toArray();
    }

    public Object[] forums(Iterable<Board> list, User user)
    {
        List<Object> result = new ArrayList<Object>();
        for (Board board : list)
        {
            boolean fresh = false;
            for (Topic topic : topics.values())
            {
                fresh |= topic.board.equals(board.id) && topic.flags.contains("unread");
            }
            result.add(map("forum_id", board.id, "parent_id", board.parent, "name", board.name, "description", board.description,
                    "logo_url", "", "sub_only", board.subOnly, "new", fresh));
        }
        return result.toArray();
    }

    /** Page n of the topics that match, the latest activity first, as seen by the user. */
    public Object[] page(User user, int page, int pageSize, Predicate<Topic> filter)
    {
        List<Topic> matching = new ArrayList<Topic>();
        for (Topic topic : topics.values())
        {
            if (filter.test(topic))
            {
                matching.add(topic);
            }
        }
        matching.sort(Comparator.comparing(Topic::lastPostTime, Comparator.reverseOrder()));
        List<Object> list = new ArrayList<Object>();
        for (Topic t : matching)
        {
            User author = users.get(t.user);
            boolean own = user != null && user.id.equals(t.user);
            boolean moderator = user != null && user.moderator;
            list.add(map("forum_id", t.board, "topic_id", t.id, "title", t.title, "short_content", t.content,
                    "author_display_name", author.display, "author_user_name", author.name, "author_name", author.name,
                    "avatar_url", author.avatar, "post_time", t.time, "last_post_time", t.lastPostTime(),
                    "reply_count", t.replies.size(), "view_count", t.views, "like_count", t.likes,
                    "sticky", t.flags.contains("sticky"), "announcement", t.flags.contains("announcement"),
                    "closed", t.flags.contains("closed"), "deleted", t.flags.contains("deleted"), "new", t.flags.contains("unread"),
                    "subscribed", user != null && user.topics.contains(t.id), "approved", true, "moved", t.flags.contains("moved"),
                    "can_close", own || moderator, "can_delete", own || moderator, "can_stick", moderator,
                    "can_move", moderator, "can_approve", moderator, "can_rename", own || moderator));
        }
        return slice(list, page, pageSize);
    }

    public Map<String, Object> conversation(Conversation c)
    {
        Map<String, Object> participants = new HashMap<String, Object>();
        for (String id : c.participants)
        {
            User user = users.get(id);
            participants.put(user.name, map("username", user.name.getBytes(StandardCharsets.UTF_8), "icon_url", user.avatar));
        }
        String author = users.get(c.participants.get(0)).name;
        return map("conversation_id", c.id, "title", c.title, "author", author, "timestamp", c.time, "participants", participants);
    }
}
