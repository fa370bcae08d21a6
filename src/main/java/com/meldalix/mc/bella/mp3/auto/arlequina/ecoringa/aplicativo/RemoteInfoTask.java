package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the tags of a remote file: execute(url). Only the head of the file, its ID3v2 tag, is
 * downloaded. The callback gets the tags on the main thread, or null when the file has no tag or
 * cannot be read.
 */
public class RemoteInfoTask extends ItemTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    public RemoteInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        URLConnection connection = null;
        try {
            connection = open(new URL(urls[0]));
            InputStream in = connection.getInputStream();
            try {
                return TrackInfo.read(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
