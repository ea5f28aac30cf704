/*
 * Hosts the forum browsing screen as a container that puts one ForumBrowseFragment into its own
 * frame through the child fragment manager, passing on the module id it received. onCreateView
 * reads that id before onActivityCreated runs, so the posted runnable always sees it. The runnable
 * adds the child only while this fragment is attached and only when no child tagged
 * "ForumBrowseFragment" exists yet, so a child the child fragment manager has restored is kept.
 * onResume registers a FragmentHandler for this fragment on the hosting MainActivity.
 */
package app.forum;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;

import common.ErrorReporter;
import handler.FragmentHandler;
import ir.budget.golestanmporg.R;

public class ForumBrowseRootFragment extends Fragment
{
    /**
     * Set in onCreate from the activity's application context.
     */
    public ApplicationContext appContext;
    /**
     * Read from the "ModuleId" argument in onCreateView; getLong yields 0 when the key is absent.
     */
    public long               moduleId;
 
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        try
        {
            // A zero delay still queues the work on the current thread's looper, so it runs after
            // this callback returns rather than inside it.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // The fragment can be detached before the queued runnable runs, and the child
                    // fragment manager is not usable then.
                    if (!ForumBrowseRootFragment.this.isAdded())
                    {
                        return;
                    }

                    // The tag lookup keeps a second browse fragment from being stacked on one that
                    // already exists.
                    if (getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null)
                    {
                        Fragment fragment = new ForumBrowseFragment();
                        
                        Bundle args = new Bundle();
                        args.putLong("ModuleId", moduleId);
                        fragment.setArguments(args);
                        fragment.setRetainInstance(true);

                        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        fragmentTransaction.commit();
                    }
                }
            }, 0);           
        }
        catch (Exception exc)
        {
            ErrorReporter.reportException(exc);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        appContext = ((ApplicationContext) getActivity().getApplicationContext());
    }    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle b = getArguments();
        // Arguments must be set before the view is created; a null bundle throws here.
        moduleId = b.getLong("ModuleId");
        
        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        try
        {
            setMenuVisibility(true);

            final MainActivity mainActivity = (MainActivity) getActivity();
            // The cast throws when the host is not a MainActivity; the catch reports that instead
            // of crashing.
            mainActivity.setFragmentHandler(new FragmentHandler(mainActivity, this));
        }
        catch (Exception exc)
        {
            ErrorReporter.reportException(exc);
        }
    }

}
