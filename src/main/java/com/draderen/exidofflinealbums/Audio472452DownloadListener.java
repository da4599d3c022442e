/*
 * Forwards download results for one audio item to Audio472452.handleItemResult, and keeps on the
 * activity the message of errors with code -3 or -1.
 */
package com.draderen.exidofflinealbums;

final class Audio472452DownloadListener implements ItemDownloader.ResultListener {
    final Audio472452 activity;
    final AudioItem audioItem;

    Audio472452DownloadListener(Audio472452 activity, AudioItem audioItem) {
    	this.activity = activity;
    	this.audioItem = audioItem;
    }

    @Override
    public final void onResult(ItemResult itemresult) {
        Audio472452.handleItemResult(activity, audioItem, itemresult);
    }

    @Override
    public final void onError(String message, int code) {
        // Errors with any other code are dropped.
        if (code == -3 || code == -1)
            activity.errorMessage = message;
    }
}
