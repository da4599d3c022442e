package com.draderen.exidofflinealbums;

/**
 * How an ItemDownloader download ended: DOWNLOADED (also when it was in the cache already) with
 * the file's path, CANCELLED or FAILED.
 */
public class ItemResult {

    enum Status { DOWNLOADED, CANCELLED, FAILED }

    final String url;
    final Status status;
    final String path;

    ItemResult(String url, Status status, String path) {
        this.url = url;
        this.status = status;
        this.path = path;
    }
}
