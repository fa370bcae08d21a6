package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

/** Audio297296's row menu: a track as ringtone, notification sound or alarm, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio297296RingtoneTest {
    private static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
    private AppHost host;
    private Audio297296 screen;
    private ContentResolver resolver;

    @Before
    public void openFromLauncher() {
        this.host = AppHost.launch();
        this.screen = this.host.open(this.host.app.getString(R.string.Audio297296_activity_title));
        this.resolver = this.host.app.getContentResolver();
    }

    private static byte[] read(final InputStream in) throws Exception {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    @Test
    public void eachTypeBecomesThatTypesDefaultSound() throws Exception {
        shadowOf(this.host.app).grantPermissions(STORAGE);
        final byte[] track = read(this.host.app.getAssets().open("Audio297296/playlist_779370_245788_297296/first_tone.mp3"));
        final String[] settings = { Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT };
        final String[] columns = { "is_ringtone", "is_notification", "is_alarm" };
        for (int group = 1; group <= 3; group++) {
            this.host.chooseContext(this.screen, 0, group);
            final String sound = Settings.System.getString(this.resolver, settings[group - 1]);
            assertNotNull(settings[group - 1], sound);
            try (Cursor row = this.resolver.query(Uri.parse(sound), columns, null, null, null)) {
                row.moveToFirst();
                for (int i = 0; i < columns.length; i++) {
                    assertEquals(columns[i], i == group - 1 ? 1 : 0, row.getInt(i));
                }
            }
            assertArrayEquals(track, read(this.resolver.openInputStream(Uri.parse(sound))));
        }
    }

    @Test
    public void liveStreamIsRefused() {
        shadowOf(this.host.app).grantPermissions(STORAGE);
        this.host.chooseContext(this.screen, 5, 1);
        assertEquals(this.host.app.getString(R.string.unable_to_set_live_stream, this.host.app.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
        assertNull(Settings.System.getString(this.resolver, Settings.System.RINGTONE));
    }

    @Test
    public void withoutTelephonyOnlyTheRingtoneIsRefused() {
        shadowOf(this.host.app).grantPermissions(STORAGE);
        final MenuItem ringtone = AppHost.contextItem(this.screen, 0, 1);
        shadowOf((TelephonyManager) this.screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(AppHost.contextItem(this.screen, 0, 1));
        this.screen.onContextItemSelected(ringtone);
        this.host.settle();
        assertEquals(this.host.app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(Settings.System.getString(this.resolver, Settings.System.RINGTONE));
        this.host.chooseContext(this.screen, 0, 2);
        this.host.chooseContext(this.screen, 0, 3);
        assertNotNull(Settings.System.getString(this.resolver, Settings.System.NOTIFICATION_SOUND));
        assertNotNull(Settings.System.getString(this.resolver, Settings.System.ALARM_ALERT));
    }

    @Test
    public void storagePermissionDeniedSetsNothing() {
        shadowOf(this.host.app).denyPermissions(STORAGE);
        this.host.chooseContext(this.screen, 0, 2);
        final ShadowActivity.PermissionsRequest request = shadowOf(this.screen).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);
        this.screen.onRequestPermissionsResult(2, STORAGE, new int[] { PackageManager.PERMISSION_DENIED });
        this.host.settle();
        assertNull(Settings.System.getString(this.resolver, Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void declinedWriteSettingsScreenSetsNothing() {
        final AppOpsManager appOps = (AppOpsManager) this.host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), this.host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        this.host.chooseContext(this.screen, 0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        this.host.settle();
        final ShadowActivity.IntentForResult settings = shadowOf(this.screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        shadowOf(this.screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        this.host.settle();
        assertNull(shadowOf(this.screen).getLastRequestedPermission());
        assertNull(Settings.System.getString(this.resolver, Settings.System.ALARM_ALERT));
    }
}
