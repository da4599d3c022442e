/*
 * Handles a TrackInfo result by closing dialog 3 and filling the Audio472459 track fields from the
 * item and the TrackInfo. Unlike the no-info runnable, it refreshes the list after applyTrackInfo
 * rather than before it.
 */
package com.draderen.exidofflinealbums;

final class Audio472459TrackInfoListener implements TrackInfoListener
{
	final Audio472459 audio;
	final AudioItem item;
	
	Audio472459TrackInfoListener(Audio472459 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		Audio472459.resetState(audio);
		audio.trackTitle = item.title;
		
		// A null result leaves artist, album and genre blank, as when no track information is
		// available.
		if (trackInfo != null)
		{
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackGenre = trackInfo.genre;
		}
		else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		
		audio.trackComment = "";
		audio.trackFile = item.fileName;
		Audio472459.applyTrackInfo(audio);
		audio.trackInfoRequested = true;
		Audio472459.refreshList(audio);
		audio.showDialog(2);
	}
}
