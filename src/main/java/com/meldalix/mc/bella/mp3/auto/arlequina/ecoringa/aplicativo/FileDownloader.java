/*
 * Runs as an IntentService: each download request is handled in turn on one worker thread, while
 * onStartCommand runs on the main thread as each intent arrives. Cancels are written to a
 * concurrent map from the main thread and read by the worker, so a running copy loop can see them
 * between reads. Each file is written to a sibling ".part" file and renamed onto the target only
 * after the body is fully read. Every answer is a local broadcast that carries the request's cache
 * file name and source URI, so the receiver can tell which item it concerns.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request after another, and reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR to AudioCacheService. A response of one of the
 * UNACCEPTABLE_MIME_TYPES is an error. A CANCEL for a URI stops its downloads requested before
 * the cancel's TIMESTAMP, queued or running.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.FileDownloader.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_TIMESTAMP = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TIMESTAMP";
    /**
     * Holds a string list; it is compared with the lower-cased MIME type of the response, so
     * entries must be lower-case to match.
     */
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.UNACCEPTABLE_MIME_TYPES";

    /** Progress is reported at most this often, in milliseconds. */
    private static final long PROGRESS_INTERVAL = 250;

    /** Source URI to the time of its latest cancel. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A cancel is noted at once, since the download it stops may be running. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels are recorded here rather than in onHandleIntent, because the worker thread may
        // be busy with the very download being cancelled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (from != null) {
                // A cancel without a TIMESTAMP counts from the moment it arrives.
                cancels.put(from, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The cancel intent is still queued, and onHandleIntent then ignores it because its action
        // is set.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String from, long requested) {
        Long cancelled = cancels.get(from);
        // A cancel at the same millisecond as the request still stops it: with a request at 1000
        // and a cancel at 1000 the download stops, while a request at 1001 goes ahead.
        return cancelled != null && cancelled >= requested;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Download requests carry no action; any intent with an action, such as a cancel, is
        // skipped here.
        if (intent == null || intent.getAction() != null) return;
        String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        if (from == null || from.length() == 0 || to == null || to.length() == 0) return;
        // A request without a TIMESTAMP counts as 0, so any recorded cancel for its URI with a
        // time of 0 or more stops it.
        long requested = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        Intent answer = answer(intent, BROADCAST_DOWNLOADING);
        answer.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
        send(answer);
        File target = new File(to);
        File part = new File(to + ".part");
        try {
            // Checked before connecting, so a download cancelled while still queued never opens a
            // connection.
            if (isCancelled(from, requested)) throw new InterruptedException();
            // When the target already exists and overwrite is not asked for, nothing is fetched,
            // but DOWNLOADED is still reported.
            if (intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) || !target.exists()) {
                download(intent, from, to, requested, part);
                // The rename is only tried when no target exists or the old target was deleted;
                // either failure becomes an IOException.
                if (target.exists() && !target.delete() || !part.renameTo(target)) {
                    throw new IOException("unable to write " + to);
                }
            }
            answer = answer(intent, BROADCAST_DOWNLOADED);
            answer.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
            answer.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                    intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            PendingIntent pi = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
            if (pi != null) answer.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, pi);
        } catch (InterruptedException e) {
            answer = answer(intent, BROADCAST_CANCELLED);
        } catch (IOException e) {
            answer = answer(intent, BROADCAST_ERROR);
            answer.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage());
        } finally {
            // This removes any partial file after a cancel or error; after a successful rename the
            // ".part" file is already gone.
            part.delete();
        }
        send(answer);
    }

    private void download(Intent intent, String from, String to, long requested, File part)
            throws IOException, InterruptedException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
            }
            String type = connection.getContentType();
            // Parameters are dropped before the check, so "Audio/MPEG; charset=x" becomes
            // "audio/mpeg".
            String mime = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (refused != null && refused.contains(mime)) {
                throw new IOException("Unacceptable content type " + type + ": " + from);
            }
            // An unknown length (-1) becomes 0, so the read == total shortcut below never fires
            // and progress is reported on the time rule alone.
            long total = Math.max(0, connection.getContentLengthLong());
            File dir = part.getParentFile();
            if (dir != null) dir.mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                long read = 0;
                long reported = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // The cancel is only seen between reads, so stopping can wait for a read that
                    // blocks for up to the 30-second read timeout.
                    if (isCancelled(from, requested)) throw new InterruptedException();
                    out.write(buffer, 0, n);
                    read += n;
                    long now = System.currentTimeMillis();
                    // Because reported starts at 0, the first chunk is always reported; read ==
                    // total forces a report for the last chunk when the length is known.
                    if (now - reported >= PROGRESS_INTERVAL || read == total) {
                        reported = now;
                        Intent progress = answer(intent, BROADCAST_PROGRESS);
                        progress.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
                        progress.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, read);
                        progress.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
                        send(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Copies the cache file name and source URI from the request, so every broadcast names its
     * item whatever its outcome.
     */
    private static Intent answer(Intent request, String action) {
        Intent answer = new Intent(action);
        answer.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        answer.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        return answer;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
