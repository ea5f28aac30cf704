package app.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;

import handler.FragmentHandler;
import ir.budget.golestanmporg.R;

/**
 * Holds a topic list of a mode (its arguments go on to the ForumTopicFragment) and what
 * navigateToForum opens from it: topics in forum_topic_root_frame, forums in forum_browse_root_frame.
 */
public class ForumTopicRootFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.forum_topic_root, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState == null)
        {
            Fragment fragment = new ForumTopicFragment();
            fragment.setArguments(getArguments());
            getChildFragmentManager().beginTransaction().replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment").commit();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setFragmentHandler(new FragmentHandler(mainActivity, this));
    }
}
