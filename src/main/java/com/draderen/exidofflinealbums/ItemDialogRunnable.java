package com.draderen.exidofflinealbums;

/**
 * Shows dialog 2 with only the title and file name known. The other fields are blanked so values
 * from an earlier track do not show.
 */
final class ItemDialogRunnable implements Runnable {
	final Audio472455 audio;
	final AudioItem item;

	ItemDialogRunnable(Audio472455 au472455, AudioItem item) {
		audio = au472455;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		com.draderen.exidofflinealbums.Audio472455.access$5300(audio);
		com.draderen.exidofflinealbums.Audio472455.access$5500(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoFileName = item.fileName;
		com.draderen.exidofflinealbums.Audio472455.access$5100(audio);
		audio.trackInfoReady = true;
		audio.showDialog(2);
	}
}
