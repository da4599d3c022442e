/*
 * Ties the shared album screen to album 472455 through Audio472455_PlaylistManager's static
 * methods, and sets the extras prefix used by expand(). Its hooks return ItemDownloadListener,
 * ItemTrackInfoListener, ItemDialogRunnable and TrackInfoErrorRunnable, each given this activity.
 * The static helpers hand a download result on with lastErrorMessage, clear the info state, build
 * dialog 2's text and redraw the rows. trackInfoReady is what trackInfoShown() returns, so it
 * decides whether onCreateDialog builds dialog 2.
 */
package com.draderen.exidofflinealbums;

import android.content.Intent;

/**
 * Album 472455's screen: its data, Audio472455_PlaylistManager and its own callbacks.
 */
public class Audio472455 extends AlbumActivity {
    /**
     * Message handed to onItemResult with the next download result, then cleared.
     */
    String lastErrorMessage;
    /**
     * Track info fields, read by applyTrackInfo.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoFileName;
    /**
     * Returned by trackInfoShown(); dialog 2 is built only while it is true.
     */
    boolean trackInfoReady;

    public Audio472455() {
        super("Audio472455", Audio472455_PlaylistManager.class, R.string.title_472455, R.array.files_472455, R.array.titles_472455,
                R.array.descriptions_472455, R.array.types_472455, R.drawable.artwork_472455);
        // This album's manager names its extras under its own prefix.
        extraPrefix = "com.draderen.exidofflinealbums.PlaylistManager.extra.";
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472455_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent loadIntent(String playlistFile) {
        return Audio472455_PlaylistManager.createLoadIntent(this, playlistFile);
    }

    @Override
    String actionPrefix() {
        return Audio472455_PlaylistManager.getActionPrefix();
    }

    @Override
    ItemDownloader.ResultListener downloadListener(AudioItem item) {
        return new ItemDownloadListener(this, item);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new ItemTrackInfoListener(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new ItemDialogRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    boolean trackInfoShown() {
        return trackInfoReady;
    }

    /** A finished download, with the message that the listener kept for a failure. */
    static void handleItemResult(Audio472455 activity, AudioItem item, ItemResult result) {
        activity.onItemResult(result, activity.lastErrorMessage);
        // Cleared after use, so a later failure with no kept message gets the plain text instead
        // of a stale one.
        activity.lastErrorMessage = null;
    }

    /** Puts the track info fields into dialog 2. */
    static void applyTrackInfo(Audio472455 activity) {
        // The sixth field is infoFileName, shown under label_file rather than a description.
        activity.setTrackInfo(R.string.label_file, activity.infoTitle, activity.infoArtist, activity.infoAlbum,
                activity.infoGenre, activity.infoComment, activity.infoFileName);
    }

    /** Forgets the last track info before another is shown. */
    static void resetState(Audio472455 activity) {
        // Dialog 2 is not built again until the flag is set back to true.
        activity.trackInfoReady = false;
        activity.clearTrackInfo();
    }

    /**
     * Static bridge to the inherited refreshList().
     */
    static void refreshList(Audio472455 activity) {
        activity.refreshList();
    }
}
