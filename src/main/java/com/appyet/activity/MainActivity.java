/*
 * Hosts one main frame and switches it between the forum tree, the topic lists of a display mode
 * and the conversation list. Menu choices build each fragment's arguments and go through
 * showFragment, which also clears the back handler. A root fragment can register a FragmentHandler
 * so that back pops its child stack first. The activity also acts as the lists' scroll handler,
 * showing or hiding the search bar. It turns a selected topic or conversation into an ACTION_VIEW
 * intent for the forum's site.
 */
package com.appyet.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.context.AppEnums.ForumDisplayMode;
import com.appyet.context.ApplicationContext;

import app.forum.ForumBrowseRootFragment;
import app.forum.ForumConversationListFragment;
import app.forum.ForumTopicFragment;
import app.forum.ForumTopicRootFragment;
import common.ColorParser;
import handler.FragmentHandler;
import handler.ScrollHandler;
import ir.budget.golestanmporg.R;
import model.ForumItem;
import model.ModuleInfo;
import service.ForumService;

/**
 * The app's start: the forum module's forum tree, and from the menu the other topic lists and the
 * conversations. A selected topic or conversation opens its page on the forum's site.
 */
public class MainActivity extends AppCompatActivity implements ForumTopicFragment.OnForumSelectedListener,
        ForumConversationListFragment.OnConversationSelectedListener, ScrollHandler
{
    /** The menu items of the topic lists of a mode, and their modes. */
    public static final int[]              MODE_MENU_ITEMS = { R.id.menu_subscribed, R.id.menu_participated, R.id.menu_unread,
            R.id.menu_timeline, R.id.menu_started_by, R.id.menu_replied_by };
    /**
     * Parallel to MODE_MENU_ITEMS: index i of one array pairs with index i of the other, so both
     * must keep the same length and order.
     */
    public static final ForumDisplayMode[] MODES           = { ForumDisplayMode.Subscribed, ForumDisplayMode.Participated,
            ForumDisplayMode.Unread, ForumDisplayMode.Timeline, ForumDisplayMode.StartedBy, ForumDisplayMode.RepliedBy };

    public ApplicationContext appContext;
    public FragmentHandler    fragmentHandler;
    public long               moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        appContext = (ApplicationContext) getApplicationContext();
        // Stored in the application so lists can call onScrollUp and onScrollDown without holding
        // this activity.
        appContext.scrollHandler = this;
        moduleId = appContext.dataManager.forumModule.moduleId;
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ColorParser.parse(appContext.themeManager.getTheme().ActionBarBgColor)));

        // On recreation the fragment manager restores the shown fragment, so the forum tree is
        // added only on first creation.
        if (savedInstanceState == null)
        {
            Bundle args = new Bundle();
            args.putLong("ModuleId", moduleId);
            showFragment(new ForumBrowseRootFragment(), args, appContext.dataManager.forumModule.name);
        }
    }

    public void showFragment(Fragment fragment, Bundle args, CharSequence title)
    {
        fragment.setArguments(args);
        // Cleared so back finishes or leaves the activity until the new fragment registers its own
        // handler, as ForumTopicRootFragment does in onResume.
        fragmentHandler = null;
        setTitle(title);
        // the search field belongs to the topic lists, which show it again
        findViewById(R.id.app_bar_search).setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        Bundle args = new Bundle();
        // The topic and conversation fragments read ARG_MODULE_ID. The forum tree branch below
        // also adds ModuleId, the key the browse fragments read.
        args.putLong("ARG_MODULE_ID", moduleId);
        // Linear search over the mode items. For example, menu_unread is index 2 and selects
        // ForumDisplayMode.Unread with the module's user name and id.
        for (int i = 0; i < MODE_MENU_ITEMS.length; i++)
        {
            if (id == MODE_MENU_ITEMS[i])
            {
                ModuleInfo moduleInfo = appContext.forumService.getModuleInfo(moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", MODES[i]);
                args.putString("ARG_USER_NAME", moduleInfo.userName);
                args.putString("ARG_USER_ID", moduleInfo.userId);
                showFragment(new ForumTopicRootFragment(), args, item.getTitle());
                return true;
            }
        }
        if (id == android.R.id.home)
        {
            // The up button goes through the same back handling, so inside a root fragment it pops
            // the child stack first.
            onBackPressed();
        }
        else if (id == R.id.menu_forums)
        {
            args.putLong("ModuleId", moduleId);
            showFragment(new ForumBrowseRootFragment(), args, item.getTitle());
        }
        else if (id == R.id.menu_conversations)
        {
            showFragment(new ForumConversationListFragment(), args, item.getTitle());
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void setFragmentHandler(FragmentHandler fragmentHandler)
    {
        this.fragmentHandler = fragmentHandler;
    }

    @Override
    public void onBackPressed()
    {
        // With a handler set, back pops the root fragment's child stack, or finishes the activity
        // when that stack is empty.
        if (fragmentHandler != null)
        {
            fragmentHandler.onBackPressed();
        }
        else
        {
            super.onBackPressed();
        }
    }

    /** The conversation list starts its screen through this activity: the result goes on to the fragments. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the top-level fragments of the support manager receive the result; nested fragments
        // get it only if their parent passes it on.
        for (Fragment fragment : getSupportFragmentManager().getFragments())
        {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId)
    {
        // Ignores forumId and topicId: the topic is read from the shared state the list filled
        // before calling.
        viewTopic(this, moduleId);
    }

    /** Opens the topic a list left in sharedState.activeForumItem on the forum's site. */
    public static void viewTopic(Activity activity, long moduleId)
    {
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        ForumItem item = appContext.sharedState.activeForumItem;
        // sharedState.activeForumItem must be set before this call; its topic id, title, forum id
        // and announcement flag make up the address.
        String url = ForumService.getTopicUrl(appContext.forumService.getModuleInfo(moduleId), item.topicId, item.title, item.forumId, item.isAnnouncement);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId)
    {
        ModuleInfo moduleInfo = appContext.forumService.getModuleInfo(moduleId);
        // The address is the config's site_url followed by "/conversation/" and the id, so the
        // module's config must already be loaded.
        String url = moduleInfo.config.get("site_url") + "/conversation/" + conversationId;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public boolean isToolbarVisible()
    {
        return getSupportActionBar().isShowing();
    }

    /** Hides the action bar, then runs what follows, if anything. */
    public void hideToolbar(Runnable then)
    {
        getSupportActionBar().hide();
        if (then != null)
        {
            then.run();
        }
    }

    /**
     * Shows the action bar, then runs the given follow-up when it is not null.
     */
    public void showToolbar(Runnable then)
    {
        getSupportActionBar().show();
        if (then != null)
        {
            then.run();
        }
    }

    @Override
    public void onScrollUp()
    {
        // Scrolling up hides the search bar under the action bar, and scrolling down shows it
        // again.
        findViewById(R.id.app_bar_search_bar).setVisibility(View.GONE);
    }

    @Override
    public void onScrollDown()
    {
        findViewById(R.id.app_bar_search_bar).setVisibility(View.VISIBLE);
    }
}
