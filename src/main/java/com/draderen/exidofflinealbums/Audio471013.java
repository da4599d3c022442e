/*
 * Ties the shared album screen to album 471013: the constructor passes its id, manager class and
 * resources, and each hook forwards to Audio471013_PlaylistManager's static methods or returns a
 * new callback holding this activity. The callbacks write the package-private fields and then call
 * the static helpers below: handleItemResult after a download, resetState before new track info,
 * applyTrackInfo to build dialog 2's text. showingTrackInfo is what trackInfoShown() returns, so
 * it decides whether onCreateDialog builds dialog 2.
 */
package com.draderen.exidofflinealbums;

import android.content.Intent;

/**
 * Album 471013's screen: its data, Audio471013_PlaylistManager and its own callbacks.
 */
public class Audio471013 extends AlbumActivity {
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

    public Audio471013() {
        super("Audio471013", Audio471013_PlaylistManager.class, R.string.title_471013, R.array.files_471013, R.array.titles_471013,
                R.array.descriptions_471013, R.array.types_471013, R.drawable.artwork_471013);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio471013_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent loadIntent(String playlistFile) {
        return Audio471013_PlaylistManager.createLoadIntent(this, playlistFile);
    }

    @Override
    String actionPrefix() {
        return Audio471013_PlaylistManager.getActionPrefix();
    }

    @Override
    ItemDownloader.ResultListener downloadListener(AudioItem item) {
        return new Audio471013DownloadListener(this, item);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audio471013TrackInfoListener(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new Audio471013NoTrackInfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio471013TrackInfoErrorRunnable(this);
    }

    @Override
    boolean trackInfoShown() {
        return showingTrackInfo;
    }

    /** A finished download, with the message that the listener kept for a failure. */
    static void handleItemResult(Audio471013 activity, AudioItem item, ItemResult result) {
        activity.onItemResult(result, activity.errorMessage);
        // Cleared after use; e.g. onError with code -1 followed by a FAILED result toasts that
        // message once, and a later failure with no kept message gets the plain text.
        activity.errorMessage = null;
    }

    /** Puts the track info fields into dialog 2. */
    static void applyTrackInfo(Audio471013 activity) {
        // The sixth field is the track description, shown under label_description.
        activity.setTrackInfo(R.string.label_description, activity.infoTitle, activity.infoArtist, activity.infoAlbum,
                activity.infoGenre, activity.infoComment, activity.infoDescription);
    }

    /** Forgets the last track info before another is shown. */
    static void resetState(Audio471013 activity) {
        // Cleared first; the callbacks set it back to true only after the new text is built.
        activity.showingTrackInfo = false;
        activity.clearTrackInfo();
    }

    /**
     * Static bridge from the callbacks to the inherited refreshList().
     */
    static void refreshList(Audio471013 activity) {
        activity.refreshList();
    }
}
