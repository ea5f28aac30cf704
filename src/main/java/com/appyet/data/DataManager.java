/*
 * Holds the one forum module, with its id and name read from resources in the constructor.
 * getModule returns it only for a matching id, and null for any other.
 */
package com.appyet.data;

import android.content.Context;

import ir.budget.golestanmporg.R;

/** The app's modules: the forum module of the settings resource. */
public class DataManager
{
    public Module forumModule = new Module();

    public DataManager(Context context)
    {
        forumModule.moduleId = context.getResources().getInteger(R.integer.setting_forum_module_id);
        forumModule.name = context.getString(R.string.setting_forum_module_name);
    }

    public Module getModule(long moduleId)
    {
        return forumModule.moduleId == moduleId ? forumModule : null;
    }
}
