/*
 * Robolectric tests of AudioCacheService driven by start-service intents, as the screens drive it,
 * against a com.sun.net.httpserver server on a free loopback port. setUp fills a patterned track,
 * starts the server, registers a local broadcast receiver that records every cache and progress
 * intent into seen, and binds a service on CACHE_FILE; send issues an action intent and await
 * polls seen until a matching broadcast arrives. Downloads, repeats, refused types, deletes and a
 * service restart are each checked through those broadcasts plus the service's own cache queries
 * and the files on disk.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The download cache driven by intent, as the screens drive it, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * The buffer is filled with i * 31 cut to a byte, e.g. i = 9 gives 279 and byte 23, so the
     * content varies and the byte-for-byte check catches truncation or reordering.
     */
    private final byte[] track = new byte[100000];
    /**
     * Every recorded broadcast stays here for the whole test; await scans it from the oldest, so
     * an earlier intent with the same action and uri would match first.
     */
    private final List<Intent> seen = new ArrayList<>();
    private HttpServer server;
    private AppHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        for (int i = 0; i < track.length; i++) track[i] = (byte) (i * 31);
        // Port 0 lets the system pick a free port; url reads the real one back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths starting with /page get an HTML body whatever their ending, so /page.mp3 is
            // served as text/html while /track.mp3 gets the audio bytes.
            boolean html = exchange.getRequestURI().getPath().startsWith("/page");
            byte[] body = html ? "<html></html>".getBytes() : track;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // A positive length sends a fixed Content-Length, giving the download a known total
            // for the progress check to compare against.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { AudioCacheService.ACTION_DOWNLOADED, AudioCacheService.ACTION_ALREADY,
                AudioCacheService.ACTION_DELETED, AudioCacheService.ACTION_ERROR, AudioCacheService.ACTION_SAVED,
                AudioCacheService.ACTION_LOADED, FileDownloader.BROADCAST_PROGRESS }) {
            filter.addAction(action);
        }
        // With the DEFAULT category in the filter, broadcasts carrying it still match; an intent
        // with a category the filter lacks would not be recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host = new AppHost();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
        cache = bind(host);
    }

    @After
    public void tearDown() {
        cache.onDestroy();
        server.stop(0);
    }

    /** What a screen does on binding the service. */
    private static AudioCacheService bind(AppHost host) {
        AudioCacheService service = host.service(AudioCacheService.class);
        service.setCurrentFile(CACHE_FILE);
        host.settle();
        return service;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(String action, String uri) {
        // The action name is the package prefix plus AudioCache.action. and the given word, such
        // as DOWNLOAD or DELETE.
        host.app.startService(new Intent(host.app, AudioCacheService.class)
                .setAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.action." + action)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
    }

    private Intent await(String action, String uri) {
        Intent[] found = new Intent[1];
        // The one-element array carries the match out of the lambda; a null uri accepts any intent
        // of the action, otherwise either EXTRA_FROM_URI or EXTRA_FILE must equal it.
        host.waitFor(() -> {
            for (Intent intent : seen) {
                String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (action.equals(intent.getAction()) && (uri == null || uri.equals(from)
                        || uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE)))) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private String download(String uri) {
        send("DOWNLOAD", uri);
        return await(AudioCacheService.ACTION_DOWNLOADED, uri).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
    }

    @Test
    public void downloadIsCachedSavedAndLoadedOnTheNextStart() throws Exception {
        String uri = url("/track.mp3");
        String path = download(uri);

        // The loop keeps the last progress broadcast, and both its counts must equal the track
        // length, so progress ended at the full 100000 bytes; a missing extra reads as 0 and
        // fails.
        Intent progress = null;
        for (Intent intent : seen) {
            if (FileDownloader.BROADCAST_PROGRESS.equals(intent.getAction())) progress = intent;
        }
        assertEquals(track.length, progress.getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(track.length, progress.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0));
        assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, cache.getCachedPath(uri));
        assertTrue(cache.getCacheItem(uri).downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
        // A null uri waits for any save broadcast, so the restart below begins only after the
        // service reports a save.
        await(AudioCacheService.ACTION_SAVED, null);

        cache.onDestroy();
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        AppHost next = new AppHost();
        cache = bind(next);
        // The new service, bound on the same CACHE_FILE, must come to report the uri as cached,
        // with the same path as before.
        next.waitFor(() -> cache.isCached(uri));
        assertEquals(path, cache.getCachedPath(uri));
    }

    @Test
    public void secondDownloadIsAlreadyInCache() {
        String uri = url("/track.mp3");
        String path = download(uri);
        send("DOWNLOAD", uri);
        assertEquals(path, await(AudioCacheService.ACTION_ALREADY, uri).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(uri).state);
        // nothing was started, so the service is not left in the foreground
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void refusedMimeTypeIsAnError() {
        // /page.mp3 is served as text/html, and the error's message must name that type; the item
        // ends in ERROR with no file at its cached path.
        String uri = url("/page.mp3");
        send("DOWNLOAD", uri);
        Intent error = await(AudioCacheService.ACTION_ERROR, uri);
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getCachedPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheCachedCopy() {
        String uri = url("/track.mp3");
        String path = download(uri);
        send("DELETE", uri);
        assertEquals(path, await(AudioCacheService.ACTION_DELETED, uri).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
    }
}
