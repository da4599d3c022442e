package com.draderen.exidofflinealbums;

/**
 * Hears a downloaded track's tags: null when the file has none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
