package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.content.Context;

/**
 * The application's name, for the share text the screens build when nothing is playing.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource of the application label, 0 when the label is not a resource. */
    public static int getAppNameId(final Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The text of getAppNameId's resource; without one, the label the package manager gives. */
    public static String getAppName(final Context context, final int nameId) {
        if (nameId != 0 && nameId != -1) {
            return context.getString(nameId);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
