/*
 * Closes dialog 3 and shows a long toast saying Audio472459 could not get the track info.
 */
package com.draderen.exidofflinealbums;

import android.widget.Toast;

final class Audio472459TrackInfoErrorRunnable implements Runnable
{
	final Audio472459 audio;
	
	Audio472459TrackInfoErrorRunnable(Audio472459 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
