/*
 * Passes album 472461's resources and playlist manager up to AlbumActivity and gives it callback
 * objects that each hold this activity. Those callbacks write errorMessage and the info fields
 * here and then call the static helpers. handleItemResult passes on and clears the stored failure
 * message, resetState clears the shown info, and applyTrackInfo pushes the fields into dialog 2.
 * trackInfoShown reports showingTrackInfo.
 */
package com.draderen.exidofflinealbums;

import android.content.Intent;

/**
 * Album 472461's screen: its data, Audio472461_PlaylistManager and its own callbacks.
 */
public class Audio472461 extends AlbumActivity {
    /**
     * Set by Audio472461DownloadListener for error codes -3 and -1, and read and cleared by
     * handleItemResult.
     */
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoFileName;
    /**
     * False after resetState and true once the info fields have been applied and dialog 2 is about
     * to open.
     */
    boolean showingTrackInfo;

    public Audio472461() {
        // The activity name, manager class, title string, four parallel arrays of files, titles,
        // descriptions and types, and the artwork go to AlbumActivity.
        super("Audio472461", Audio472461_PlaylistManager.class, R.string.title_472461, R.array.files_472461, R.array.titles_472461,
                R.array.descriptions_472461, R.array.types_472461, R.drawable.artwork_472461);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472461_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent loadIntent(String playlistFile) {
        return Audio472461_PlaylistManager.createLoadIntent(this, playlistFile);
    }

    @Override
    String actionPrefix() {
        return Audio472461_PlaylistManager.getActionPrefix();
    }

    @Override
    ItemDownloader.ResultListener downloadListener(AudioItem item) {
        return new Audio472461DownloadListener(this, item);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audio472461TrackInfoListener(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new Audio472461NoTrackInfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio472461TrackInfoErrorRunnable(this);
    }

    @Override
    boolean trackInfoShown() {
        return showingTrackInfo;
    }

    /** A finished download, with the message that the listener kept for a failure. */
    static void handleItemResult(Audio472461 activity, AudioItem item, ItemResult result) {
        activity.onItemResult(result, activity.errorMessage);
        // Cleared so that a later result is not reported with an earlier failure's message.
        activity.errorMessage = null;
    }

    /** Puts the track info fields into dialog 2. */
    static void applyTrackInfo(Audio472461 activity) {
        activity.setTrackInfo(R.string.label_file, activity.infoTitle, activity.infoArtist, activity.infoAlbum,
                activity.infoGenre, activity.infoComment, activity.infoFileName);
    }

    /** Forgets the last track info before another is shown. */
    static void resetState(Audio472461 activity) {
        activity.showingTrackInfo = false;
        activity.clearTrackInfo();
    }

    static void refreshList(Audio472461 activity) {
        activity.refreshList();
    }
}
