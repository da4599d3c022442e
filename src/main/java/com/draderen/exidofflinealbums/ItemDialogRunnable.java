/*
 * Shows the info dialog for an item using only its title and file name: it removes dialog 3,
 * resets and refreshes, blanks the other info fields, applies them, then shows dialog 2.
 */
package com.draderen.exidofflinealbums;

final class ItemDialogRunnable implements Runnable {
	final Audio472455 audio;
	final AudioItem item;

	ItemDialogRunnable(Audio472455 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio472455.resetState(audio);
		Audio472455.refreshList(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoFileName = item.fileName;
		Audio472455.applyTrackInfo(audio);
		audio.trackInfoReady = true;
		audio.showDialog(2);
	}
}
