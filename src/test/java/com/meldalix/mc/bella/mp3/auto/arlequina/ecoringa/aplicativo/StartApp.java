package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): runs the app under Robolectric from its launcher, opens the screen titled
 * -Dscreen (if given), taps row -Drow (if given), prints the texts shown and writes a PNG of the
 * screen to -Dpng (default target/screen.png). Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        final AppHost host = AppHost.launch();
        Activity activity = host.current();
        final String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            activity = host.open(screen);
            final String row = System.getProperty("row", "");
            if (!row.isEmpty()) {
                final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
                list.measure(1080, 1920);
                list.layout(0, 0, 1080, 1920);
                list.findViewHolderForAdapterPosition(Integer.parseInt(row)).itemView.performClick();
                host.settle();
            }
        }
        System.out.println("== " + activity.getClass().getSimpleName());
        for (final String text : AppHost.texts(activity)) {
            System.out.println(text);
        }
        final String png = System.getProperty("png", "target/screen.png");
        AppHost.png(activity, png);
        System.out.println("== PNG: " + png);
    }
}
