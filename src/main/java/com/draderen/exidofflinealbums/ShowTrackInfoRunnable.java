/*
 * Fills the track-info fields from the item's title and file name only, blanking artist, album,
 * genre and comment, then opens dialog 2.
 */
package com.draderen.exidofflinealbums;

final class ShowTrackInfoRunnable implements Runnable {

	final Audio472457 audio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio472457 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio472457.resetState(audio);
		Audio472457.refreshList(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoPath = item.fileName;
		Audio472457.applyTrackInfo(audio);
		// Set before showDialog(2) is called.
		audio.infoDialogReady = true;
		audio.showDialog(2);
	}
}
