package common;

import android.graphics.Color;

public class ColorParser
{
    /** A colour setting such as "#FFCA28" as a colour int. */
    public static int parse(String color)
    {
        return Color.parseColor(color);
    }
}
