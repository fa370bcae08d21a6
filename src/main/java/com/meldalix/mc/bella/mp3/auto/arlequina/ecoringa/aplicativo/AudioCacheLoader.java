/*
 * Each intent is handled on the IntentService's single worker thread, one at a time in arrival
 * order. readFile opens the named file under getFileStreamPath, parses it with AudioCacheMap.read
 * and closes the stream even when parsing throws. AudioCacheUpdater reuses readFile for a file
 * that has no shared map yet. The parsed map goes to putCacheMap before the reply is sent as a
 * local broadcast.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files folder into the shared map under its name, then
 * answers AudioCacheService with LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_LOADED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Throws FileNotFoundException when there is no such file. */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        // A missing path and a directory both count as not found, so onHandleIntent can tell them
        // apart from a read or parse error.
        if (!file.isFile()) throw new FileNotFoundException(file.getPath());
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            return AudioCacheMap.read(in);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // With no file name there is nothing to read, and no broadcast is sent at all.
        if (filename == null || filename.length() == 0) return;
        String result;
        try {
            AudioCacheService.putCacheMap(filename, readFile(this, filename));
            result = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            result = BROADCAST_ERROR;
        }
        Intent answer = new Intent(result);
        answer.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // The request's flag is passed through unchanged, and is false when the request lacked it,
        // so the receiver can decide what to do with the loaded map.
        answer.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
