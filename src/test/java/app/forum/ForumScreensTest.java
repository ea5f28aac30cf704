/*
 * Drives the app's form screens: a new topic that needs sign-in first (including a rejected
 * password and an empty subject), and a search started straight from an intent. fill types into a
 * screen's fields and presses submit; openForum walks the browser to a forum's topic list.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import ir.budget.golestanmporg.R;

public class ForumScreensTest extends ForumTestSupport
{
    /** Types the texts into the screen's fields in order and presses its button. */
    public static void fill(Activity screen, String... texts)
    {
        // The form is the first child of the content view, and its first children must be EditText
        // fields in the order of texts, or the cast fails.
        ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < texts.length; i++)
        {
            ((EditText) form.getChildAt(i)).setText(texts[i]);
        }
        // settle lets the submit's background work, and its toast or finish, happen before the
        // caller checks.
        screen.findViewById(R.id.submit).performClick();
        settle();
    }

    public ForumTopicFragment openForum(MainActivity activity, String... path)
    {
        // Each name is clicked on whichever browse list the previous click left showing.
        for (String forum : path)
        {
            click(ForumBrowseTest.browseList(activity), forum);
        }
        return find(activity, ForumTopicFragment.class);
    }

    @Test
    public void newTopicSignsInFirstAndAPostedTopicIsListed()
    {
        MainActivity activity = launch();
        ForumTopicFragment topics = openForum(activity, "Community", "Help", "Mobile app");
        topics.fab.performClick();
        Intent signIn = started(activity);
        assertEquals(ForumSignInActivity.class.getName(), signIn.getComponent().getClassName());

        ForumSignInActivity signInScreen = Robolectric.buildActivity(ForumSignInActivity.class, signIn).setup().get();
        // A wrong password shows the server's text and leaves the sign-in screen open.
        fill(signInScreen, "bob", "wrong");
        assertEquals("Incorrect password for bob.", toast());
        assertFalse(signInScreen.isFinishing());
        fill(signInScreen, "bob", "bob-pass");
        assertTrue(signInScreen.isFinishing());
        // Sign-in must reach the module state the topic list holds.
        assertTrue(topics.moduleInfo.isSignedIn());

        topics.fab.performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ForumNewTopicActivity.class.getName(), request.intent.getComponent().getClassName());
        ForumNewTopicActivity post = Robolectric.buildActivity(ForumNewTopicActivity.class, request.intent).setup().get();
        fill(post, "", "No subject");
        assertEquals("The subject is empty.", toast());
        fill(post, "Sync fails on Wi-Fi", "Since the update.");
        assertTrue(post.isFinishing());
        // Returning the post screen's result makes the list reload with the new topic first.
        shadowOf(activity).receiveResult(request.intent, shadowOf(post).getResultCode(), null);
        settle();
        assertEquals("Sync fails on Wi-Fi", rows(topics.listView).get(0));
    }

    @Test
    public void searchListsTheMatchingTopics()
    {
        // ARG_MODULE_ID must be a long; the query is searched as soon as the screen starts.
        Intent intent = new Intent(app, ForumSearchActivity.class).putExtra("ARG_MODULE_ID", 1L).putExtra("ARG_SEARCH_QUERY", "report");
        ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        settle();
        ForumTopicFragment topics = find(search, ForumTopicFragment.class);
        assertEquals(Arrays.asList("Quarterly report draft", "Archive of old reports"), rows(topics.listView));

        click(topics.listView, "Archive of old reports");
        // The address has getTopicUrl's forum form for forum 2, topic 11.
        assertEquals("http://127.0.0.1:8642/forum/forum/2/topic/11", started(search).getDataString());
    }
}
