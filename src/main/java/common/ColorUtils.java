package common;

import android.graphics.Color;

public class ColorUtils
{
    /** The colour with its brightness lowered by the given fraction (0.2 = 20 % darker). */
    public static int darken(int color, double fraction)
    {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = (float) (hsv[2] * (1 - fraction));
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
