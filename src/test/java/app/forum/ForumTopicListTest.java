/*
 * Exercises the topic list reached through the browser and the menu modes: paging on scroll,
 * refresh, opening and sharing a topic, subscribed forums, toggling a subscription from the
 * context menu, hiding the bars on scroll, the search field, and the messages shown on failure.
 * openGeneral walks to a forum whose first page holds twenty topics under three pinned rows,
 * scrollToEnd reports reaching the last rows, and select picks a fragment menu entry and settles.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.AdapterView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.Arrays;

import ir.budget.golestanmporg.R;

public class ForumTopicListTest extends ForumTestSupport
{
    /**
     * Opens the General forum under Community and returns its topic list.
     */
    public ForumTopicFragment openGeneral(MainActivity activity)
    {
        click(ForumBrowseTest.browseList(activity), "Community");
        click(ForumBrowseTest.browseList(activity), "General");
        return find(activity, ForumTopicFragment.class);
    }

    public static void scrollToEnd(ForumTopicFragment topics)
    {
        int total = topics.listView.getAdapter().getCount();
        // Reports the last five rows as visible: with 23 rows the first visible is 18, so first
        // plus visible equals the total, which is the bottom of the list.
        shadowOf(topics.listView).getOnScrollListener().onScroll(topics.listView, total - 5, 5, total);
        settle();
    }

    public static void select(ForumTopicFragment topics, int itemId)
    {
        topics.onOptionsItemSelected(new RoboMenuItem(itemId));
        settle();
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageThenStops()
    {
        ForumTopicFragment topics = openGeneral(launch());
        assertFalse(topics.listView.getAdapter().isEnabled(topics.listView.getCount() - 1)); // the loading footer
        scrollToEnd(topics);
        // The page loaded on scroll holds four topics, fewer than the twenty of page 0, so the
        // list stops there: 3 + 20 + 4 rows, no footer, and hasMore false.
        assertEquals(3 + 24, rows(topics.listView).size());
        assertEquals(0, topics.listView.getFooterViewsCount());
        assertFalse(topics.hasMore);
    }

    @Test
    public void refreshReloadsFromPageZero()
    {
        ForumTopicFragment topics = openGeneral(launch());
        scrollToEnd(topics);
        // Refresh drops the loaded page 1 and reloads page 0 only, so a later scroll loads page 1
        // again.
        select(topics, R.id.menu_refresh);
        assertEquals(3 + 20, rows(topics.listView).size());
        scrollToEnd(topics);
        assertEquals(3 + 24, rows(topics.listView).size());

        // The swipe-to-refresh path must do the same and turn the spinner off once the reload has
        // arrived.
        topics.onRefresh();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3 + 20, rows(topics.listView).size());
        assertFalse(topics.swipeRefresh.isRefreshing());
        scrollToEnd(topics);
        assertEquals(3 + 24, rows(topics.listView).size());
    }

    @Test
    public void tappingATopicOpensItsPageOnTheSite()
    {
        MainActivity activity = launch();
        ForumTopicFragment topics = openGeneral(activity);
        click(topics.listView, "Budget calendar for next year");
        // Tapping records the topic as the shared active item before opening its page.
        assertEquals("Budget calendar for next year", app.sharedState.activeForumItem.title);
        Intent view = started(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:8642/forum/forum/2/topic/1", view.getDataString());

        // An announcement opens getTopicUrl's announcement form instead of the forum form.
        click(topics.listView, "Forum moved to new server");
        assertEquals("http://127.0.0.1:8642/forum/announcement/27", started(activity).getDataString());
    }

    @Test
    public void subscribedListsForumsFirstAndOpensThem()
    {
        MainActivity activity = launch();
        signIn("alice", "alice-pass");
        menu(activity, R.id.menu_subscribed);
        ForumTopicFragment topics = find(activity, ForumTopicFragment.class);
        // Subscribed forums come first with the forum: prefix, followed by the subscribed topics.
        assertEquals(Arrays.asList("forum:News", "Meeting notes from Monday", "Dark theme please"), rows(topics.listView));

        // Opening a subscribed forum shows its topics, and Back returns to the subscribed list.
        click(topics.listView, "forum:News");
        assertEquals(Arrays.asList("Office closed on Friday"), rows(find(activity, ForumTopicFragment.class).listView));
        back(activity);
        assertEquals("forum:News", rows(find(activity, ForumTopicFragment.class).listView).get(0));
    }

    @Test
    public void longPressTogglesTheSubscriptionAndShares()
    {
        MainActivity activity = launch();
        signIn("bob", "bob-pass");
        ForumTopicFragment topics = openGeneral(activity);
        // Header views come before the data rows, so the first data row sits at headerCount.
        int position = topics.headerCount; // the first row: the announcement

        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
        menu.setCurrentMenuInfo(info);
        topics.onCreateContextMenu(menu, topics.listView, info);
        assertEquals("Forum moved to new server", menu.getHeaderTitle().toString());
        assertTrue(menu.findItem(R.id.menu_toggle_subscribe).isVisible());

        // Each selection flips the subscription on the server, and the check reads the server's
        // record for user 2 directly.
        topics.onContextItemSelected(menu.findItem(R.id.menu_toggle_subscribe));
        settle();
        assertTrue(server.users.get("2").topics.contains("27"));
        topics.onContextItemSelected(menu.findItem(R.id.menu_toggle_subscribe));
        settle();
        assertFalse(server.users.get("2").topics.contains("27"));

        // Share wraps the send intent in a chooser; the text is the title, a blank line, then the
        // topic's address.
        topics.onContextItemSelected(menu.findItem(R.id.menu_share));
        Intent share = started(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Forum moved to new server\n\nhttp://127.0.0.1:8642/forum/announcement/27", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void scrollingHidesAndShowsTheBarsAndTheSearchFieldSubmitsToSearch()
    {
        MainActivity activity = launch();
        ForumTopicFragment topics = openGeneral(activity);
        assertTrue(shown(topics.fab));
        // An upward scroll hides the toolbar, the button and the search bar; a downward scroll
        // brings them back.
        topics.onUpOrCancelMotionEvent(ScrollState.UP);
        settle();
        assertFalse(activity.isToolbarVisible());
        assertTrue(topics.fab.isHidden());
        assertFalse(shown(activity.findViewById(R.id.app_bar_search_bar)));
        topics.onUpOrCancelMotionEvent(ScrollState.DOWN);
        settle();
        assertTrue(activity.isToolbarVisible());
        assertFalse(topics.fab.isHidden());
        assertTrue(shown(activity.findViewById(R.id.app_bar_search_bar)));

        assertTrue(shown(activity.findViewById(R.id.app_bar_search)));
        activity.findViewById(R.id.app_bar_search).performClick();
        assertTrue(topics.searchMenuItem.isActionViewExpanded());
        // Submitting the query starts the search screen with it and collapses the search field.
        topics.searchView.setQuery("report", true);
        Intent search = started(activity);
        assertEquals(ForumSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("report", search.getStringExtra("ARG_SEARCH_QUERY"));
        assertFalse(topics.searchMenuItem.isActionViewExpanded());
    }

    @Test
    public void menuModesListTheirUsersTopics()
    {
        MainActivity activity = launch();
        signIn("carol", "carol-pass");
        menu(activity, R.id.menu_replied_by);
        assertEquals("Budget calendar for next year", rows(find(activity, ForumTopicFragment.class).listView).get(0));
        menu(activity, R.id.menu_started_by);
        assertEquals("Favourite lunch places", rows(find(activity, ForumTopicFragment.class).listView).get(0));
        menu(activity, R.id.menu_participated);
        assertTrue(rows(find(activity, ForumTopicFragment.class).listView).contains("How are grants approved"));
        menu(activity, R.id.menu_unread);
        assertTrue(rows(find(activity, ForumTopicFragment.class).listView).contains("App crashes on start"));
        menu(activity, R.id.menu_timeline);
        assertTrue(rows(find(activity, ForumTopicFragment.class).listView).contains("Favourite lunch places"));
    }

    @Test
    public void failuresShowTheServersTextOrTheStandardErrorAndNoTopicsTheEmptyText()
    {
        MainActivity activity = launch();
        // Signed out, started_by sends an empty user name through text, so the server's fault text
        // is toasted while the empty view shows.
        menu(activity, R.id.menu_started_by);
        assertEquals("There is no user named \"\".", toast());
        assertTrue(shown(find(activity, ForumTopicFragment.class).emptyView));
        menu(activity, R.id.menu_unread);
        // Unread while signed out shows the app's standard error string rather than a server text,
        // and the list stays hidden.
        assertEquals(app.getString(R.string.standard_error_message), toast());
        assertFalse(shown(find(activity, ForumTopicFragment.class).listView));

        signIn("bob", "bob-pass");
        // With no subscriptions the empty view shows, and the refresh layout reports nothing to
        // scroll up.
        menu(activity, R.id.menu_subscribed);
        ForumTopicFragment subscribed = find(activity, ForumTopicFragment.class);
        assertTrue(shown(subscribed.emptyView));
        assertFalse(shown(subscribed.listView));
        assertFalse(subscribed.swipeRefresh.canChildScrollUp());
    }
}
