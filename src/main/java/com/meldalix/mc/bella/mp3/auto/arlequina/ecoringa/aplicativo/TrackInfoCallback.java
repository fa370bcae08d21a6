package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

/**
 * Receives, on the main thread, the tags that AssetInfoTask or RemoteInfoTask read; null when the
 * file could not be read or has no tag.
 */
public interface TrackInfoCallback {

    void onTrackInfo(TrackInfo trackInfo);
}
