/*
 * Closes dialog 3, resets and refreshes the Audio472459 screen, and fills its track fields from
 * the item alone, leaving artist, album, genre and comment blank. It then opens dialog 2.
 */
package com.draderen.exidofflinealbums;

final class Audio472459NoTrackInfoRunnable implements Runnable
{
	final Audio472459 audio;
	final AudioItem item;
	
	Audio472459NoTrackInfoRunnable(Audio472459 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio472459.resetState(audio);
		Audio472459.refreshList(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackFile = item.fileName;
		Audio472459.applyTrackInfo(audio);
		audio.trackInfoRequested = true;
		audio.showDialog(2);
	}
}
