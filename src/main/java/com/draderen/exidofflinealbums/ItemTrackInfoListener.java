/*
 * Handles a track info result for an item: it removes dialog 3, resets, fills the info fields and
 * shows dialog 2, refreshing the list only after the fields are applied.
 */
package com.draderen.exidofflinealbums;

final class ItemTrackInfoListener implements TrackInfoListener {
	final Audio472455 audio;
	final AudioItem item;

	ItemTrackInfoListener(Audio472455 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		audio.removeDialog(3);
		Audio472455.resetState(audio);
		audio.infoTitle = item.title;

		// A null result gives empty strings rather than nulls.
		if (trackinfo != null) {
			audio.infoArtist = trackinfo.artist;
			audio.infoAlbum = trackinfo.album;
			audio.infoGenre = trackinfo.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}

		audio.infoComment = "";
		audio.infoFileName = item.fileName;
		Audio472455.applyTrackInfo(audio);
		audio.trackInfoReady = true;
		Audio472455.refreshList(audio);
		audio.showDialog(2);
	}
}
