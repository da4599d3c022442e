package com.draderen.exidofflinealbums;

/**
 * Passes download results on to the Audio472455 that created it.
 */
final class ItemDownloadListener implements ItemDownloader.ResultListener {
	final Audio472455 audio;
	final AudioItem item;

	ItemDownloadListener(Audio472455 au472455, AudioItem item) {
		audio = au472455;
		this.item = item;
	}

	@Override
	public final void onResult(ItemResult result) {
		Audio472455.handleItemResult(audio, item, result);
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 record the message. All other codes are ignored.
		if (i == -3 || i == -1)
			audio.lastErrorMessage = s;
	}
}
