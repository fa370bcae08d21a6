package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an asset file: execute(getAssets().openFd(path)). The callback gets them on the
 * main thread, or null when the file has no tag or cannot be read. The descriptor is closed.
 */
public class AssetInfoTask extends ItemTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        try {
            InputStream in = files[0].createInputStream();
            try {
                return TrackInfo.read(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
