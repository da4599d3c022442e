package com.draderen.exidofflinealbums;

/**
 * One track URL of an AudioCacheMap: where its download stands and the file it is kept in.
 */
public class CacheItem {

    enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    Status status = Status.READY;
    String fileName = "";
    boolean downloaded;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
