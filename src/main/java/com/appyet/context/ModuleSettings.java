package com.appyet.context;

import android.content.Context;

import ir.budget.golestanmporg.R;
import model.ModuleInfo;

/** Where a forum module's server is, and its push sender id, from the settings resource. */
public class ModuleSettings
{
    public String apiUrl;
    public String senderId;

    public ModuleSettings(Context context)
    {
        apiUrl = context.getString(R.string.setting_forum_api_url);
        senderId = context.getString(R.string.setting_push_sender_id);
    }

    public String getApiUrl(ModuleInfo moduleInfo)
    {
        return apiUrl;
    }

    public String getSenderId(ModuleInfo moduleInfo)
    {
        return senderId;
    }
}
