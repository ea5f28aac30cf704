/*
 * Reads the theme settings from resources once, in the constructor, and hands them out. They are a
 * dark-theme flag and a Theme whose colours are strings that ColorParser turns into colour ints.
 */
package com.appyet.context;

import android.content.Context;

import ir.budget.golestanmporg.R;

/** The app's theme, from the settings resource. */
public class ThemeManager
{
    public static class Theme
    {
        /**
         * A colour string such as "#FFCA28", parsed by ColorParser for the action bar background.
         */
        public String ActionBarBgColor;
        public String FloatActionButtonBgColor;
    }

    public boolean darkTheme;
    public Theme   theme = new Theme();

    public ThemeManager(Context context)
    {
        darkTheme = context.getResources().getBoolean(R.bool.setting_dark_theme);
        theme.ActionBarBgColor = context.getString(R.string.setting_action_bar_bg_color);
        theme.FloatActionButtonBgColor = context.getString(R.string.setting_float_action_button_bg_color);
    }

    public boolean isDarkTheme()
    {
        return darkTheme;
    }

    public Theme getTheme()
    {
        return theme;
    }
}
