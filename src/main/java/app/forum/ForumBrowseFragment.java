/*
 * Lists the child forums of one forum in a module's tree and opens the one tapped. onCreateView
 * reads the module id and the parent forum id, wires the row click and starts LoadForumsTask. The
 * task loads the module's config and forum info in the background only when they are missing. Back
 * on the main thread, it filters moduleInfo.forums by parentId into both the forums field and the
 * adapter's names. openForum then pushes either another browse list or a topic list onto the
 * parent fragment's child back stack.
 */
package app.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.AppEnums.ForumDisplayMode;
import com.appyet.context.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

import common.BaseTask;
import common.ErrorReporter;
import ir.budget.golestanmporg.R;
import model.ForumData;
import model.ModuleInfo;

/**
 * The forums under one forum ("ForumId"; the top level without it). A forum with sub-forums (or
 * subOnly) opens another ForumBrowseFragment, a leaf forum its topics, in the parent's browse frame.
 */
public class ForumBrowseFragment extends Fragment
{
    public ApplicationContext appContext;
    public ModuleInfo         moduleInfo;
    public long               moduleId;
    public String             forumId;
    /**
     * Filled in the same order as the adapter's names, so a clicked row position is a direct index
     * into this list.
     */
    public List<ForumData>    forums = new ArrayList<ForumData>();
    public ListView           listView;
    public TextView           emptyView;
    public LoadForumsTask     loadTask;

    public class LoadForumsTask extends BaseTask<Void, Void, Boolean>
    {
        @Override
        public Boolean doInBackground(Void... params)
        {
            try
            {
                // The tree is loaded once per module; the forums below keep it.
                if (moduleInfo.config == null)
                {
                    appContext.forumService.loadConfig(moduleId);
                }
                if (moduleInfo.forumInfo == null)
                {
                    appContext.forumService.loadForumInfo(moduleId);
                }
                return true;
            }
            catch (Exception ex)
            {
                // Any failure in either load is logged and turns into false, which onPostExecute
                // shows as a toast.
                ErrorReporter.reportException(ex);
            }
            return false;
        }

        @Override
        public void onPostExecute(Boolean result)
        {
            // The task can finish after the fragment has been detached, when getActivity and
            // getString are no longer usable, so the result is dropped.
            if (!isAdded())
                return;

            if (!result)
            {
                Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }
            else
            {
                List<String> names = new ArrayList<String>();
                for (ForumData forum : moduleInfo.forums)
                {
                    // Top-level forums have parentId "-1", the default forumId, so the first
                    // screen lists exactly those.
                    if (forum.parentId.equals(forumId))
                    {
                        forums.add(forum);
                        names.add(forum.name);
                    }
                }
                int layout = appContext.themeManager.isDarkTheme() ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light;
                listView.setAdapter(new ArrayAdapter<String>(getActivity(), layout, R.id.title, names));
            }
            // Also runs after a failed load, so the empty text shows together with the error
            // toast.
            emptyView.setVisibility(forums.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.forum_browse, container, false);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        // Without a ForumId argument this is the root screen, and "-1" matches the parentId of
        // top-level forums.
        forumId = getArguments().getString("ForumId", "-1");
        moduleInfo = appContext.forumService.getModuleInfo(moduleId);

        emptyView = (TextView) view.findViewById(R.id.empty);
        if (appContext.themeManager.isDarkTheme())
        {
            view.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
            emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
        }
        else
        {
            view.setBackgroundColor(getResources().getColor(R.color.main_background_light));
            emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
        }
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                openForum(forums.get(position));
            }
        });

        // Cleared before the new load so a recreated view does not append the same forums a second
        // time.
        forums.clear();
        loadTask = new LoadForumsTask();
        loadTask.execute();
        return view;
    }

    public void openForum(ForumData forum)
    {
        boolean hasForum = false;
        // A forum has sub-forums when any forum of the module names it as parent; the loop always
        // scans the whole list.
        for (ForumData child : moduleInfo.forums)
        {
            hasForum |= forum.id.equals(child.parentId);
        }

        Fragment fragment;
        Bundle args = new Bundle();
        if (forum.subOnly || hasForum)
        {
            fragment = new ForumBrowseFragment();
            args.putLong("ModuleId", moduleId);
            args.putString("ForumId", forum.id);
        }
        else
        {
            fragment = new ForumTopicFragment();
            // The topic fragment reads different argument keys from the browse fragment, so the
            // same module and forum ids are stored under its own names.
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putString("ARG_FORUM_ID", forum.id);
            args.putSerializable("ARG_DISPLAY_MODE", ForumDisplayMode.Browse);
        }
        fragment.setArguments(args);

        // Uses the parent fragment's child manager, so this fragment must sit inside a parent that
        // holds forum_browse_root_frame; addToBackStack lets back return to this list.
        FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.forum_browse_root_frame, fragment);
        transaction.addToBackStack(null);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
    }
}
