/*
 * Ties the shared album screen to album 472457 through Audio472457_PlaylistManager's static
 * methods. Its hooks return AudioDownloadListener, TrackInfoCallback, ShowTrackInfoRunnable and
 * UnableToGetTrackInfoRunnable, each given this activity. The static helpers hand a download
 * result on with errorDetail, clear the info state, build dialog 2's text and redraw the rows.
 * infoDialogReady is what trackInfoShown() returns, so it decides whether onCreateDialog builds
 * dialog 2.
 */
package com.draderen.exidofflinealbums;

import android.content.Intent;

/**
 * Album 472457's screen: its data, Audio472457_PlaylistManager and its own callbacks.
 */
public class Audio472457 extends AlbumActivity {
    /**
     * Message handed to onItemResult with the next download result, then cleared.
     */
    String errorDetail;
    /**
     * Track info fields, read by applyTrackInfo.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /**
     * Returned by trackInfoShown(); dialog 2 is built only while it is true.
     */
    boolean infoDialogReady;

    public Audio472457() {
        super("Audio472457", Audio472457_PlaylistManager.class, R.string.title_472457, R.array.files_472457, R.array.titles_472457,
                R.array.descriptions_472457, R.array.types_472457, R.drawable.artwork_472457);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472457_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent loadIntent(String playlistFile) {
        return Audio472457_PlaylistManager.createLoadIntent(this, playlistFile);
    }

    @Override
    String actionPrefix() {
        return Audio472457_PlaylistManager.getActionPrefix();
    }

    @Override
    ItemDownloader.ResultListener downloadListener(AudioItem item) {
        return new AudioDownloadListener(this, item);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new UnableToGetTrackInfoRunnable(this);
    }

    @Override
    boolean trackInfoShown() {
        return infoDialogReady;
    }

    /** A finished download, with the message that the listener kept for a failure. */
    static void handleItemResult(Audio472457 activity, AudioItem item, ItemResult result) {
        activity.onItemResult(result, activity.errorDetail);
        // Cleared after use, so a later failure with no kept message gets the plain text instead
        // of a stale one.
        activity.errorDetail = null;
    }

    /** Puts the track info fields into dialog 2. */
    static void applyTrackInfo(Audio472457 activity) {
        // The sixth field is infoPath, shown under label_file rather than a description.
        activity.setTrackInfo(R.string.label_file, activity.infoTitle, activity.infoArtist, activity.infoAlbum,
                activity.infoGenre, activity.infoComment, activity.infoPath);
    }

    /** Forgets the last track info before another is shown. */
    static void resetState(Audio472457 activity) {
        // Dialog 2 is not built again until the flag is set back to true.
        activity.infoDialogReady = false;
        activity.clearTrackInfo();
    }

    /**
     * Static bridge to the inherited refreshList().
     */
    static void refreshList(Audio472457 activity) {
        activity.refreshList();
    }
}
