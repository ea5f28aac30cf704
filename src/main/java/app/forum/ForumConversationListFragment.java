/*
 * Shows a paged list of forum conversations for one module and lets the user open, refresh or
 * start one. ConversationLoadTask fetches page currentPage + 1 of pageSize items off the UI
 * thread; its onPostExecute creates the ConversationAdapter on the first success and appends on
 * later ones, while currentPage, hasMore and the footer view track paging. onActivityCreated wires
 * the list (a spacer header, a loading footer, item clicks and a scroll listener that asks for the
 * next page at the bottom) and starts the first load only when no task exists yet. The refresh
 * menu item and a result with request code 8 and result code 1 both reset paging and reload from
 * page 0. A click stores the conversation in appContext.sharedState and hands its id to the host
 * activity's listener.
 */
package app.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.LayoutParams;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import ir.budget.golestanmporg.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import common.ColorParser;
import common.DateUtils;
import common.DimenUtils;
import common.ErrorReporter;
import model.ForumConversation;
import model.ForumConversationPage;
import model.ModuleInfo;
import service.ForumService;
import common.BaseTask;
import common.MenuUtils;

public class ForumConversationListFragment extends Fragment
{
    /**
     * Null means no load has been started yet; onActivityCreated uses this to choose between a
     * first load and reusing the adapter already held.
     */
    public ConversationLoadTask                       loadTask;
    public ApplicationContext                         appContext;
    public TextView                                   emptyView;
    public ListView                                   listView;
    public ConversationAdapter                        adapter;
    /**
     * Read from the "ARG_MODULE_ID" argument in onActivityCreated and sent with every request and
     * launched activity.
     */
    public long                                       moduleId;
    /**
     * Its isSignedIn decides whether the new-conversation item opens sign-in or the compose
     * screen.
     */
    public ModuleInfo                                 userSession;
    /**
     * The host activity, cast in onAttach.
     */
    public OnConversationSelectedListener             listener;
    /**
     * Cleared when a page comes back shorter than pageSize; set again by a refresh.
     */
    public boolean                                    hasMore      = true;
    public boolean                                    loading      = false;
    public int                                        pageSize     = 20;
    /**
     * Zero-based index of the last page loaded successfully, -1 before any. With pages 0 and 1
     * loaded it is 1, so the next request asks for page 2.
     */
    public int                                        currentPage  = -1;
    /**
     * Loading row under the list, removed once hasMore is false and added back on refresh.
     */
    public View                                       footerView;

    public class ConversationLoadTask extends BaseTask<Void, Void, ForumService.ListResult<ForumConversationPage>>
    {

        @Override
        public void onPreExecute()
        {
            // Hides the empty message while a request is in flight so it does not show beside the
            // progress bar.
            emptyView.setVisibility(View.GONE);
            showLoadingIndicator();
        }

