/*
 * Ties the shared album screen to album 472452: the constructor passes its id, manager class and
 * resources, and each hook forwards to Audio472452_PlaylistManager's static methods, whose load
 * and prefix methods are named buildLoadIntent and getPrefix, or returns a new callback holding
 * this activity. The callbacks write the package-private fields and then call the static helpers
 * below. showingTrackInfo is what trackInfoShown() returns, so it decides whether onCreateDialog
 * builds dialog 2.
 */
package com.draderen.exidofflinealbums;

import android.content.Intent;

/**
 * Album 472452's screen: its data, Audio472452_PlaylistManager and its own callbacks.
 */
public class Audio472452 extends AlbumActivity {
    /**
     * Kept by the download listener's onError for codes -3 and -1; read and cleared by
     * handleItemResult.
     */
    String errorMessage;
    /**
     * Track info fields, set by the callbacks before applyTrackInfo reads them.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean showingTrackInfo;

    public Audio472452() {
        super("Audio472452", Audio472452_PlaylistManager.class, R.string.title_472452, R.array.files_472452, R.array.titles_472452,
                R.array.descriptions_472452, R.array.types_472452, R.drawable.artwork_472452);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472452_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent loadIntent(String playlistFile) {
        return Audio472452_PlaylistManager.buildLoadIntent(this, playlistFile);
    }

    @Override
    String actionPrefix() {
        return Audio472452_PlaylistManager.getPrefix();
    }

    @Override
    ItemDownloader.ResultListener downloadListener(AudioItem item) {
        return new Audio472452DownloadListener(this, item);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audio472452TrackInfoListener(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new Audio472452NoTrackInfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio472452TrackInfoErrorRunnable(this);
    }

    @Override
    boolean trackInfoShown() {
        return showingTrackInfo;
    }

    /** A finished download, with the message that the listener kept for a failure. */
    static void handleItemResult(Audio472452 activity, AudioItem item, ItemResult result) {
        activity.onItemResult(result, activity.errorMessage);
        // Cleared after use, so a later failure with no kept message gets the plain text instead
        // of a stale one.
        activity.errorMessage = null;
    }

    /** Puts the track info fields into dialog 2. */
    static void applyTrackInfo(Audio472452 activity) {
        // The sixth field is the track description, shown under label_description.
        activity.setTrackInfo(R.string.label_description, activity.infoTitle, activity.infoArtist, activity.infoAlbum,
                activity.infoGenre, activity.infoComment, activity.infoDescription);
    }

    /** Forgets the last track info before another is shown. */
    static void resetState(Audio472452 activity) {
        // Cleared first; the callbacks set it back to true only after the new text is built.
        activity.showingTrackInfo = false;
        activity.clearTrackInfo();
    }

    /**
     * Static bridge from the callbacks to the inherited refreshList().
     */
    static void refreshList(Audio472452 activity) {
        activity.refreshList();
    }
}
