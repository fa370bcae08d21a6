/*
 * For each intent naming a cache file, the service looks up the map that AudioCacheService holds
 * under that name. It writes that map with AudioCacheMap.write into the file of the same name
 * under getFileStreamPath. onStartCommand puts the service in the foreground before the intent is
 * queued for onHandleIntent. AudioCacheUpdater shares both writeFile and startForeground, passing
 * its own notification id.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the shared map of a cache file into the app's files folder, in the foreground while
 * it runs, and answers AudioCacheService with SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST_SAVED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCacheSaver.broadcast.ERROR";

    /** The channel AudioCacheService creates. */
    static final String NOTIFICATION_CHANNEL = "audio_cache";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Writes a temporary file first, so a failed write leaves the last saved file whole. */
    static void writeFile(Context context, String filename, AudioCacheMap map) throws IOException {
        File file = context.getFileStreamPath(filename);
        // The .tmp sibling is overwritten on each save. The rename comes only after out is closed,
        // so the buffered bytes have reached the temporary file first.
        File tmp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
        try {
            map.write(out);
        } finally {
            out.close();
        }
        // renameTo reports failure by returning false, not by throwing. The leftover temporary
        // file is removed, and the failure becomes an IOException, so onHandleIntent answers with
        // ERROR.
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("unable to write " + file);
        }
    }

    /** Called at each start, since the service was started as a foreground service. */
    static void startForeground(android.app.Service service, int id) {
        // The notification is ongoing, shows no timestamp and is titled with status_saving_cache.
        // The id parameter gives the saver and the updater separate notifications.
        Notification notif = new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL)
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        service.startForeground(id, notif);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        if (filename == null || filename.length() == 0) return;
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default, so a name with no shared map is still answered, and the file on
        // disk is left as it was.
        String result = BROADCAST_ERROR;
        if (map != null) {
            try {
                writeFile(this, filename, map);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                result = BROADCAST_ERROR;
            }
        }
        Intent answer = new Intent(result);
        answer.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // Unlike the loader's answer, this one carries only the file name.
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
