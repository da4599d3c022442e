/*
 * Passes an item's download result to Audio472457.handleItemResult and keeps the error message for
 * two error codes.
 */
package com.draderen.exidofflinealbums;

final class AudioDownloadListener implements ItemDownloader.ResultListener {
    final Audio472457 audio;
    final AudioItem item;

	AudioDownloadListener(Audio472457 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;

	}

	@Override
	public final void onResult(ItemResult result) {
		Audio472457.handleItemResult(audio, item, result);
	}


	@Override
	public final void onError(String message, int errorCode) {
		// Codes other than -3 and -1 leave errorDetail unchanged.
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		audio.errorDetail = message;
	}

}
