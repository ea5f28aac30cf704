/*
 * Shows one module's forum content as a scrolling list of topics, plus subscribed forums in
 * Subscribed mode, with the display mode and ids taken from the fragment's arguments.
 * onViewCreated and onActivityCreated wire the pull-to-refresh layout, the spacer header, the
 * loading footer, the floating button and the list listeners, then start a LoadTopicsTask. That
 * task fetches the next page through the forum service in doInBackground, and onPostExecute turns
 * the results into ForumItem rows appended to the TopicListAdapter. The shared fields page,
 * hasMore, loading and loadTask tie together first load, infinite scroll, manual refresh and the
 * reload after a new topic is posted. Every reload path resets page to -1 and hasMore to true
 * before it starts a new task. Taps open a topic through the host activity's listener or open a
 * nested forum screen, and the context menu shares a topic or toggles its subscription through
 * ToggleSubscribeTask.
 */
package app.forum;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.context.AppEnums.ForumDisplayMode;
import com.appyet.context.AppEnums.ScreenName;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import ir.budget.golestanmporg.R;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;
import model.ForumData;
import model.ForumItem;
import model.ModuleInfo;
import model.TopicData;
import common.ColorParser;
import common.DateUtils;
import common.DimenUtils;
import common.ErrorReporter;
import service.ForumService;
import common.BaseTask;
import common.ColorUtils;
import common.MenuUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The fragment implements the search, close, refresh and scroll-callback interfaces itself, so it
 * registers itself with the SearchView, the swipe layout and the observable list view instead of
 * using separate listener objects.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, OnRefreshListener, ObservableScrollViewCallbacks {
    /**
     * Built when the fragment is constructed, and used only to stop the swipe-refresh spinner one
     * second after a pull.
     */
    public final Handler handler = new Handler();
    public SearchView searchView;
    /**
     * Assigned in onAttach by casting the host activity, and called by openTopic.
     */
    public OnForumSelectedListener listener; // callback listener of parent activity
    public ApplicationContext appContext;
    public MainActivity mainActivity;
    public long moduleId;
    /**
     * Looked up from the data manager in onActivityCreated using moduleId.
     */
    public com.appyet.data.Module module;
    /**
     * Forum metadata for the module: sign-in state, search and unread capabilities, the forum
     * tree, and the config and forumInfo objects that the load task fills when they are missing.
     */
    public ModuleInfo moduleInfo;
    /**
     * Set only when the arguments contain ARG_FORUM_ID. Browse-mode loads and the new-topic
     * screens use it.
     */
    public String forumId;
    public TextView emptyView;
    /**
     * Chooses which service call the load task makes. If the arguments omit it, the field stays
     * null, no branch in doInBackground matches, and the screen ends on the empty view.
     */
    public ForumDisplayMode displayMode;
    /**
     * Read from the arguments and used only by the Search branch of the load task.
     */
    public String searchQuery;
    /**
     * Remains null until onCreateOptionsMenu finds the search item. onQueryTextSubmit checks it
     * before collapsing.
     */
    public MenuItem searchMenuItem = null;
    /**
     * Created by the first load that yields data, then kept across refreshes: refreshes clear it
     * and later pages call addAll. A null adapter means no load has produced rows yet.
     */
    public TopicListAdapter adapter;
    /**
     * Stays true until a page comes back shorter than pageSize, or until a StartedBy or RepliedBy
     * lookup runs, since each of those returns everything in one call. It gates the
     * scroll-triggered load and whether the footer spinner stays attached.
     */
    public boolean hasMore = true;
    /**
     * Set true in onPreExecute and set false in onPostExecute after a page has been applied. The
     * scroll listener will not start a load while it is true.
     */
    public boolean loading = false;
    public View footerView;
    /**
     * Index of the last page applied to the adapter, with -1 meaning none. The task requests page
     * + 1, so a fresh or reset fragment asks for page 0. The field advances only in onPostExecute,
     * so a failed load leaves it unchanged and the same page is requested again.
     */
    public int page = -1;
    /**
     * A page shorter than this ends paging. Example: a Browse page 0 with 15 topics plus 3
     * stickies and 2 announcements has 20 entries when checked, so hasMore stays true. A later
     * page of 13 topics sets it false.
     */
    public int pageSize = 20;
    public int offset = 0;
    /**
     * Holds the most recent load task, or null before the first one. Refresh paths start a new
     * task only when this is null or FINISHED, and the scroll listener only when it is FINISHED,
     * so two loads never run at once through those paths.
     */
    public LoadTopicsTask loadTask;
    public ObservableListView listView;
    public MultiSwipeRefreshLayout swipeRefresh;
    /**
     * userName and userId come from the arguments and are passed to the Participated, StartedBy
     * and RepliedBy lookups.
     */
    public String userName;
    public String userId;
    /**
     * Set by onCreateOptionsMenu to whether the mode is Browse. onActivityCreated uses it for the
     * button's initial state, and the scroll callback uses it to decide whether to animate the
     * button.
     */
    public boolean fabVisible = false;
    public FloatingActionButton fab;
    /**
     * 1 when a spacer header row was added to the list, otherwise 0. Raw list positions include
     * that header, so code that indexes the adapter subtracts this first.
     */
    public int headerCount;
    public View headerView;

    /**
     * The public no-argument constructor lets Android re-create the fragment. All inputs arrive
     * through the arguments bundle, which onActivityCreated reads.
     */
    public ForumTopicFragment() {
    }

    /**
     * Resolves the actionBarSize theme attribute through the activity's styled attributes. It
     * returns the size in pixels, or -1 when the attribute does not resolve to a dimension.
     */
    public int getActionBarHeight() {
        TypedValue typedValue = new TypedValue();
        int[] attrs = new int[]{androidx.appcompat.R.attr.actionBarSize};
        TypedArray a = getActivity().obtainStyledAttributes(typedValue.data, attrs);
        int actionBarHeight = a.getDimensionPixelSize(0, -1);
        // A TypedArray must be recycled after use. The size is read before this call.
        a.recycle();
        return actionBarHeight;
    }

    /**
     * Maps a list position, counting the header, to a child of the ListView. Only visible rows
     * have child views, so the index is relative to the first visible position. Example: with row
     * 5 first on screen, position 7 is child 2. Positions off screen give null.
     */
    public final View getChildAtPosition(final int position) {
        try {
            if (position < listView.getFirstVisiblePosition() || position > listView.getLastVisiblePosition()) {
                return null;
            } else {
                return listView.getChildAt(position - listView.getFirstVisiblePosition());
            }
        } catch (Exception ex) {
            ErrorReporter.reportException(ex);
        }
        return null;
    }

    /**
     * Fades the progress bar out instead of hiding it at once. FadeOutAnimationListener sets it to
     * GONE when the animation ends. Nothing happens when the fragment no longer has a view, for
     * example when a task finishes after the view was torn down.
     */
    public final void hideLoadingIndicator() {
        try {
            if (getView() != null) {
                ProgressBar pbr = (ProgressBar) getView().findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new FadeOutAnimationListener(pbr));
                pbr.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            ErrorReporter.reportException(ex);
        }
    }

    public void navigateToForum(Long module_Id, String forum_Id, String topic_Id) {
        // Shows the topic list, or the forum browser if the forum has subforums
        try {
            // Both lookups come from the forum service's cached module data. An unknown forum id
            // gives null and the method returns without navigating.
            ModuleInfo moduleInfo = appContext.forumService.getModuleInfo(module_Id);
            ForumData forumData = appContext.forumService.getForum(module_Id, forum_Id);

            if (forumData == null)
                return;

            // hasForum becomes true when any forum in the module's tree names this forum as its
            // parent. The scan is skipped for sub-only forums because they always go to the browse
            // screen.
            boolean hasForum = false;
            if (!forumData.subOnly) {
                for (ForumData fo : moduleInfo.forums) {
                    if (fo.parentId.equals(forum_Id)) {
                        hasForum = true;
                        break;
                    }
                }
            }
            // A forum that holds topics and has no child forums opens as a new topic list.
            // Otherwise the browse screen is opened to show its child forums.
            if ((!forumData.subOnly && !hasForum) || topic_Id == forum_Id) {

                ForumTopicFragment fragment = new ForumTopicFragment();
                Bundle args = new Bundle();
                // These keys are the ones onActivityCreated reads, so the new instance loads this
                // forum in Browse mode.
                args.putString("ARG_FORUM_ID", forum_Id);
                args.putLong("ARG_MODULE_ID", module_Id);
                args.putSerializable("ARG_DISPLAY_MODE", ForumDisplayMode.Browse);
                fragment.setArguments(args);

                // Navigation goes through the parent fragment's child manager, so this fragment
                // must be nested in another fragment. Without a parent, the call throws, the catch
                // below reports it, and nothing opens.
                FragmentManager fragmentManager = getParentFragment().getChildFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                transaction.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
                // Putting the transaction on the back stack lets Back return to the current list.
                // The fragment instance keeps its fields, so onActivityCreated can reattach the
                // loaded adapter.
                transaction.addToBackStack("ForumTopicFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            } else {
                ForumBrowseFragment fragment = new ForumBrowseFragment();
                Bundle args = new Bundle();
                // The browse fragment receives its ids under ForumId and ModuleId, not under the
                // ARG_ keys this fragment uses.
                args.putString("ForumId", forum_Id);
                args.putLong("ModuleId", module_Id);
                fragment.setArguments(args);

                FragmentManager fragmentManager = getParentFragment().getChildFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                transaction.addToBackStack("ForumBrowseFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            }
        } catch (Exception ex) {
            ErrorReporter.reportException(ex);
        }
    }

    /**
     * Takes an adapter position, because the click listener has already removed the header offset.
     * It passes "-1" as the topic id.
     */
    public final void openForum(int position) {
        try {
            ForumItem forumItem = adapter.getItem(position);
            navigateToForum(moduleId, forumItem.forumId, "-1");
        } catch (Exception ex) {
            ErrorReporter.reportException(ex);
        }
    }

    /**
     * Ignores rows that are missing or are forum rows. For a topic, it stores the item in the
     * shared application state and then passes the module, forum and topic ids to the host
     * activity.
     */
    public final void openTopic(int position) {
        try {
            ForumItem forumItem = adapter.getItem(position);
            if (forumItem == null)
                return;
            if (forumItem.type != ForumItem.ItemType.Topic)
                return;
            appContext.sharedState.activeForumItem = forumItem;
            listener.onForumSelected(moduleId, forumItem.forumId, forumItem.topicId);
        } catch (Exception ex) {
            ErrorReporter.reportException(ex);
        }
    }

    /**
     * Needs searchView to be set first, which onCreateOptionsMenu does just before calling this.
     * The searchable info comes from the host activity's component, and both query and close
     * events come back to this fragment.
     */
    public final void setupSearchView() {
        try {
            // Associate searchable configuration with the SearchView
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(this.getString(R.string.search));
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorReporter.reportException(ex);
        }
    }

    public final void shareTopic(int position) {
        try {

            // The position here is a raw list position from the context menu, so the header offset
            // is removed before indexing the adapter.
            ForumItem forumItem = adapter.getItem(position - headerCount);
            if (forumItem == null) return;
            if (forumItem.type != ForumItem.ItemType.Topic) return;

            // The service builds the link from the module info and the topic's id, title, forum id
            // and announcement flag. The shared text is the title, a blank line, then that link,
            // and the title also becomes the subject.
            String link = ForumService.getTopicUrl(moduleInfo, forumItem.topicId, forumItem.title, forumItem.forumId,
                    forumItem.isAnnouncement);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, forumItem.title);
            intent.putExtra(Intent.EXTRA_TEXT, forumItem.title + "\n\n" + link);

            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, getString(R.string.share)));

        } catch (Exception ex) {
            ErrorReporter.reportException(ex);
        } catch (Error ex) {
            ErrorReporter.reportError(ex);
        }
    }

    /**
     * A completed fade-out leaves the bar GONE, so this call is what makes it visible again for
     * the next load or toggle.
     */
    public final void showLoadingIndicator() {
        try {
            ProgressBar pbr = (ProgressBar) getView().findViewById(R.id.progress);
            pbr.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorReporter.reportException(ex);
        }
    }

    /**
     * Updates the row at once and then starts the request. The icon is set from the flag before
     * the task flips it: a subscribed topic loses its icon now. The position is raw, so the
     * adapter is indexed with the header removed and the row view is found with the raw position.
     * If the row is off screen, getChildAtPosition returns null, the call on it throws into the
     * catch, and the task never starts.
     */
    public final void toggleSubscribe(int position) {
        try {
            ForumItem forumItem = adapter.getItem(position - headerCount);

            if (forumItem.isSubscribed)
                ((ImageView) getChildAtPosition(position).findViewById(R.id.subscribe_icon))
                        .setVisibility(View.GONE);
            else
                ((ImageView) getChildAtPosition(position).findViewById(R.id.subscribe_icon))
                        .setVisibility(View.VISIBLE);

            // ToggleSubscribeTask receives the raw position and removes the header offset itself.
            ToggleSubscribeTask toggleSubscribeTask = new ToggleSubscribeTask(position);
            toggleSubscribeTask.execute();
        } catch (Exception ex) {
            ErrorReporter.reportException(ex);
        } catch (Error ex) {
            ErrorReporter.reportError(ex);
        }
    }

    /**
     * Sends the query to ForumSearchActivity along with the module id, then collapses the expanded
     * search item. Returning true marks the submit as handled, so the SearchView does not launch
     * its own search intent.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);
        if (searchMenuItem != null) {
            if (searchMenuItem.isActionViewExpanded()) {
                searchMenuItem.collapseActionView();
            }
        }
        return true;
    }

    /**
     * Returning false leaves typing to the SearchView's default behaviour. Nothing is filtered
     * while the user types.
     */
    @Override
    public boolean onQueryTextChange(String newText) {

        return false;
    }

    @Override
    public void onRefresh() {
        // Stop the refresh animation after a second
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        // A pull while a load is still running starts nothing new, but the spinner is still
        // stopped by the delayed runnable above.
        if (this.loadTask == null || this.loadTask.getStatus() == BaseTask.Status.FINISHED) {
            if (displayMode == ForumDisplayMode.Subscribed) {
                // In Subscribed mode the service is first asked to refresh the subscription data,
                // so the reload reflects subscriptions that changed elsewhere.
                appContext.forumService.refreshSubscriptions(moduleId);
            }

            // Clearing the adapter makes its count 0, so onPreExecute shows the full-screen
            // progress bar. Both the list and the empty text stay hidden until the new page
            // arrives.
            if (this.adapter != null) {
                this.adapter.clear();
                this.adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            // The next task requests page 0 again, and paging is reopened.
            this.page = -1;
            this.hasMore = true;
            // The footer was removed when hasMore last went false, so it is added back to show the
            // spinner at the end of the list.
            if (listView.getFooterViewsCount() == 0)
                listView.addFooterView(footerView, null, false);
            this.loadTask = new LoadTopicsTask();
            this.loadTask.execute();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // The arguments bundle must be present. A missing bundle throws on the first read and
            // the rest of the setup is skipped after the error is reported.
            Bundle Extras = getArguments();
            moduleId = Extras.getLong("ARG_MODULE_ID");
            userName = Extras.getString("ARG_USER_NAME");
            userId = Extras.getString("ARG_USER_ID");
            this.searchQuery = Extras.getString("ARG_SEARCH_QUERY");

            // The module row and the module's forum metadata are fetched before anything reads
            // moduleInfo, which the fab, the menus and the load task all use.
            module = appContext.dataManager.getModule(moduleId);
            moduleInfo = appContext.forumService.getModuleInfo(moduleId);
            displayMode = (ForumDisplayMode) Extras.getSerializable("ARG_DISPLAY_MODE");

            if (Extras.containsKey("ARG_FORUM_ID"))
                forumId = Extras.getString("ARG_FORUM_ID");

            View view = getView();
            emptyView = (TextView) view.findViewById(R.id.empty);
            listView = (ObservableListView) view.findViewById(R.id.list);

            // A clickable spacer header is added only inside ForumSearchActivity or MainActivity.
            // Its height is the action bar height plus 4 dp, and MainActivity adds another 50 dp,
            // 54 dp in total. Every position handler subtracts headerCount to skip this row.
            headerCount = 0;
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                headerCount = 1;

                int plus = getActivity() instanceof MainActivity ? 50 : 0;

                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimenUtils.dpToPx(appContext, 4 + plus)));
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }

            // Routes up and down scroll gestures to onUpOrCancelMotionEvent, which hides or shows
            // the floating button and the main toolbar.
            listView.setScrollViewCallbacks(this);
            fab = (FloatingActionButton) view.findViewById(R.id.float_action_button);

            // The theme's colour string is parsed for both states, and the pressed state is
            // darkened by 0.2. A colour that cannot be parsed throws, is reported here, and leaves
            // the button's default colours without stopping the rest of setup.
            try {
                fab.setColorNormal(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor));
                fab.setColorPressed(ColorUtils.darken(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor), 0.2));
            } catch (Exception ex) {
                ErrorReporter.reportException(ex);
            }
            // Applies the stored visibility without animation, so a re-created view starts in the
            // state the options menu last chose.
            if (fabVisible) {
                fab.setVisibility(View.VISIBLE);
                fab.show(false);
            } else {
                fab.setVisibility(View.GONE);
                fab.hide(false);
            }
            // Guests are sent to the sign-in screen. Signed-in users open the new-topic screen
            // with request code 4, which onActivityResult uses to reload the list after a post.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (!moduleInfo.isSignedIn()) {
                        Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(intent, 4);
                    }
                }
            });

            // Both the list and the empty text start hidden. The load task, or the reattach branch
            // below, decides which one to show.
            this.listView.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.GONE);

            // Long presses on rows now go to onCreateContextMenu and onContextItemSelected.
            registerForContextMenu(listView);

            if (appContext.themeManager.isDarkTheme())
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            else
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));

            // The parent is asked for the item at the raw position, which counts the header row.
            // openForum and openTopic index the adapter directly, so headerCount is subtracted
            // first. Example: with the spacer header, tapping list position 3 opens adapter item
            // 2.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    if (((ForumItem) parent.getItemAtPosition(position)).type == ForumItem.ItemType.Forum) {
                        openForum(position - headerCount);
                    } else {
                        openTopic(position - headerCount);
                    }
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                    // The next page loads when the last row, including the footer, is on screen.
                    // Example: 22 rows (header, 20 topics, footer) with row 12 first and 10 rows
                    // visible gives 12 + 10 = 22, which triggers a load, unless paging has ended
                    // or a load is in progress.
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0
                            && (firstVisibleItem + visibleItemCount) == totalItemCount && !loading) {
                        // The first task is always started below, so a null task here means setup
                        // failed. Only a finished task is replaced.
                        if (loadTask != null && loadTask.getStatus() == BaseTask.Status.FINISHED) {
                            loadTask = new LoadTopicsTask();
                            loadTask.execute();
                        }
                    }
                }
            });

            // The footer is inflated only while paging is open. The refresh paths re-add this same
            // view when they reopen paging.
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // When the view is re-created on a kept fragment, a finished task means the adapter
            // already holds data. It is reattached, and the list or empty text is chosen from its
            // count. A task still running shows its own results when it completes. A fragment that
            // has never loaded starts its first task here.
            if (loadTask != null) {
                if (loadTask.getStatus() == BaseTask.Status.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorReporter.reportException(ex);
        }
    }

    /**
     * Request code 4 comes from the fab and the new-thread menu item. A result code of 1 reloads
     * from page 0 the same way a refresh does, but without refreshing subscriptions and without
     * checking whether a load is already running.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4:
                if (resultCode == 1) {
                    if (this.adapter != null) {
                        this.adapter.clear();
                        this.adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    this.page = -1;
                    this.hasMore = true;
                    if (listView.getFooterViewsCount() == 0)
                        listView.addFooterView(footerView, null, false);
                    this.loadTask = new LoadTopicsTask();
                    this.loadTask.execute();
                }
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            // The host activity must implement OnForumSelectedListener. Otherwise a
            // ClassCastException with a descriptive message is thrown while attaching.
            listener = (OnForumSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu selections are offered to each fragment in turn. A fragment that is not
        // visible to the user returns false, so the visible one handles the item.
        if (!this.getUserVisibleHint()) {
            return false;
        }

        // info.position is a raw list position that includes the header. toggleSubscribe and
        // shareTopic remove the header offset themselves.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            if (item.getItemId() == R.id.menu_toggle_subscribe) {

                toggleSubscribe(info.position);
                return true;
            } else if (item.getItemId() == R.id.menu_share) {

                shareTopic(info.position);
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_original_post) {

                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {

                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {

                return true;
            } else
                return super.onContextItemSelected(item);
        } catch (Exception ex) {
            ErrorReporter.reportException(ex);
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, the fragment's onCreateOptionsMenu and onOptionsItemSelected would
        // not be invoked.
        setHasOptionsMenu(true);
        // mainActivity stays null under any other host, which turns off the toolbar hiding in
        // onUpOrCancelMotionEvent.
        if (getActivity() instanceof MainActivity)
            mainActivity = (MainActivity) getActivity();
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The header title comes from the long-pressed row, with the header offset removed. A
            // row without a title gets no header.
            String title = adapter.getItem(info.position - headerCount).title;
            if (title != null) {
                menu.setHeaderTitle(title);
            }
            getActivity().getMenuInflater().inflate(R.menu.forum_topic_context_menu, menu);
            MenuItem toggleSubscribeMenu = menu.findItem(R.id.menu_toggle_subscribe);

            // Guests cannot toggle subscriptions, so the item is hidden when the module is not
            // signed in.
            if (!moduleInfo.isSignedIn())
                toggleSubscribeMenu.setVisible(false);
        } catch (Exception ex) {
            ErrorReporter.reportException(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_topic_option_menu, menu);

        try {
            // Search visibility is decided by the assignments that follow, and the last one to run
            // wins. The item ends up visible only in MainActivity and only when the user is signed
            // in or guests may search. There the SearchView is wired up through setupSearchView.
            searchMenuItem = menu.findItem(R.id.menu_search);
            if (appContext.configManager.getSearchMode() == 1)
                searchMenuItem.setVisible(true);

            if (moduleInfo.isSignedIn() || moduleInfo.canGuestSearch()) {
                searchMenuItem.setVisible(true);

                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }

            } else
                searchMenuItem.setVisible(false);

            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            MenuItem newTopicMenuItem = menu.findItem(R.id.menu_new_thread);
            // The new-thread item and the floating button are both limited to Browse mode, because
            // posting needs the forumId of the forum being browsed.
            newTopicMenuItem.setVisible(displayMode == ForumDisplayMode.Browse);
            fabVisible = displayMode == ForumDisplayMode.Browse;

            // The button is shown or hidden without animation, to match the mode just chosen.
            if (fabVisible) {
                fab.show(false);
            } else {
                fab.hide(false);
            }

            // When the action bar background parses to exactly white, the refresh, new-thread and
            // search icons are tinted white. Any other colour gives grey600.
            int backgroundColor = ColorParser.parse(appContext.themeManager.getTheme().ActionBarBgColor);

            if (backgroundColor == Color.WHITE) {
                refreshMenuItem.setIcon(R.drawable.refresh);
                MenuUtils.tintIcon(appContext, refreshMenuItem, R.color.white);

                newTopicMenuItem.setIcon(R.drawable.pencil_outline);
                MenuUtils.tintIcon(appContext, newTopicMenuItem, R.color.white);

                searchMenuItem.setIcon(R.drawable.magnify);
                MenuUtils.tintIcon(appContext, searchMenuItem, R.color.white);
            } else {
                refreshMenuItem.setIcon(R.drawable.refresh);
                MenuUtils.tintIcon(appContext, refreshMenuItem, R.color.grey600);

                newTopicMenuItem.setIcon(R.drawable.pencil_outline);
                MenuUtils.tintIcon(appContext, newTopicMenuItem, R.color.grey600);

                searchMenuItem.setIcon(R.drawable.magnify);
                MenuUtils.tintIcon(appContext, searchMenuItem, R.color.grey600);
            }
            // The subscribe toggle in the options menu is always hidden here. The toggle is
            // offered only through the long-press context menu.
            MenuItem toggleSubscribeMenu = menu.findItem(R.id.menu_toggle_subscribe);
            toggleSubscribeMenu.setVisible(false);

        } catch (Exception ex) {
            ErrorReporter.reportException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated without a parent. Its views are found later in onViewCreated and
        // onActivityCreated.
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The new-thread item behaves like the floating button: guests go to sign-in, and
        // signed-in users open the new-topic screen with request code 4.
        if (item.getItemId() == R.id.menu_new_thread) {
            if (!moduleInfo.isSignedIn()) {
                Intent intent = new Intent(appContext, ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                appContext.startActivity(intent);

            } else {
                Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                intent.putExtra("ARG_FORUM_ID", forumId);
                startActivityForResult(intent, 4);
            }
        } else if (item.getItemId() == R.id.menu_refresh) {
            // A menu refresh follows the same steps as a pull-to-refresh, minus the spinner timer,
            // and is ignored while a load is running.
            if (this.loadTask == null || this.loadTask.getStatus() == BaseTask.Status.FINISHED) {
                if (displayMode == ForumDisplayMode.Subscribed) {
                    appContext.forumService.refreshSubscriptions(moduleId);
                }

                if (this.adapter != null) {
                    this.adapter.clear();
                    this.adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                this.page = -1;
                this.hasMore = true;
                if (listView.getFooterViewsCount() == 0)
                    listView.addFooterView(footerView, null, false);
                this.loadTask = new LoadTopicsTask();
                this.loadTask.execute();
            }
        }

        // The superclass result is returned even after the item has been handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
        // The refresh item is enabled again each time the menu is prepared.
        refreshMenuItem.setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each time the fragment resumes, it records a screen view with the analytics helper.
        appContext.analytics.trackScreen(ScreenName.FeedArticleView);
        // The host may include a search bar view. Tapping it expands the search action view, and
        // it is shown only when the configured search mode is 2.
        TextView searchBar = (TextView) this.getActivity().findViewById(R.id.app_bar_search);
        if (searchBar != null) {
            searchBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchMenuItem.expandActionView();
                }
            });
            if (appContext.configManager.getSearchMode() == 2)
                searchBar.setVisibility(View.VISIBLE);
            else
                searchBar.setVisibility(View.GONE);
        }

        // Makes sure this fragment's options menu items are shown when it resumes.
        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onClose() {
        // Returning false lets the SearchView clear its query and collapse as it normally would.
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This runs before onActivityCreated, so swipeRefresh exists before any refresh path uses
        // it.
        swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);

        int start = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int end = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // The swipe spinner's start and end positions are both pushed down by the action bar
        // height plus 50 dp, added to the margins taken from the dimension resources.
        int topOffset = getActionBarHeight() + DimenUtils.dpToPx(getContext(), 50);

        swipeRefresh.setProgressViewOffset(false, start + topOffset, end + topOffset);

        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        // The swipe layout takes the theme's main background colour, so the area behind the list
        // matches the dark or light theme.
        if (appContext.themeManager.isDarkTheme())
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        else
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));

    }

    /**
     * Implemented by the host activity. openTopic calls it with the module id and the tapped
     * topic's forum and topic ids.
     */
    public interface OnForumSelectedListener {
        void onForumSelected(Long moduleId, String forumId, String topicId);
    }

    /**
     * One holder type serves both row kinds: forum rows use only title and icon, and topic rows
     * use the other fields. It is stored as the row's tag, so a recycled row can skip the
     * findViewById lookups.
     */
    public class ViewHolder {
        public TextView topicTitle;
        public TextView topicAuthor;
        public TextView replyCount;
        public ImageView replyIcon;
        public ImageView breaker1;
        public TextView likeCount;
        public ImageView likeIcon;
        public ImageView breaker3;
        public TextView viewCount;
        public ImageView viewIcon;
        public ImageView breaker2;
        public ImageView subscribeIcon;
        public SimpleDraweeView userIcon;
        public TextView shortContent;
        public TextView topicTime;
        public ImageView stickyIcon;
        public ImageView announcementIcon;
        public ImageView closeIcon;
        public RelativeLayout forumTitleLayout;
        public TextView forumTitle;

        public TextView title;
        public ImageView icon;
    }

    /**
     * Loads one page for the current display mode. doInBackground fills the list fields and the
     * result flags, and onPostExecute reads them to update the adapter, the paging state and the
     * visible views.
     */
    public class LoadTopicsTask extends BaseTask<Void, Void, Boolean> {
        public List<TopicData> stickyTopics;
        public List<TopicData> announcements;
        public List<TopicData> topics;
        public List<ForumData> forums;
        public String errorMessage;
        /**
         * This tells onPostExecute whether a non-paged lookup succeeded.
         */
        public boolean lookupSucceeded = true;

        public LoadTopicsTask() {
        }

        @Override
        public void onPreExecute() {
            // The full-screen indicator appears only when the list is empty. While paging, the
            // footer spinner shows progress instead.
            loading = true;
            if (adapter == null || adapter.getCount() == 0) {
                showLoadingIndicator();
            }
        }

        @Override
        public Boolean doInBackground(Void... arg0) {
            try {
                // This local variable shadows the field. The request uses the next page number,
                // and the field is left unchanged until onPostExecute applies the results.
                int page = ForumTopicFragment.this.page + 1;

                // Module config and forum info are loaded on demand before the first request that
                // needs them. The service is initialised with the module's API URL and sender id
                // only if it has not been initialised yet.
                if (moduleInfo.config == null) {
                    appContext.forumService.loadConfig(moduleId);
                }

                if (moduleInfo.forumInfo == null) {
                    if (!appContext.forumService.isInitialized()) {
                        String apiUrl = appContext.moduleSettings.getApiUrl(moduleInfo);
                        String senderId = appContext.moduleSettings.getSenderId(moduleInfo);
                        appContext.forumService.initialize(apiUrl, senderId);
                    }
                    appContext.forumService.loadForumInfo(moduleId);
                }

                if (displayMode == ForumDisplayMode.Browse) {
                    // On page 0, Browse mode also fetches sticky topics ("TOP") and announcements
                    // ("ANN") using the same page and size. The plain topic list is fetched with
                    // an empty type.
                    if (page == 0) {
                        stickyTopics = appContext.forumService.getTopics(moduleId, forumId, page, pageSize, "TOP");
                        announcements = appContext.forumService.getTopics(moduleId, forumId, page, pageSize, "ANN");
                    }
                    topics = appContext.forumService.getTopics(moduleId, forumId, page, pageSize, "");
                } else if (displayMode == ForumDisplayMode.Subscribed) {
                    topics = appContext.forumService.getSubscribedTopics(moduleId, page, pageSize);
                    // On page 0, Subscribed mode also loads the subscribed forums so they can be
                    // listed above the topics.
                    if (page == 0) {
                        appContext.forumService.loadSubscribedForums(moduleId);
                        forums = appContext.forumService.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == ForumDisplayMode.Participated) {
                    topics = appContext.forumService.getParticipatedTopics(moduleId, page, pageSize, userName, userId);
                } else if (displayMode == ForumDisplayMode.Unread) {
                    topics = appContext.forumService.getUnreadTopics(moduleId, page, pageSize);
                } else if (displayMode == ForumDisplayMode.Timeline) {
                    topics = appContext.forumService.getTimelineTopics(moduleId, page, pageSize);
                } else if (displayMode == ForumDisplayMode.StartedBy) {
                    // The StartedBy lookup returns everything in one call, so paging is closed
                    // here. A null result leaves topics null and lookupSucceeded true, which leads
                    // onPostExecute to the empty view. The RepliedBy branch below follows the same
                    // rules.
                    ForumService.ListResult listResult = appContext.forumService.getTopicsStartedBy(moduleId, userName, userId);
                    if (listResult != null) {
                        topics = (List<TopicData>) listResult.data;
                        this.lookupSucceeded = listResult.success;
                        this.errorMessage = listResult.message;
                    }

                    ForumTopicFragment.this.hasMore = false;
                } else if (displayMode == ForumDisplayMode.RepliedBy) {
                    ForumService.ListResult listResult = appContext.forumService.getTopicsRepliedBy(moduleId, userName, userId);
                    if (listResult != null) {
                        topics = (List<TopicData>) listResult.data;
                        this.lookupSucceeded = listResult.success;
                        this.errorMessage = listResult.message;
                    }

                    ForumTopicFragment.this.hasMore = false;
                } else if (displayMode == ForumDisplayMode.Search) {
                    topics = appContext.forumService.searchTopics(moduleId, page, pageSize, searchQuery);
                }
                // true is returned even when no mode branch matched. In that case topics and
                // forums stay null and the empty view is shown.
                return true;
            } catch (Exception ex) {
                // Any exception during the fetch is reported and the method returns false, which
                // leads onPostExecute to the error toast.
                ErrorReporter.reportException(ex);
            }
            return false;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Boolean result) {
            try {
                // Results that arrive after the fragment has detached are dropped, because the
                // views and resources below would not be usable.
                if (!isAdded())
                    return;

                // lookupSucceeded defaults to true and only the StartedBy and RepliedBy modes set
                // it, from listResult.success, so false here means one of those lookups reported
                // failure.
                if (!lookupSucceeded) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }

                    // Rows that are already loaded stay visible after a failed lookup. The empty
                    // text appears only when there is nothing to show.
                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }

                    hideLoadingIndicator();
                } else if (result != null && result) {
                    // When neither topics nor forums came back, the list is replaced by the empty
                    // text, and the page counter and adapter are left unchanged.
                    if (topics == null && forums == null) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        hideLoadingIndicator();
                    } else {
                        // Subscribed forums can come without topics.
                        if (topics == null)
                            topics = new ArrayList<TopicData>();
                        // The field now names the page just applied. Example: the first load runs
                        // with page -1, requests 0 and leaves page at 0, so the next scroll
                        // requests page 1.
                        page++;

                        if (page == 0) {
                            // Each kept item is inserted at index 0, so each list ends up reversed
                            // at the top, with announcements above stickies. Example: stickies [A,
                            // B] give [B, A, topics], and then announcements [X, Y] give [Y, X, B,
                            // A, topics]. Deleted entries are skipped, and the flags set here
                            // drive the row icons.
                            if (stickyTopics != null && stickyTopics.size() > 0) {
                                for (TopicData item : stickyTopics) {
                                    if (!item.isDeleted) {
                                        item.isSticky = true;
                                        topics.add(0, item);
                                    }
                                }

                            }

                            if (announcements != null && announcements.size() > 0) {
                                for (TopicData item : announcements) {
                                    if (!item.isDeleted) {
                                        item.isAnnouncement = true;
                                        topics.add(0, item);
                                    }
                                }

                            }
                        }

                        // Forum rows come first, then topic rows, all in one list appended to the
                        // adapter.
                        List<ForumItem> items = new ArrayList<ForumItem>();

                        if (forums != null && forums.size() > 0) {
                            for (ForumData forumData : forums) {
                                ForumItem forumItem = new ForumItem();
                                forumItem.type = ForumItem.ItemType.Forum;
                                forumItem.forumId = forumData.id;
                                forumItem.forumName = forumData.name;
                                forumItem.forumDescription = forumData.description;
                                forumItem.isNew = forumData.isNew;
                                forumItem.forumLogoUrl = forumData.logoUrl;
                                items.add(forumItem);
                            }
                        }

                        // All display and permission fields are copied from each TopicData into a
                        // Topic row, so the adapter and the context menu read only ForumItem
                        // values.
                        for (TopicData topic : topics) {
                            ForumItem forumItem = new ForumItem();
                            forumItem.type = ForumItem.ItemType.Topic;
                            forumItem.forumId = topic.forumId;
                            forumItem.topicId = topic.topicId;
                            forumItem.title = topic.title;
                            forumItem.isSticky = topic.isSticky;
                            forumItem.isAnnouncement = topic.isAnnouncement;
                            forumItem.isClosed = topic.isClosed;
                            forumItem.isDeleted = topic.isDeleted;
                            forumItem.replyCount = topic.replyCount;
                            forumItem.isNew = topic.isNew;
                            forumItem.viewCount = topic.viewCount;
                            forumItem.authorDisplayName = topic.authorDisplayName;
                            forumItem.authorUserName = topic.authorUserName;
                            forumItem.authorName = topic.authorName;
                            forumItem.likeCount = topic.likeCount;
                            forumItem.lastPostTime = topic.lastPostTime;
                            forumItem.postTime = topic.postTime;
                            forumItem.shortContent = topic.shortContent;
                            forumItem.avatarUrl = topic.avatarUrl;
                            forumItem.isSubscribed = topic.isSubscribed;
                            forumItem.canClose = topic.canClose;
                            forumItem.canDelete = topic.canDelete;
                            forumItem.canStick = topic.canStick;
                            forumItem.canMove = topic.canMove;
                            forumItem.canApprove = topic.canApprove;
                            forumItem.canRename = topic.canRename;
                            forumItem.isApproved = topic.isApproved;
                            forumItem.isMoved = topic.isMoved;
                            items.add(forumItem);
                        }

                        // The first data creates the adapter, choosing the dark or light topic row
                        // layout. Later pages are appended, and the adapter is set on the list
                        // again if the list has lost it, as happens after the view is re-created.
                        if (adapter == null) {
                            if (appContext.themeManager.isDarkTheme())
                                adapter = new TopicListAdapter(appContext,
                                        R.layout.forum_topic, items,
                                        R.layout.forum_topic_item_card_dark);
                            else
                                adapter = new TopicListAdapter(appContext,
                                        R.layout.forum_topic, items,
                                        R.layout.forum_topic_item_card_light);
                            listView.setAdapter(adapter);
                        } else {
                            adapter.addAll(items);
                            if (listView.getAdapter() == null) {
                                listView.setAdapter(adapter);
                            }
                        }

                        // The size check includes any stickies and announcements added on page 0.
                        // A short page marks the end of the data.
                        if (topics.size() < pageSize) {
                            ForumTopicFragment.this.hasMore = false;
                        }

                        // With no more pages, the footer spinner is removed. The refresh and
                        // new-topic reload paths add it back.
                        if (!ForumTopicFragment.this.hasMore) {
                            listView.removeFooterView(footerView);
                        }

                        if (adapter != null && adapter.getCount() != 0) {
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        // After page 0 loads, the list scrolls to the first row below the spacer
                        // header.
                        if (page == 0)
                            listView.setSelectionAfterHeaderView();
                        loading = false;
                        hideLoadingIndicator();
                    }
                } else {
                    // This branch runs when doInBackground returned false. The page counter is
                    // unchanged, and the empty text is shown only if no rows are already
                    // displayed.
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message),
                            Toast.LENGTH_LONG).show();
                    // Topics already shown stay, so scrolling to the end tries the page again.
                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    hideLoadingIndicator();
                }
            } catch (Exception ex) {
                ErrorReporter.reportException(ex);
            }
        }

    }

    /**
     * Renders forum rows and topic rows with separate layouts. The view type is the ordinal of the
     * item's ItemType, and getViewTypeCount returns 2, so ListView recycles a row only into a row
     * of the same kind. The ordinals must therefore stay below 2.
     */
    public class TopicListAdapter extends ArrayAdapter<ForumItem> {

        public ApplicationContext appContext;
        public int layoutId;
        public LayoutInflater inflater;

        /**
         * The resource passed to the superclass is not used for drawing, because getView inflates
         * its own layouts. layout_id is the topic row layout chosen for the theme.
         */
        public TopicListAdapter(Context context, int resource, List<ForumItem> objects,
                                int layout_id) {
            super(context, resource, objects);
            appContext = (ApplicationContext) context.getApplicationContext();
            layoutId = layout_id;
            inflater = (LayoutInflater) appContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemViewType(int position) {
            ForumItem forumItem = adapter.getItem(position);
            return forumItem.type.ordinal();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = null;
            // A forum row uses the theme's browse card layout. A recycled view comes from the same
            // view type, so its tag is always a holder with title and icon set.
            if (getItemViewType(position) == ForumItem.ItemType.Forum.ordinal()) {

                ViewHolder holder;
                try {
                    if (convertView == null) {
                        if (appContext.themeManager.isDarkTheme())
                            view = inflater.inflate(
                                    R.layout.forum_browse_item_card_dark,
                                    null, false);
                        else
                            view = inflater.inflate(
                                    R.layout.forum_browse_item_card_light,
                                    null, false);

                        holder = new ViewHolder();
                        holder.icon = (ImageView) view.findViewById(R.id.icon);
                        holder.title = (TextView) view.findViewById(R.id.title);
                        view.setTag(holder);
                    } else {
                        view = convertView;
                        holder = (ViewHolder) view.getTag();
                    }

                    ForumItem forumItem = adapter.getItem(position);
                    holder.title.setText(forumItem.forumName);

                    if (appContext.themeManager.isDarkTheme()) {
                        // When the forum supports unread tracking and the user is signed in, a
                        // forum with no new posts is drawn in the dimmer footer colour. Otherwise
                        // it uses the title colour. Topic titles follow the same rule below.
                        if (moduleInfo.supportsUnread() && moduleInfo.isSignedIn() && !forumItem.isNew) {
                            holder.title.setTextColor(appContext.getResources().getColor(
                                    R.color.theme_dark_footer));
                            holder.icon.setColorFilter(appContext.getResources().getColor(
                                    R.color.theme_dark_footer));
                        } else {
                            holder.title.setTextColor(appContext.getResources().getColor(
                                    R.color.theme_dark_title));
                            holder.icon.setColorFilter(appContext.getResources().getColor(
                                    R.color.theme_dark_title));
                        }
                    } else {
                        if (moduleInfo.supportsUnread() && moduleInfo.isSignedIn() && !forumItem.isNew) {
                            holder.title.setTextColor(appContext.getResources().getColor(
                                    R.color.theme_light_footer));
                            holder.icon.setColorFilter(appContext.getResources().getColor(
                                    R.color.theme_light_footer));
                        } else {
                            holder.title.setTextColor(appContext.getResources().getColor(
                                    R.color.theme_light_title));
                            holder.icon.setColorFilter(appContext.getResources().getColor(
                                    R.color.theme_light_title));
                        }
                    }
                } catch (Exception ex) {
                    ErrorReporter.reportException(ex);
                }
            } else {
                ViewHolder holder;
                try {
                    // A topic row inflates the theme's topic layout and caches each child view in
                    // the holder, so recycled rows only rebind values.
                    if (convertView == null) {
                        view = inflater.inflate(layoutId, null, false);

                        holder = new ViewHolder();
                        holder.topicTitle = (TextView) view.findViewById(R.id.topictitle);
                        holder.replyCount = (TextView) view.findViewById(R.id.reply_num);
                        holder.replyIcon = (ImageView) view.findViewById(R.id.reply_icon);
                        holder.breaker1 = (ImageView) view.findViewById(R.id.breaker);
                        holder.likeCount = (TextView) view.findViewById(R.id.like_num);
                        holder.likeIcon = (ImageView) view.findViewById(R.id.like_icon);
                        holder.breaker3 = (ImageView) view.findViewById(R.id.breaker3);
                        holder.viewCount = (TextView) view.findViewById(R.id.view_num);
                        holder.viewIcon = (ImageView) view.findViewById(R.id.view_icon);
                        holder.breaker2 = (ImageView) view.findViewById(R.id.breaker2);
                        holder.subscribeIcon = (ImageView) view.findViewById(R.id.subscribe_icon);
                        holder.topicAuthor = (TextView) view.findViewById(R.id.topicauthor);
                        holder.shortContent = (TextView) view.findViewById(R.id.shortcontent);
                        holder.topicTime = (TextView) view.findViewById(R.id.topictime);
                        holder.userIcon = (SimpleDraweeView) view.findViewById(R.id.usericon);
                        holder.stickyIcon = (ImageView) view.findViewById(R.id.topic_sticky);
                        holder.announcementIcon = (ImageView) view.findViewById(R.id.topic_ann);
                        holder.closeIcon = (ImageView) view.findViewById(R.id.close);
                        holder.forumTitleLayout = (RelativeLayout) view
                                .findViewById(R.id.forumtitle_lay);
                        holder.forumTitle = (TextView) view.findViewById(R.id.forumtitle);
                        view.setTag(holder);
                    } else {
                        view = convertView;
                        holder = (ViewHolder) view.getTag();
                    }

                    ForumItem forumItem = adapter.getItem(position);
                    if (appContext.themeManager.isDarkTheme()) {
                        if (moduleInfo.supportsUnread() && moduleInfo.isSignedIn() && !forumItem.isNew) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(
                                    R.color.theme_dark_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(
                                    R.color.theme_dark_title));
                        }
                    } else {
                        if (moduleInfo.supportsUnread() && moduleInfo.isSignedIn() && !forumItem.isNew) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(
                                    R.color.theme_light_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(
                                    R.color.theme_light_title));
                        }
                    }

                    // The strike-through flag is set or cleared with bit operations, so the other
                    // paint flags are kept. The clear matters because a recycled row may still
                    // carry the flag from a deleted topic.
                    if (forumItem.isDeleted)
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags()
                                | Paint.STRIKE_THRU_TEXT_FLAG);
                    else
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags()
                                & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.topicTitle.setText(forumItem.title);

                    // The author, counts, time and preview text use the footer colour of the
                    // current theme.
                    if (appContext.themeManager.isDarkTheme()) {
                        holder.topicAuthor.setTextColor(appContext.getResources().getColor(
                                R.color.theme_dark_footer));
                        holder.replyCount.setTextColor(appContext.getResources().getColor(
                                R.color.theme_dark_footer));
                        holder.viewCount.setTextColor(appContext.getResources().getColor(
                                R.color.theme_dark_footer));
                        holder.likeCount.setTextColor(appContext.getResources().getColor(
                                R.color.theme_dark_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(
                                R.color.theme_dark_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(
                                R.color.theme_dark_footer));
                    } else {
                        holder.topicAuthor.setTextColor(appContext.getResources().getColor(
                                R.color.theme_light_footer));
                        holder.replyCount.setTextColor(appContext.getResources().getColor(
                                R.color.theme_light_footer));
                        holder.likeCount.setTextColor(appContext.getResources().getColor(
                                R.color.theme_light_footer));
                        holder.viewCount.setTextColor(appContext.getResources().getColor(
                                R.color.theme_light_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(
                                R.color.theme_light_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(
                                R.color.theme_light_footer));
                    }

                    // The author shown is the display name, or the user name if that is null, or
                    // the plain name if that is null too. If all three are null, the text is set
                    // to empty so a recycled row does not keep a stale name.
                    String author = forumItem.authorDisplayName;
                    if (author == null)
                        author = forumItem.authorUserName;
                    if (author == null)
                        author = forumItem.authorName;
                    if (author == null)
                        holder.topicAuthor.setText("");
                    else
                        holder.topicAuthor.setText(author);

                    // View, reply and like counts are shown only when they are above zero, and
                    // each count is hidden together with its icon. The like block also hides its
                    // separator, breaker3.
                    if (forumItem.viewCount > 0) {
                        holder.viewCount.setText(String.valueOf(forumItem.viewCount));
                        holder.viewCount.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewCount.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    if (forumItem.replyCount > 0) {
                        holder.replyCount.setText(String.valueOf(forumItem.replyCount));
                        holder.replyCount.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyCount.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    if (forumItem.likeCount > 0) {
                        holder.likeCount.setText(String.valueOf(forumItem.likeCount));
                        holder.likeCount.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breaker3.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeCount.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breaker3.setVisibility(View.GONE);
                    }

                    // The time of the last post is preferred over the topic's own post time. A
                    // date on the current day shows as a time, and any other date shows as a date,
                    // both in the device's default time zone.
                    Date date = forumItem.lastPostTime;
                    if (date == null)
                        date = forumItem.postTime;
                    if (date != null) {
                        holder.topicTime.setVisibility(View.VISIBLE);
                        if (DateUtils.isSameDay(date, new Date()))
                            holder.topicTime.setText(DateUtils.formatTime(appContext, date,
                                    TimeZone.getDefault()));
                        else
                            holder.topicTime.setText(DateUtils.formatDate(appContext, date,
                                    TimeZone.getDefault()));
                    } else {
                        // With no date, the time field stays visible but empty, so it still counts
                        // in the separator logic below.
                        holder.topicTime.setVisibility(View.VISIBLE);
                        holder.topicTime.setText("");
                    }

                    if (forumItem.shortContent != null && forumItem.shortContent.length() > 0) {
                        holder.shortContent.setText(forumItem.shortContent);
                        holder.shortContent.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContent.setVisibility(View.GONE);
                    }

                    // A non-empty avatar URL is handed to the image view to load. Otherwise a
                    // theme-matched default avatar resource is shown.
                    if (forumItem.avatarUrl != null && forumItem.avatarUrl.length() > 0) {
                        Uri imageUri = Uri.parse(forumItem.avatarUrl);
                        holder.userIcon.setImageURI(imageUri);
                    } else {

                        if (appContext.themeManager.isDarkTheme())
                            holder.userIcon
                                    .setImageResource(R.drawable.default_avatar_dark);
                        else
                            holder.userIcon
                                    .setImageResource(R.drawable.default_avatar_light);
                    }

                    if (forumItem.isClosed)
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    else
                        holder.closeIcon.setVisibility(View.GONE);
                    if (forumItem.isSticky)
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    else
                        holder.stickyIcon.setVisibility(View.GONE);
                    if (forumItem.isAnnouncement)
                        holder.announcementIcon.setVisibility(View.VISIBLE);
                    else
                        holder.announcementIcon.setVisibility(View.GONE);

                    // Show separators only between visible reply, view and time fields
                    holder.breaker1.setVisibility(View.GONE);
                    holder.breaker2.setVisibility(View.GONE);
                    int not_gone_count = 0;
                    if (holder.replyCount.getVisibility() == View.VISIBLE) {
                        not_gone_count++;
                    }
                    if (holder.viewCount.getVisibility() == View.VISIBLE) {
                        not_gone_count++;
                    }
                    if (holder.topicTime.getVisibility() == View.VISIBLE) {
                        not_gone_count++;
                    }
                    if (not_gone_count == 3) {
                        holder.breaker1.setVisibility(View.VISIBLE);
                        holder.breaker2.setVisibility(View.VISIBLE);
                    } else if (not_gone_count == 2) {
                        if (holder.replyCount.getVisibility() == View.VISIBLE
                                && holder.viewCount.getVisibility() == View.VISIBLE
                                && holder.topicTime.getVisibility() == View.GONE) {
                            holder.breaker1.setVisibility(View.VISIBLE);
                            holder.breaker2.setVisibility(View.GONE);
                        } else {
                            holder.breaker1.setVisibility(View.GONE);
                            holder.breaker2.setVisibility(View.VISIBLE);
                        }
                    }

                    // The icon follows the model flag, so notifyDataSetChanged after a failed
                    // toggle restores the correct icon.
                    if (forumItem.isSubscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    ErrorReporter.reportException(ex);
                }
            }
            return view;
        }

    }

    /**
     * Flips the subscription of the topic at a raw list position. toggleSubscribe has already
     * changed the row's icon, and this task changes the model flag, calls the service, and undoes
     * the flag if the call fails.
     */
    public class ToggleSubscribeTask extends BaseTask<Void, Void, ForumService.ActionResult> {
        public ForumItem forumItem;
        public int position;

        public ToggleSubscribeTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {

            super.onPreExecute();

            // The progress bar shows while the request runs, and onPostExecute hides it.
            showLoadingIndicator();

            try {
                // The header offset is removed before indexing the adapter. The task cancels
                // itself for a missing row or a forum row, because only topics can be subscribed.
                forumItem = adapter.getItem(position - headerCount);
                if (forumItem == null) {
                    cancel(false);
                } else if (forumItem.type != ForumItem.ItemType.Topic) {
                    cancel(false);
                }
            } catch (Exception ex) {
                ErrorReporter.reportException(ex);
            }
        }

        @Override
        public ForumService.ActionResult doInBackground(Void... params) {
            try {
                // The local flag is flipped before the request, and flipped back in onPostExecute
                // when the request fails. The next toggle then goes the opposite way.
                if (forumItem.isSubscribed) {
                    forumItem.isSubscribed = false;
                    return appContext.forumService.unsubscribeTopic(moduleId, forumItem.topicId);
                } else {
                    forumItem.isSubscribed = true;
                    return appContext.forumService.subscribeTopic(moduleId, forumItem.topicId);
                }
            } catch (Exception ex) {
                ErrorReporter.reportException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(ForumService.ActionResult result) {
            hideLoadingIndicator();
            // On a null or unsuccessful result, the flag is flipped back and the rows are redrawn,
            // so the icon follows the restored flag. The service's message is shown when there is
            // one, otherwise a standard error message. On success nothing changes, because the row
            // already shows the new state.
            if (result == null || !result.success) {
                forumItem.isSubscribed = !forumItem.isSubscribed;
                adapter.notifyDataSetChanged();
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message),
                            Toast.LENGTH_LONG).show();
                }
            }

        }

    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Scrolling up hides the floating button with animation and scrolling down shows it. Both
        // happen only in Browse mode, where fabVisible is true, and only when the button's state
        // actually changes.
        if (scrollState == ScrollState.UP) {
            if (fabVisible && !fab.isHidden())
                fab.hide(true);
        } else if (scrollState == ScrollState.DOWN) {
            if (fabVisible && fab.isHidden())
                fab.show(true);
        }

        // Inside MainActivity, the same gesture hides or shows the activity's toolbar. The
        // application's scroll handler is told only when the toolbar's visibility actually
        // changes.
        if (mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isToolbarVisible()) {
                    mainActivity.hideToolbar(null);
                    appContext.scrollHandler.onScrollUp();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isToolbarVisible()) {
                    mainActivity.showToolbar(null);
                    appContext.scrollHandler.onScrollDown();
                }
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    /**
     * Sets the progress bar to GONE when the fade-out ends. Without this, the bar would return to
     * full opacity after the animation, because a view animation does not change the view's own
     * state.
     */
    public class FadeOutAnimationListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public FadeOutAnimationListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation arg0) {
            this.progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {

        }

        @Override
        public void onAnimationStart(Animation arg0) {

        }
    }
}
