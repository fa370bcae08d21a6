/*
 * Launches the app through AppHost and checks that the launcher's screens ListView shows the
 * Audio297296 screen title at position 0 and that the launcher's texts include app_name.
 */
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
        assertEquals(launcher.getString(R.string.Audio297296_activity_title), list.getItemAtPosition(0));
        assertTrue(AppHost.texts(launcher).contains(launcher.getString(R.string.app_name)));
    }
}
