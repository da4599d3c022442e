package com.draderen.exidofflinealbums;

/**
 * How an ItemDownloader download ended: DOWNLOADED (also when it was in the cache already),
 * CANCELLED or FAILED.
 */
public class ItemResult {

    enum Status { DOWNLOADED, CANCELLED, FAILED }

    final Status status;

    ItemResult(Status status) {
        this.status = status;
    }
}