        @Override
        public ForumService.ListResult<ForumConversationPage> doInBackground(Void... params)
        {
            try
            {
                // Any exception is reported and null returned, which sends onPostExecute into its
                // failure branch.
                return appContext.forumService.getConversations(ForumConversationListFragment.this.moduleId, currentPage + 1, pageSize);
            }
            catch (Exception ex)
            {
                ErrorReporter.reportException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(ForumService.ListResult<ForumConversationPage> result)
        {
            // The request can finish after the fragment is detached; views and getString must not
            // be touched then.
            if (!ForumConversationListFragment.this.isAdded())
                return;

            if (result != null && result.success && result.data != null && result.data.conversations != null && result.data.conversations.size() >= 0)
            {
                // Advanced only on success, so a failed page is asked for again on the next
                // attempt.
                currentPage++;

                // First load so create adapter
                if (adapter == null)
                {
                    // The list passed in is the first page; getView inflates the dark or light
                    // card layout given as the last argument.
                    if (appContext.themeManager.isDarkTheme())
                    {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations,
                                R.layout.forum_conversation_box_card_dark);
                    }
                    else
                    {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations,
                                R.layout.forum_conversation_box_card_light);
                    }
                    listView.setAdapter(adapter);
                }
                else
                {
                    // Append datasource (for lazy loading)
                    adapter.addAll(result.data.conversations);
                    // Attaches the adapter to the current ListView when that view has none.
                    if (listView.getAdapter() == null)
                    {
                        listView.setAdapter(adapter);
                    }
                }

                // A short page marks the end. With pageSize 20, a page of 7 clears hasMore; a page
                // of exactly 20 keeps it, and the next request may return 0 items, which then
                // clears it.
                if (result.data.conversations.size() < pageSize)
                {
                    hasMore = false;
                }
                if (!hasMore)
                {
                    listView.removeFooterView(footerView);
                }

                // Show/Hide textview
                if (adapter == null || adapter.getCount() == 0)
                {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                else
                {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
                
                // After the first page, selection moves to the first row below the spacer header.
                if (currentPage == 0)
                {
                    listView.setSelectionAfterHeaderView();
                }

                // The loading flag is cleared here, on success only.
                loading = false;
                hideLoadingIndicator();
            }
            else
            {
                // Failure leaves currentPage and hasMore unchanged. An empty list is hidden, and the
                // server message is shown, or a standard one when that message is null or empty.
                if (adapter == null || adapter.getCount() == 0)
                {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }

                String msg;
                if (result != null && result.message != null && result.message.length() > 0)
                {
                    msg = result.message;
                }
                else
                {
                    msg = getString(R.string.standard_error_message);
                }
                // getActivity is non-null here because of the isAdded check at the top.
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            }

            // Runs on both paths, so the progress bar fades out after success or failure.
            hideLoadingIndicator();
        }

        @Override
        public void onProgressUpdate(Void... values)
        {

        }
    }

    /**
     * Binds ForumConversation items to recycled rows through ConversationViewHolder; itemLayoutRes
     * selects the dark or light card.
     */
    public class ConversationAdapter extends ArrayAdapter<ForumConversation>
    {
        public List<ForumConversation> conversations;
        public ApplicationContext      appContext;
        public LayoutInflater          layoutInflater;
        public int                     itemLayoutRes;

        public ConversationAdapter(Context context, int textViewResourceId, List<ForumConversation> conversations, int itemLayoutRes)
        {
            super(context, textViewResourceId, conversations);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.conversations = conversations;
            this.itemLayoutRes = itemLayoutRes;
            // The inflater comes from the application context, not from an activity.
            layoutInflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            try
            {
                ConversationViewHolder viewHolder;
                // A fresh row is inflated and its holder stored as the tag; a recycled row reuses
                // that holder and skips the findViewById calls.
                if (convertView == null)
                {
                    convertView = layoutInflater.inflate(itemLayoutRes, null, false);
                    viewHolder = new ConversationViewHolder();
                    viewHolder.author = (TextView) convertView.findViewById(R.id.conversationauthor);
                    viewHolder.time = (TextView) convertView.findViewById(R.id.conversationtime);
                    viewHolder.title = (TextView) convertView.findViewById(R.id.conversationtitle);
                    viewHolder.shortContent = (TextView) convertView.findViewById(R.id.shortcontent);
                    viewHolder.userIcon = (SimpleDraweeView) convertView.findViewById(R.id.usericon);
                    convertView.setTag(viewHolder);
                }
                else
                {
                    viewHolder = (ConversationViewHolder) convertView.getTag();
                }

                // The position here excludes the list's header, because the ListView passes only
                // adapter positions to getView.
                ForumConversation conversation = conversations.get(position);

                String authorIcon = null;
                String authorName = null;

                // Participants are keyed by author name; the author's entry is a map holding
                // "icon_url" as a String and "username" as bytes, decoded with the platform
                // default charset.
                HashMap authorMap = null;
                if (conversation.participants != null)
                {
                    if (conversation.participants.containsKey(conversation.author))
                    {
                        authorMap = (HashMap) conversation.participants.get(conversation.author);
                        if (authorMap.containsKey("icon_url"))
                        {
                            authorIcon = (String) authorMap.get("icon_url");
                        }
                        if (authorMap.containsKey("username"))
                        {
                            authorName = new String((byte[]) authorMap.get("username"));
                        }
                    }
                }
                // A missing or empty icon URL falls back to the theme's default avatar; otherwise
                // Fresco loads the URL, reusing the old controller.
                if (authorIcon != null && authorIcon.length() > 0)
                {
                    Uri uri = Uri.parse(authorIcon);
                    DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true)
                            .setOldController(viewHolder.userIcon.getController()).build();
                    viewHolder.userIcon.setController(controller);
                }
                else
                {
                    if (appContext.themeManager.isDarkTheme())
                    {
                        viewHolder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                    }
                    else
                    {
                        viewHolder.userIcon.setImageResource(R.drawable.default_avatar_light);
                    }
                }

                // Without a username entry the raw author value is shown.
                if (authorName == null)
                {
                    authorName = conversation.author;
                }
                viewHolder.author.setText(authorName);

                Date postDate = conversation.timestamp;
                if (postDate != null)
                {
                    viewHolder.time.setVisibility(View.VISIBLE);
                    // A post from today shows only its time and an older one only its date, both
                    // in the device's default time zone.
                    if (DateUtils.isSameDay(postDate, new Date()))
                    {
                        viewHolder.time.setText(DateUtils.formatTime(appContext, postDate, TimeZone.getDefault()));
                    }
                    else
                    {
                        viewHolder.time.setText(DateUtils.formatDate(appContext, postDate, TimeZone.getDefault()));
                    }
                }
                else
                {
                    // With no timestamp the field stays visible but is cleared, so a recycled row
                    // does not keep an earlier row's time.
                    viewHolder.time.setVisibility(View.VISIBLE);
                    viewHolder.time.setText("");
                }
                // Colours are set on every bind, so a recycled row always carries the current
                // theme's colours.
                if (appContext.themeManager.isDarkTheme())
                {
                    viewHolder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    viewHolder.time.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    viewHolder.author.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    viewHolder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                }
                else
                {
                    viewHolder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    viewHolder.time.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    viewHolder.author.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    viewHolder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                }

                // An empty or missing title hides the title view instead of leaving a blank line.
                if (conversation.title != null && conversation.title.length() > 0)
                {
                    viewHolder.title.setVisibility(View.VISIBLE);
                    viewHolder.title.setText(conversation.title);
                }
                else
                {
                    viewHolder.title.setVisibility(View.GONE);
                }

            }

            catch (Exception ex)
            {
                ErrorReporter.reportException(ex);
            }

            return convertView;
        }
    }

