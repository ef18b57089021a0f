/* Stand-in for BackgroundLibrary (com.noober.background), which no registry serves here. The real
 * one hooks layout inflation to turn its bl_* attributes into drawables; no layout of this app
 * uses them, so there is nothing to hook. */
package com.noober.background;

import android.content.Context;

public class BackgroundLibrary {
    public static void inject(Context context) {
    }
}
