/*
 * Shows dialog 2 for a track with no file to read: it drops dialog 3, clears the previous info and
 * redraws the rows. It then takes title and description from the playlist item with the tag fields
 * blank, builds the text, sets the flag and opens dialog 2.
 */
package com.draderen.exidofflinealbums;

final class Audio471013NoTrackInfoRunnable implements Runnable {
    final Audio471013 activity;
    final AudioItem audioItem;

    Audio471013NoTrackInfoRunnable(Audio471013 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio471013.resetState(activity);
        Audio471013.refreshList(activity);
        activity.infoTitle = audioItem.title;
        // Blanked so that a previous track's details are not shown.
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = audioItem.description;
        Audio471013.applyTrackInfo(activity);
        // Set after the text is built and before showDialog(2), since onCreateDialog builds dialog
        // 2 only while the flag is true.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
