/*
 * Shows dialog 2 for a track with no file to read: it drops dialog 3, clears the previous info and
 * redraws the rows. It then takes title and description from the playlist item with the tag fields
 * blank, builds the text, sets the flag and opens dialog 2.
 */
package com.draderen.exidofflinealbums;

final class Audio472452NoTrackInfoRunnable implements Runnable {
    final Audio472452 activity;
    final AudioItem audioItem;

    Audio472452NoTrackInfoRunnable(Audio472452 activity, AudioItem audioItem) {
    	this.activity = activity;
    	this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio472452.resetState(activity);
        Audio472452.refreshList(activity);
        activity.infoTitle = audioItem.title;
        // Blanked so that a previous track's details are not shown.
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = audioItem.description;
        Audio472452.applyTrackInfo(activity);
        // Set after the text is built and before showDialog(2), since onCreateDialog builds dialog
        // 2 only while the flag is true.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
