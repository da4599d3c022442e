/*
 * Forwards download results for one audio item to Audio471013.handleItemResult, and keeps on the
 * activity the message of errors with code -3 or -1.
 */
package com.draderen.exidofflinealbums;

final class Audio471013DownloadListener implements ItemDownloader.ResultListener {
    final Audio471013 activity;
    final AudioItem audioItem;

    Audio471013DownloadListener(Audio471013 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(ItemResult itemresult) {
        Audio471013.handleItemResult(activity, audioItem, itemresult);
    }

    @Override
    public final void onError(String message, int code) {
        // Errors with any other code are dropped.
        if (code == -3 || code == -1)
            activity.errorMessage = message;
    }
}
