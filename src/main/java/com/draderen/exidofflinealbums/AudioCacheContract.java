package com.draderen.exidofflinealbums;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its bound clients for single items, and how a map reports an
 * item's status.
 */
interface AudioCacheContract {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemProgress(String key, int progress);

    void setItemFlag(String key, boolean downloaded);
}
