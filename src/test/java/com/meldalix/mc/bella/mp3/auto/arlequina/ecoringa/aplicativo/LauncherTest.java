package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherIntentShowsEveryScreenByTitle() {
        final AppHost host = AppHost.launch();
        final MainActivity launcher = host.current();
        final ListView list = (ListView) launcher.findViewById(R.id.screens);
        assertEquals(MainActivity.SCREENS.length, list.getCount());
        for (int i = 0; i < MainActivity.TITLES.length; i++) {
            assertEquals(launcher.getString(MainActivity.TITLES[i]), list.getItemAtPosition(i));
        }
        assertTrue(AppHost.texts(launcher).contains(launcher.getString(R.string.app_name)));
    }
}