    public class ConversationViewHolder
    {
        public TextView           title;
        public TextView           author;
        public SimpleDraweeView   userIcon;
        public TextView           shortContent;
        public TextView           time;
    }

    /**
     * Hides the progress bar when its fade-out ends, so it stays gone after the animation instead
     * of snapping back.
     */
    public class ProgressFadeListener implements AnimationListener
    {
        public ProgressBar progressBar;

        public ProgressFadeListener(ProgressBar progressBar)
        {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {
        }

        @Override
        public void onAnimationStart(Animation animation)
        {
        }
    }

    /**
     * Implemented by the host activity, which onAttach enforces.
     */
    public interface OnConversationSelectedListener
    {
        public void onConversationSelected(Long moduleId, String conversationId);
    }

    /**
     * ListView positions count the spacer header as 0, so tapping the first conversation gives
     * position 1 and adapter item 0. The conversation is stored in shared state before the
     * listener runs.
     */
    public final void openConversation(int position)
    {
        ForumConversation conversation = adapter.getItem(position - 1);

        appContext.sharedState.currentConversation = conversation;

        listener.onConversationSelected(moduleId, conversation.conversationId);
    }

    /**
     * Resolves the theme's actionBarSize as pixels, -1 when it cannot be resolved; the TypedArray
     * is recycled after the read.
     */
    public int getActionBarHeight()
    {
        TypedValue tv = new TypedValue();
        int[] attrs = { androidx.appcompat.R.attr.actionBarSize };
        TypedArray values = getActivity().obtainStyledAttributes(tv.data, attrs);
        int actionBarHeight = values.getDimensionPixelSize(0, -1);
        values.recycle();
        return actionBarHeight;
    }

    /**
     * Does nothing when the view is gone; otherwise it fades the bar and ProgressFadeListener
     * hides it at the end.
     */
    public final void hideLoadingIndicator()
    {
        try
        {
            if (this.getView() != null)
            {
                ProgressBar progressBar = (ProgressBar) this.getView().findViewById(R.id.progress);
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOutAnimation.setAnimationListener(new ProgressFadeListener(progressBar));
                progressBar.startAnimation(fadeOutAnimation);
            }
        }
        catch (Exception ex)
        {
            ErrorReporter.reportException(ex);
        }
    }

    /**
     * Shows the bar at once, with no fade; a null view throws here and is reported.
     */
    public final void showLoadingIndicator()
    {
        try
        {
            ProgressBar progressBar = (ProgressBar) this.getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        }
        catch (Exception ex)
        {
            ErrorReporter.reportException(ex);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The view built in onCreateView, used for every lookup below.
        View view = this.getView();

        try
        {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            moduleId = getArguments().getLong("ARG_MODULE_ID");
            userSession = appContext.forumService.getModuleInfo(moduleId);

            emptyView = (TextView) view.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (appContext.themeManager.isDarkTheme())
            {
                emptyView.setTextColor(this.getResources().getColor(R.color.main_text_dark));
            }
            else
            {
                emptyView.setTextColor(this.getResources().getColor(R.color.main_text_light));
            }

            listView = (ListView) view.findViewById(R.id.list);

            listView.setVisibility(View.GONE);
            // A clickable empty header, the action bar height plus 2 dp tall, sits above the first
            // row.
            View headerView = new View(getActivity());
            headerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, getActionBarHeight()
                    + DimenUtils.dpToPx(appContext, 2.0f)));
            headerView.setMinimumHeight(getActionBarHeight());
            headerView.setClickable(true);
            listView.addHeaderView(headerView);
            listView.setOnItemClickListener(new OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    openConversation(position);
                }
            });

