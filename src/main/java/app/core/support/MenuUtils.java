/*
 * Tints a menu item's icon with a colour resource; an item without an icon is left unchanged.
 */
package app.core.support;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Tints menu icons.
 */
public class MenuUtils {

    public static void tint(Context context, MenuItem item, @ColorRes int colorRes) {
        Drawable icon = item.getIcon();
        if (icon == null) {
            return;
        }
        // mutate gives the wrapped drawable its own state, so the tint does not reach other users
        // of the same icon resource.
        icon = DrawableCompat.wrap(icon).mutate();
        DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorRes));
        item.setIcon(icon);
    }
}
