/*
 * Checks the conversation list reached from the main menu: listing and opening a conversation when
 * signed in, the server's message and the empty view when signed out, and a sent conversation
 * appearing once the compose screen's result arrives. Sign-in goes straight through the service,
 * and each step waits on settle so background loads have delivered.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;


import ir.budget.golestanmporg.R;

public class ForumConversationListTest extends ForumTestSupport
{
    /**
     * Selects the conversations menu entry, then returns the list fragment it added.
     */
    public static ForumConversationListFragment conversations(MainActivity activity)
    {
        menu(activity, R.id.menu_conversations);
        return find(activity, ForumConversationListFragment.class);
    }

    /**
     * Joins the first count titles, each followed by '|', so startsWith and contains match whole
     * titles.
     */
    public static String titles(ForumConversationListFragment list, int count)
    {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < count; i++)
        {
            titles.append(list.adapter.getItem(i).title).append('|');
        }
        return titles.toString();
    }

    @Test
    public void listsTheConversationsAndOpensOne()
    {
        MainActivity activity = launch();
        signIn("alice", "alice-pass");
        ForumConversationListFragment list = conversations(activity);
        assertTrue(titles(list, list.adapter.getCount()).startsWith("Question about the report|"));
        assertTrue(titles(list, list.adapter.getCount()).contains("Lunch on Thursday?|"));

        android.view.View row = list.adapter.getView(0, null, list.listView);
        assertEquals("bob", ((TextView) row.findViewById(R.id.conversationauthor)).getText().toString());
        assertEquals("Question about the report", ((TextView) row.findViewById(R.id.conversationtitle)).getText().toString());

        // The click must set the shared current conversation and start a view of its page.
        list.listView.performItemClick(null, 1, 0);
        assertEquals("1", app.sharedState.currentConversation.conversationId);
        assertEquals("http://127.0.0.1:8642/forum/conversation/1", started(activity).getDataString());
    }

    @Test
    public void signedOutShowsTheServersTextAndNewConversationOpensSignIn()
    {
        MainActivity activity = launch();
        ForumConversationListFragment list = conversations(activity);
        // Signed out, the server's fault text is shown and the empty view takes the list's place.
        assertEquals("Please sign in first.", toast());
        assertTrue(shown(list.emptyView));

        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        // Composing while signed out opens the sign-in screen instead.
        assertEquals(ForumSignInActivity.class.getName(), started(activity).getComponent().getClassName());
    }

    @Test
    public void aSentConversationIsListedAfterTheResultAndRefreshReloads()
    {
        MainActivity activity = launch();
        signIn("carol", "carol-pass");
        ForumConversationListFragment list = conversations(activity);
        int before = list.adapter.getCount();

        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        // receiveResult below is matched to this request by its intent, so the same intent is
        // passed back.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(8, request.requestCode);
        ForumNewConversationActivity screen = Robolectric.buildActivity(ForumNewConversationActivity.class, request.intent).setup().get();
        ForumScreensTest.fill(screen, "bob", "Budget meeting", "Tuesday at ten?");
        assertTrue(screen.isFinishing());
        // Hands the compose screen's result code to the activity, after which the new conversation
        // must lead the list.
        shadowOf(activity).receiveResult(request.intent, shadowOf(screen).getResultCode(), null);
        settle();
        assertEquals(before + 1, list.adapter.getCount());
        assertEquals("Budget meeting", list.adapter.getItem(0).title);

        // With the page size set to the count before sending, page 0 now comes back full, so the
        // list asks for page 1, which holds the one remaining conversation: N rows plus 1 gives N
        // + 1 and current page 1.
        list.pageSize = before;
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        assertFalse(list.listView.getAdapter().isEnabled(list.listView.getCount() - 1)); // the loading footer
        settle();
        assertEquals(before + 1, list.adapter.getCount()); // page 0, then page 1 as its end shows
        assertEquals(1, list.currentPage);
    }
}
