package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

/**
 * What a bound client holds of the download cache; AudioCacheService implements it.
 */
public interface CacheConnection {

    /**
     * Told of every state an item of the cache is set to.
     */
    interface CacheStatusListener {
        void onStatusChanged(String fromUrl, CacheItem.CacheState state);
    }
}
