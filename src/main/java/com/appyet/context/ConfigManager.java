package com.appyet.context;

import android.content.Context;

import ir.budget.golestanmporg.R;

public class ConfigManager
{
    public int searchMode;

    public ConfigManager(Context context)
    {
        searchMode = context.getResources().getInteger(R.integer.setting_search_mode);
    }

    /** 1: search in the menu; 2: also the search field under the action bar. */
    public int getSearchMode()
    {
        return searchMode;
    }
}
