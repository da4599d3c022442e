/*
 * Ends a failed tag read: closes progress dialog 3 and shows a toast, leaving the previous info
 * text and its flag untouched.
 */
package com.draderen.exidofflinealbums;

import android.widget.Toast;

final class Audio472452TrackInfoErrorRunnable implements Runnable {
    final Audio472452 activity;

    Audio472452TrackInfoErrorRunnable(Audio472452 activity) {
    	this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
