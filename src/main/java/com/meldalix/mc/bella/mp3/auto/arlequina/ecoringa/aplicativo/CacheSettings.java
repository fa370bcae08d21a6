package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

/**
 * The download cache's switches, read by AudioCacheService and the screens' sync tasks.
 */
public class CacheSettings {

    static boolean cacheEnabled = true;
    static boolean autoDownloadEnabled = true;

    /** Downloads and deletes of cached copies are allowed, and cached copies count. */
    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /** Items left QUEUED are requested again when a screen syncs its list with the cache. */
    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
