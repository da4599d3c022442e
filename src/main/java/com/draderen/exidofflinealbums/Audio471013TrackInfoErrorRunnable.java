/*
 * Ends a failed tag read: closes progress dialog 3 and shows a toast, leaving the previous info
 * text and its flag as they were.
 */
package com.draderen.exidofflinealbums;

import android.widget.Toast;

final class Audio471013TrackInfoErrorRunnable implements Runnable {
    final Audio471013 activity;

    Audio471013TrackInfoErrorRunnable(Audio471013 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
