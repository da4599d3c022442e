/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.draderen.exidofflinealbums;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable
	implements Runnable {

	final Audio472457 audio;

	UnableToGetTrackInfoRunnable(Audio472457 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