            // Asks for the next page once the last row, the footer included, is on screen. With
            // header, 20 rows and footer the total is 22, so firstVisibleItem 15 plus
            // visibleItemCount 7 triggers a load.
            listView.setOnScrollListener(new OnScrollListener()
            {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                {
                    // Detect if it is in the end?
                    if (hasMore && visibleItemCount > 0)
                    {
                        if (totalItemCount > 0
                                && (firstVisibleItem + visibleItemCount == totalItemCount && loading == false))
                        {
                            // A new task starts only when the previous one exists and has
                            // finished, so at most one load runs at a time.
                            if (loadTask != null && loadTask.getStatus() == BaseTask.Status.FINISHED)
                            {
                                loadTask = new ConversationLoadTask();
                                loadTask.execute();
                            }
                        }
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState)
                {
                }
            });

            // The footer is added as not selectable, so clicks on it do not reach
            // openConversation.
            if (hasMore)
            {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                footerView = inflater.inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // A task that already exists means this instance has loaded or is loading. When it has
            // finished, the held adapter is put on the new ListView and the list or the empty
            // message is shown by its count; a running task updates the views itself in
            // onPostExecute.
            if (loadTask != null)
            {
                if (loadTask.getStatus() == BaseTask.Status.FINISHED)
                {
                    if (adapter != null)
                    {
                        if (adapter.getCount() > 0)
                        {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }
                        else
                        {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // A finished task with no adapter means the first load failed, so only the
                        // empty message shows.
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
            else
            {
                // First creation: start loading page 0.
                loadTask = new ConversationLoadTask();
                loadTask.execute();
            }
        }
        catch (Exception exc)
        {
            ErrorReporter.reportException(exc);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 8 is the request code used below when opening ForumNewConversationActivity; result
        // code 1 from it triggers a reload from the first page.
        if (requestCode == 8 && resultCode == 1)
        {
            if (adapter != null)
            {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            currentPage = -1;
            hasMore = true;
            // The footer is added back only when an earlier last page removed it, so it never
            // appears twice.
            if (listView.getFooterViewsCount() == 0)
            {
                listView.addFooterView(footerView, null, false);
            }
            loadTask = new ConversationLoadTask();
            loadTask.execute();
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // The host must implement OnConversationSelectedListener; otherwise a
            // ClassCastException with a message is thrown.
            listener = (OnConversationSelectedListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this call the options menu callbacks below would not run for this fragment.
        setHasOptionsMenu(true);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

        try
        {
            MenuItem mnuRefresh = menu.findItem(R.id.menu_refresh);
            MenuItem mnuNewConversation = menu.findItem(R.id.menu_new_conversation);

            // With a white action bar background both icons are tinted white; with any other
            // colour they are tinted grey600.
            if (ColorParser.parse(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE)
            {
                mnuRefresh.setIcon(R.drawable.refresh);
                MenuUtils.tintIcon(appContext, mnuRefresh, R.color.white);

                mnuNewConversation.setIcon(R.drawable.pencil_outline);
                MenuUtils.tintIcon(appContext, mnuNewConversation, R.color.white);
            }
            else
            {
                mnuRefresh.setIcon(R.drawable.refresh);
                MenuUtils.tintIcon(appContext, mnuRefresh, R.color.grey600);

                mnuNewConversation.setIcon(R.drawable.pencil_outline);
                MenuUtils.tintIcon(appContext, mnuNewConversation, R.color.grey600);
            }
        }
        catch (Exception exc)
        {
            ErrorReporter.reportException(exc);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_refresh:
            {
                // Refresh is ignored while a load is running; otherwise it empties the list,
                // resets paging to -1, restores the footer and loads page 0.
                if (loadTask == null || loadTask.getStatus() == BaseTask.Status.FINISHED)
                {
                    if (adapter != null)
                    {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    currentPage = -1;
                    hasMore = true;
                    if (listView.getFooterViewsCount() == 0)
                    {
                        listView.addFooterView(footerView, null, false);
                    }
                    loadTask = new ConversationLoadTask();
                    loadTask.execute();
                }
                break;
            }
            case R.id.menu_new_conversation:
            {
                // A user who is not signed in is sent to sign-in; a signed-in user opens the
                // compose screen for a result with request code 8.
                if (userSession.isSignedIn() == false)
                {
                    Intent intent = new Intent(appContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    appContext.startActivity(intent);
                }
                else
                {
                    Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    getActivity().startActivityForResult(intent, 8);
                }
                break;
            }
            default:
                break;

        }

        // Returns the superclass result whichever item was chosen.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {

        MenuItem mnuRefresh = menu.findItem(R.id.menu_refresh);
        // Refresh stays enabled every time the menu is prepared; onOptionsItemSelected ignores it
        // while a load runs.
        mnuRefresh.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        setMenuVisibility(true);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

}
