/*
 * Base class for the forum tests: before each test it makes sure one ForumStubServer is running on
 * port 8642 and makes background tasks run inline. It then offers helpers that act as a user would
 * and wait with settle for the main looper to deliver results. find, rows and click locate
 * fragments and list rows by their titles; menu, back and click each settle after acting, so a
 * test can assert straight afterwards.
 */
package app.forum;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import model.ForumItem;
import stub.ForumStubServer;

/** Starts the stand-in forum server once, and drives the app as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestSupport
{
    /**
     * Static, so it is started once and kept running for every later test in the JVM, across test
     * classes.
     */
    public static ForumStubServer server;
    public ApplicationContext     app;

    @Before
    public void startServer() throws Exception
    {
        if (server == null)
        {
            server = new ForumStubServer(8642);
            server.webServer.start();
        }
        // Background work runs at once; its results come through the main looper as on a device.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Each test gets the application Robolectric created for it.
        app = (ApplicationContext) org.robolectric.RuntimeEnvironment.getApplication();
    }

    public static void settle()
    {
        // Four 50 ms idles advance the main looper 200 ms in steps, so work posted by work
        // delivered in an earlier step also runs.
        for (int i = 0; i < 4; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    public MainActivity launch()
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller.get();
    }

    public void signIn(String user, String password)
    {
        // Signs module 1 in through the service directly, skipping the sign-in screen, and fails
        // the test if the server refuses.
        org.junit.Assert.assertTrue(app.forumService.login(1, user, password).success);
    }

    /** The added fragment of that class, in the activity or nested in its fragments. */
    public static <T extends Fragment> T find(FragmentActivity activity, Class<T> type)
    {
        // A copy, because the loop appends each fragment's children to it: a breadth-first walk
        // that an index loop allows while the list grows.
        List<Fragment> all = new ArrayList<Fragment>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++)
        {
            Fragment fragment = all.get(i);
            // Fragments being removed are skipped, so after a navigation the outgoing one is not
            // returned.
            if (type.isInstance(fragment) && fragment.isAdded() && !fragment.isRemoving())
            {
                return type.cast(fragment);
            }
            all.addAll(fragment.getChildFragmentManager().getFragments());
        }
        return null;
    }

    public static void menu(FragmentActivity activity, int id)
    {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        settle();
    }

    public static void back(FragmentActivity activity)
    {
        activity.onBackPressed();
        settle();
    }

    /** The rows of a list: item titles, forum names or plain texts. */
    public static List<String> rows(ListView list)
    {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ForumItem)
            {
                ForumItem forumItem = (ForumItem) item;
                // Forum rows get a forum: prefix so tests can tell them apart from topic titles.
                rows.add(forumItem.type == ForumItem.ItemType.Forum ? "forum:" + forumItem.forumName : forumItem.title);
            }
            else if (item != null)
            {
                rows.add(String.valueOf(item));
            }
        }
        return rows;
    }

    public static void click(ListView list, String row)
    {
        // indexOf gives -1 for a missing row, which lands below the header count and fails the
        // assertion labelled with that row; otherwise headers shift the position, so index 0 with
        // one header becomes position 1.
        int position = rows(list).indexOf(row) + list.getHeaderViewsCount();
        org.junit.Assert.assertTrue(row, position >= list.getHeaderViewsCount());
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        settle();
    }

    public static boolean shown(View view)
    {
        return view.getVisibility() == View.VISIBLE;
    }

    public static String toast()
    {
        return ShadowToast.getTextOfLatestToast();
    }

    public static Intent started(FragmentActivity activity)
    {
        // Takes the next started activity off the application's queue, so each call returns a
        // later one.
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }
}
