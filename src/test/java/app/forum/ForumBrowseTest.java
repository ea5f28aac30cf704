/*
 * Walks the forum browser from the top level into a category, then into a forum's topic list, and
 * back out with the Back key. A second test checks that a forum holding sub-forums opens another
 * browse list instead of topics.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.appyet.activity.MainActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import ir.budget.golestanmporg.R;

public class ForumBrowseTest extends ForumTestSupport
{
    /**
     * Reads the list of whichever browse fragment is currently added, so it follows each
     * navigation step.
     */
    public static ListView browseList(MainActivity activity)
    {
        return find(activity, ForumBrowseFragment.class).listView;
    }

    @Test
    public void browsesCategoryToSubForumsToTopicsAndBackUp()
    {
        MainActivity activity = launch();
        assertEquals("Forum", activity.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Community", "News", "Off topic"), rows(browseList(activity)));

        click(browseList(activity), "Community");
        assertEquals(Arrays.asList("General", "Help"), rows(browseList(activity)));

        click(browseList(activity), "General");
        ForumTopicFragment topics = find(activity, ForumTopicFragment.class);
        List<String> rows = rows(topics.listView);
        // announcements above sticky topics (in reverse server order, deleted ones left out) above page 0
        assertEquals(Arrays.asList("Forum moved to new server", "Read this before posting", "Useful links", "Budget calendar for next year"),
                rows.subList(0, 4));
        // The three rows placed above the first page, plus the twenty topics of page 0.
        assertEquals(3 + 20, rows.size());
        assertTrue(shown(topics.listView));

        back(activity);
        assertEquals(Arrays.asList("General", "Help"), rows(browseList(activity)));
        back(activity);
        assertEquals(Arrays.asList("Community", "News", "Off topic"), rows(browseList(activity)));
        // Back from the top-level list finishes the activity.
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forumWithSubForumOpensAnotherBrowser()
    {
        MainActivity activity = launch();
        click(browseList(activity), "Community");
        click(browseList(activity), "Help");
        assertEquals(Arrays.asList("Mobile app"), rows(browseList(activity)));
    }
}
