package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from the activity theme and from the toolbar theme (attr toolbar_theme), so the
 * player controls take the toolbar's text colours.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour a theme attribute holds, 0 when it holds none. */
    public static int resolveColor(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.resourceId != 0) {
            return context.getResources().getColor(value.resourceId, context.getTheme());
        }
        return value.data;
    }

    /** The resource id (a theme, a style) a theme attribute names, 0 when it names none. */
    public static int resolveResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, false)) {
            return 0;
        }
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId;
    }

    public static Context createThemedContext(final Context context, final int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** textColorPrimary of the given (themed) context. */
    public static int getPrimaryTextColor(final Context themed) {
        return textColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** textColorSecondary of the given (themed) context; without one, the fallback at half alpha. */
    public static int getSecondaryTextColor(final Context themed, final int fallback) {
        return textColor(themed, android.R.attr.textColorSecondary, (fallback & 0x00FFFFFF) | 0x80000000);
    }

    private static int textColor(final Context themed, final int attr, final int fallback) {
        final TypedArray array = themed.obtainStyledAttributes(new int[] { attr });
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }
}
