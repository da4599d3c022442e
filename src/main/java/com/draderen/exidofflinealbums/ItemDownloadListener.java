/*
 * Passes download results to Audio472455.handleItemResult for the item it was created with; errors
 * only store their message, and only for codes -3 and -1.
 */
package com.draderen.exidofflinealbums;

final class ItemDownloadListener implements ItemDownloader.ResultListener {
	final Audio472455 audio;
	final AudioItem item;

	ItemDownloadListener(Audio472455 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ItemResult result) {
		Audio472455.handleItemResult(audio, item, result);
	}

	@Override
	public final void onError(String message, int code) {
		if (code == -3 || code == -1)
			audio.lastErrorMessage = message;
	}
}
