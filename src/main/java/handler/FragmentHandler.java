package handler;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;

/** Back inside a root fragment: its child back stack is popped before the activity is left. */
public class FragmentHandler
{
    public MainActivity mainActivity;
    public Fragment     fragment;

    public FragmentHandler(MainActivity mainActivity, Fragment fragment)
    {
        this.mainActivity = mainActivity;
        this.fragment = fragment;
    }

    public void onBackPressed()
    {
        if (fragment.isAdded() && fragment.getChildFragmentManager().getBackStackEntryCount() > 0)
        {
            fragment.getChildFragmentManager().popBackStack();
        }
        else
        {
            mainActivity.finish();
        }
    }
}
