/*
 * Shows one ForumTopicFragment in Search mode filling the activity's content, titled with the
 * search query. All intent extras go on to the fragment as arguments, so the module id and the
 * query pass through. A picked topic opens on the site through MainActivity.viewTopic.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.AppEnums.ForumDisplayMode;

import app.forum.ForumTopicFragment;

/** The topics matching "ARG_SEARCH_QUERY" in the module "ARG_MODULE_ID". */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnForumSelectedListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("ARG_SEARCH_QUERY"));

        // After recreation the fragment manager restores the fragment, so it is added only the
        // first time.
        if (savedInstanceState == null)
        {
            // Copies the extras so that adding the display mode leaves the intent unchanged.
            Bundle args = new Bundle(getIntent().getExtras());
            args.putSerializable("ARG_DISPLAY_MODE", ForumDisplayMode.Search);
            Fragment fragment = new ForumTopicFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId)
    {
        MainActivity.viewTopic(this, moduleId);
    }
}
