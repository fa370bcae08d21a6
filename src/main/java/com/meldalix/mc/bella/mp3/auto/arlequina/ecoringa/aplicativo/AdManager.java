package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt here: it loads no ad and leaves the content
 * ad container empty. Like a network that finishes its set-up late, it calls each screen's
 * onDelayedAdLoad once, after the screen was created.
 */
public final class AdManager {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private AdManager() {
    }

    public static void loadContentAd(final Activity activity, final LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
        }
    }

    static void scheduleDelayedLoad(final AndromoActivity activity) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    activity.onDelayedAdLoad();
                }
            }
        });
    }

    public static void resetAds() {
        handler.removeCallbacksAndMessages(null);
    }
}
