/*
 * Receives looked-up track info for an item and shows it in dialog 2, as ShowTrackInfoRunnable
 * does, but takes artist, album and genre from the result.
 */
package com.draderen.exidofflinealbums;

final class TrackInfoCallback implements TrackInfoListener {
	
	final Audio472457 audio;
	final AudioItem item;

	TrackInfoCallback(Audio472457 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		audio.removeDialog(3);
		Audio472457.resetState(audio);

		audio.infoTitle = item.title;
		// A null result blanks artist, album and genre instead of failing.
		if (result != null) {
			audio.infoArtist = result.artist;
			audio.infoAlbum = result.album;
			audio.infoGenre = result.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoComment = "";
		audio.infoPath = item.fileName;
		Audio472457.applyTrackInfo(audio);
		audio.infoDialogReady = true;
		Audio472457.refreshList(audio);
		audio.showDialog(2);
	}

}
