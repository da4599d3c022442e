/*
 * Relays a track download's outcome to Audio472459, keeping the failure message of codes -3 and -1
 * on the activity for handleItemResult.
 */
package com.draderen.exidofflinealbums;

final class Audio472459DownloadListener
	implements ItemDownloader.ResultListener
{
	final Audio472459 audio;
	final AudioItem item;

	Audio472459DownloadListener(Audio472459 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ItemResult itemResult)
	{
		Audio472459.handleItemResult(this.audio, this.item, itemResult);
	}

	@Override
	public final void onError(String message, int code)
	{
		switch (code)
		{
		// Any other code leaves errorMessage as it was.
		case -3:
		case -1:
			this.audio.errorMessage = message;
			break;
		}
	}
}
