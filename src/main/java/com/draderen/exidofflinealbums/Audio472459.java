/*
 * Ties the shared album screen to album 472459 through Audio472459_PlaylistManager's static
 * methods. Its hooks return Audio472459DownloadListener, Audio472459TrackInfoListener,
 * Audio472459NoTrackInfoRunnable and Audio472459TrackInfoErrorRunnable, each given this activity.
 * The static helpers hand a download result on with errorMessage, clear the info state, build
 * dialog 2's text from the track fields and redraw the rows. trackInfoRequested is what
 * trackInfoShown() returns, so it decides whether onCreateDialog builds dialog 2.
 */
package com.draderen.exidofflinealbums;

import android.content.Intent;

/**
 * Album 472459's screen: its data, Audio472459_PlaylistManager and its own callbacks.
 */
public class Audio472459 extends AlbumActivity {
    /**
     * Message handed to onItemResult with the next download result, then cleared.
     */
    String errorMessage;
    /**
     * Track info fields, read by applyTrackInfo.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackFile;
    /**
     * Returned by trackInfoShown(); dialog 2 is built only while it is true.
     */
    boolean trackInfoRequested;

    public Audio472459() {
        super("Audio472459", Audio472459_PlaylistManager.class, R.string.title_472459, R.array.files_472459, R.array.titles_472459,
                R.array.descriptions_472459, R.array.types_472459, R.drawable.artwork_472459);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472459_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent loadIntent(String playlistFile) {
        return Audio472459_PlaylistManager.createLoadIntent(this, playlistFile);
    }

    @Override
    String actionPrefix() {
        return Audio472459_PlaylistManager.getActionPrefix();
    }

    @Override
    ItemDownloader.ResultListener downloadListener(AudioItem item) {
        return new Audio472459DownloadListener(this, item);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audio472459TrackInfoListener(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new Audio472459NoTrackInfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio472459TrackInfoErrorRunnable(this);
    }

    @Override
    boolean trackInfoShown() {
        return trackInfoRequested;
    }

    /** A finished download, with the message that the listener kept for a failure. */
    static void handleItemResult(Audio472459 activity, AudioItem item, ItemResult result) {
        activity.onItemResult(result, activity.errorMessage);
        // Cleared after use, so a later failure with no kept message gets the plain text instead
        // of a stale one.
        activity.errorMessage = null;
    }

    /** Puts the track info fields into dialog 2. */
    static void applyTrackInfo(Audio472459 activity) {
        // The sixth field is trackFile, shown under label_file rather than a description.
        activity.setTrackInfo(R.string.label_file, activity.trackTitle, activity.trackArtist, activity.trackAlbum,
                activity.trackGenre, activity.trackComment, activity.trackFile);
    }

    /** Forgets the last track info before another is shown. */
    static void resetState(Audio472459 activity) {
        // Dialog 2 is not built again until the flag is set back to true.
        activity.trackInfoRequested = false;
        activity.clearTrackInfo();
    }

    /**
     * Static bridge to the inherited refreshList().
     */
    static void refreshList(Audio472459 activity) {
        activity.refreshList();
    }
}
