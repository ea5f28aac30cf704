/*
 * Tints a menu item's icon with a colour resource.
 */
package common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class MenuUtils
{
    /** Tints the item's icon with the colour resource. */
    public static void tintIcon(Context context, MenuItem item, int colorRes)
    {
        // mutate gives this icon its own state, so the tint does not spread to other users of the
        // drawable, and wrap lets DrawableCompat tint it on older platforms.
        Drawable icon = DrawableCompat.wrap(item.getIcon().mutate());
        DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorRes));
        item.setIcon(icon);
    }
}
