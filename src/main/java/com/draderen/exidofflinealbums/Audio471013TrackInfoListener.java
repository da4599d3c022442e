/*
 * Shows the tags read from a downloaded track in dialog 2: it closes dialog 3, resets the old info
 * and takes artist, album and genre from the tags, or blanks them when null came. Title and
 * description come from the playlist item, then the text is built, the flag set, the rows redrawn
 * and dialog 2 opened.
 */
package com.draderen.exidofflinealbums;

final class Audio471013TrackInfoListener implements TrackInfoListener {
    final Audio471013 activity;
    final AudioItem audioItem;

    Audio471013TrackInfoListener(Audio471013 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audio471013.resetState(activity);
        activity.infoTitle = audioItem.title;
        if (trackinfo != null) {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoGenre = trackinfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        // The comment is blank even when tags were read.
        activity.infoComment = "";
        activity.infoDescription = audioItem.description;
        Audio471013.applyTrackInfo(activity);
        // Set before showDialog, so anything run while the dialog opens sees it as true.
        activity.showingTrackInfo = true;
        Audio471013.refreshList(activity);
        activity.showDialog(2);
    }
}
