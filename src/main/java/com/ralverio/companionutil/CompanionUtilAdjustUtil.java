/*
 * Reads the default display's current size through the window manager; each method queries it
 * anew, with nothing cached.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

/** Screen size and orientation for the image manager. */
public class CompanionUtilAdjustUtil {
    /**
     * Static helpers only; no instances.
     */
    private CompanionUtilAdjustUtil() {}

    public static Display getDisplay(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    public static boolean isLandscape(Display display) {
        Point size = new Point();
        display.getSize(size);
        // A square screen counts as portrait.
        return size.x > size.y;
    }

    public static int getDisplayWidth(Context context) {
        Point size = new Point();
        getDisplay(context).getSize(size);
        return size.x;
    }

    public static int getDisplayHeight(Context context) {
        Point size = new Point();
        getDisplay(context).getSize(size);
        return size.y;
    }
}
