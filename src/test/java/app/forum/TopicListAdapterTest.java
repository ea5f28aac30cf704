/*
 * Binds single ForumItem rows through ForumTopicFragment's inner TopicListAdapter. It checks which
 * child views of the inflated row are shown, hidden or struck through for topic items, and which
 * name a forum item shows.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ir.budget.golestanmporg.R;
import model.ForumItem;
import model.ModuleInfo;

public class TopicListAdapterTest extends ForumTestSupport
{
    /**
     * Builds a new fragment on each call, so no adapter state carries between bindings. getView
     * for position 0 with no recycled view and no parent inflates a fresh row.
     */
    public View bind(ForumItem item)
    {
        ForumTopicFragment fragment = new ForumTopicFragment();
        fragment.moduleInfo = new ModuleInfo();
        List<ForumItem> items = new ArrayList<ForumItem>();
        items.add(item);
        // TopicListAdapter is an inner class, so it is created through the fragment instance once
        // moduleInfo is set.
        fragment.adapter = fragment.new TopicListAdapter(app, R.layout.forum_topic, items, R.layout.forum_topic_item_card_light);
        return fragment.adapter.getView(0, null, null);
    }

    public static int visibility(View row, int id)
    {
        // findViewById gives null for an id the row lacks, so this throws NullPointerException
        // rather than failing an assertion.
        return row.findViewById(id).getVisibility();
    }

    public static String text(View row, int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void topicRowHidesZeroCountsAndSeparatesOnlyShownFields()
    {
        ForumItem item = new ForumItem();
        item.type = ForumItem.ItemType.Topic;
        item.title = "Old rules";
        item.authorName = "carl";
        item.replyCount = 3;
        item.postTime = new Date();
        item.isDeleted = true;
        item.isSticky = true;
        View row = bind(item);
        assertEquals("carl", text(row, R.id.topicauthor));
        assertEquals("3", text(row, R.id.reply_num));
        // View and like counts stay at their default zero here, and their views and two of the
        // three breakers are expected gone, leaving breaker2.
        assertEquals(View.GONE, visibility(row, R.id.view_num));
        assertEquals(View.GONE, visibility(row, R.id.view_icon));
        assertEquals(View.GONE, visibility(row, R.id.like_num));
        assertEquals(View.GONE, visibility(row, R.id.breaker3));
        assertEquals(View.GONE, visibility(row, R.id.breaker));
        assertEquals(View.VISIBLE, visibility(row, R.id.breaker2));
        assertEquals(View.VISIBLE, visibility(row, R.id.topic_sticky));
        assertEquals(View.GONE, visibility(row, R.id.topic_ann));
        // isDeleted is expected to strike through the title.
        assertTrue((((TextView) row.findViewById(R.id.topictitle)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        item.authorDisplayName = "Carl C.";
        item.viewCount = 5;
        item.likeCount = 2;
        item.isDeleted = false;
        row = bind(item);
        // Once authorDisplayName is set, it is expected in place of authorName.
        assertEquals("Carl C.", text(row, R.id.topicauthor));
        assertEquals(View.VISIBLE, visibility(row, R.id.breaker));
        assertEquals(View.VISIBLE, visibility(row, R.id.breaker2));
        assertEquals(View.VISIBLE, visibility(row, R.id.breaker3));
        assertEquals("2", text(row, R.id.like_num));
        assertEquals(0, ((TextView) row.findViewById(R.id.topictitle)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
    }

    @Test
    public void forumRowShowsItsName()
    {
        ForumItem item = new ForumItem();
        item.type = ForumItem.ItemType.Forum;
        item.forumName = "News";
        assertEquals("News", text(bind(item), R.id.title));
    }
}
