package com.appyet.context;

import android.util.Log;

/** Stand-in for the analytics service: it only logs the tracked screen. */
public class Analytics
{
    public void trackScreen(AppEnums.ScreenName screenName)
    {
        Log.i("Analytics", "screen " + screenName);
    }
}
