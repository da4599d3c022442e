package com.draderen.exidofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * A service for managing the loading, expansion and saving of playlists to file. <p>
 * These tasks are long running so they cannot be run on the UI thread and this service <p>
 * provides a way for them to be run on a background thread. <p>
 */

/*
 * We use an IntentService here because it is very convenient and means we do not have to deal <p>
 * with Looper and Handler issues. It also arranges for onHandleIntent to be run on a worker thread. <p>
 */

public class Audio472455_PlaylistManager extends IntentService {

    private static final String ACTIONPREFIX =
            "com.draderen.exidofflinealbums.Audio472455.PlaylistManager.";

    // prefix of the extra intent data keys
    private static final String EXTRA_PREFIX =
            "com.draderen.exidofflinealbums.PlaylistManager.";

    /**
     * Current status of the Playlist Manager; it is also saved in the pref file.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // message strings
    private static final String PLAYLIST_LOADED = "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "PLAYLIST_SAVED";
    private static final String ERROR = "ERROR";
    private static final String KEY_STATUS = "STATUS";

    // the most recently loaded or expanded playlist
    private static Playlist loadedPlaylist;

    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcaster;

    // flag set when service is cancelled
    private volatile boolean cancelled;

    // Intent action to load playlist on separate thread
    static final String ACTION_LOAD =
            ACTIONPREFIX + "action.LOAD";

    // Intent action to expand playlist on separate thread
    static final String ACTION_EXPAND =
            ACTIONPREFIX + "action.EXPAND";

    // Intent action to save playlist on separate thread
    static final String ACTION_SAVE =
            ACTIONPREFIX + "action.SAVE";

    // Intent action to cancel
    static final String ACTION_CANCEL =
            ACTIONPREFIX + "action.CANCEL";

    // extra intent data: filename of playlist file
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";

    // extra intent data: FILES_RES_ID is resource ID of string array of file names
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";

    // extra intent data: TITLES_RES_ID is resource ID of string array of titles
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";

    // extra intent data: DESCRIPTIONS_RES_ID is resource ID of string array of descriptions
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    // extra intent data: TRACK_TYPES_RES_ID is resource ID of string array of track types
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    // extra intent data: PLAYLIST_ID is ID of playlist
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // extra intent data: STATUS is the name of the current status
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    // extra intent data: MAX_AGE_MILLISECS
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    // extra intent data: SAVE_AFTER_EXPANDING
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * shared prefs name to allow PlaylistManager state to be
     * saved - for example, is the service loading an existing file
     * or is it expanding the current playlist? <p>
     */
    static final String PREFS_NAME = ACTIONPREFIX;

    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(
                Audio472455_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Audio472455_PlaylistManager.class);
        intent.putExtra(Audio472455_PlaylistManager.EXTRA_FILENAME, filename);
        // setting MAX_AGE_MILLISECS to 0 means we don't care how old the saved playlist is
        intent.putExtra(Audio472455_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status last written by setStatus from the private prefs file, or UNKNOWN if none
     * was written. A stored name that is not a PlaylistStatus constant makes Enum.valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences p = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (p != null) {
            if (p.contains(Audio472455_PlaylistManager.KEY_STATUS)) {
                 String strStatus = p.getString(Audio472455_PlaylistManager.KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                 status = Enum.valueOf(PlaylistStatus.class, strStatus);
           }
        }
        return status;
    }

    /**
     * True during EXPANDING as well, so callers treat expansion as part of loading.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING); // the user may request expansion followed by saving
    }

    /**
     * Returns the prefix of the action strings used by the service.
     */
    public static String getActionPrefix() {
        return ACTIONPREFIX;
    }

    /**
     * The name is given to the single worker thread that runs onHandleIntent.
     */
    public Audio472455_PlaylistManager() {
        super("Audio472455_PlaylistManager");
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);  // get handle on local broadcast manager
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to finish. Only loads and expansions are cancelled when the
        // service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null)) { // unless we're saving
            // there may potentially be a worker thread loading or saving a playlist
            if (playlistStore.isPending() || playlistStore.isRunning()) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    // This event handler is to be called when an intent is received.
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the extra is absent. createLoadIntent
                // passes 0, which turns off the age check.
                final long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // if the filename is empty then set the error status and broadcast it
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    // This local shadows the static field. A null result covers the stale, not
                    // found, cancelled, failed and IO error cases, and loadPlaylist has already
                    // set the status for each.
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // if loading or expansion have been cancelled then set status to cancelled and abort
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {

                        if (loadedPlaylist != null) {
                            final Intent messageIntent = new Intent();
                            messageIntent.setAction(ACTIONPREFIX + "broadcast." + PLAYLIST_LOADED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The qualified name is needed to reach the static field past the
                            // local. The field is static so getCurrentPlaylist can see it after
                            // this instance is gone.
                            Audio472455_PlaylistManager.loadedPlaylist = loadedPlaylist;

                            // include filename and playlist ID in intent
                            messageIntent.putExtra(EXTRA_FILENAME, filename);
                            messageIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcaster.sendBroadcast(messageIntent);
                        }
                    } else {
                        final Intent messageIntent = new Intent();
                        messageIntent.setAction(ACTIONPREFIX + "broadcast." + PLAYLIST_NOT_LOADED);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers use the status to tell STALE, NOT_FOUND and ERROR_LOADING
                        // apart.
                        messageIntent.putExtra(EXTRA_STATUS, status.name());
                        messageIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(messageIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read the static field once, so a concurrent setCurrentPlaylist cannot swap the
                // playlist partway through expansion.
                final Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    boolean save = false;
                    // allow the caller to say where the strings are
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // the filename parameter indicates the file we want to save the expanded playlist to
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // if user cancelled loading or the expanding, we return CANCELLED_EXPANDING
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // expand the playlist
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResID);
                                final String[] titles = resources.getStringArray(titlesResID);
                                final String[] descriptions = resources.getStringArray(descriptionsResID);
                                final String[] trackTypes = resources.getStringArray(trackTypesResID);

                                // Read the volatile field once, so every use below refers to the
                                // same expander.
                                final Playlist.PlaylistExpander expander = playlistExpander;
                                // Copy playback state so the expanded playlist resumes at the same
                                // track, position, repeat mode and shuffle setting.
                                expander.currentTrack = playlist.currentTrack;
                                expander.repeatMode = playlist.repeatMode;
                                expander.currentPosition = playlist.currentPosition;
                                expander.shuffle = playlist.shuffle;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // the expander may have been cancelled while expanding
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent messageIntent = new Intent();
                            messageIntent.setAction(ACTIONPREFIX + "broadcast." + PLAYLIST_EXPANDED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Later SAVE and EXPAND intents now work on the expanded playlist.
                            Audio472455_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            // include playlist ID in intent
                            messageIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(messageIntent);
                        }

                        // The save runs after the EXPANDED broadcast. It replaces the stored
                        // status with SAVING, then SAVED or ERROR_SAVING, which is why isSaving
                        // also counts EXPANDING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. A null playlist or a null or empty filename
                // ends in ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelled flag is set in onStartCommand so there is no need to do anything here
            }

        }
    }

    /**
     * This runs on the main thread as soon as the intent arrives, before it is queued. That lets a
     * cancel reach work the worker thread is already doing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // if service is cancelled then stop any loading, saving or expanding

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing in this class clears the flag, so it stays set for every later intent
                // this instance handles.
                cancelled = true;  // this flag is checked in onHandleIntent
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf(); // stop the service
            }
        }
        // The super call still queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus m) {

        status = m;
        // commit writes synchronously, so getStatus on any thread sees the new value once this
        // returns.
        final SharedPreferences p = Audio472455_PlaylistManager.this.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);

        if (p != null) {
            final SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(KEY_STATUS, m.name());
                e.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist loadedPlaylist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // check age of file before loading it
                long now = System.currentTimeMillis();
                // "now" is taken before load, so the time spent opening does not count toward the
                // file's age.
                playlistStore.load(this, filename);
                if ((playlistStore.isCancelled()) || (playlistStore.hasFailed())) {
                    if (playlistStore.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return loadedPlaylist;
                }
                long age = now - playlistStore.timestamp;
                // A maxAgeMillisecs of 0 or less skips the check. A saved time in the future gives
                // a negative age and counts as stale. Example: with a limit of 86400000 and a file
                // saved 25 hours ago, age is 90000000, so the result is STALE.
                if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                loadedPlaylist = playlistStore.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Reached only when the load succeeds.
                AudioService.onPlaylistLoaded(loadedPlaylist);
            } catch (FileNotFoundException e) {
                // This catch must stay before IOException, because FileNotFoundException is a
                // subclass and would otherwise be unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist == null) || (filename == null) ||
            ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // This replaces playlistStore, so a later cancel or onDestroy acts on this saver rather
        // than on an earlier loader.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore != null) {
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // send a message so that anyone interested knows about it
                final Intent messageIntent = new Intent();
                messageIntent.setAction(ACTIONPREFIX + "broadcast." + PLAYLIST_SAVED);
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                messageIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(messageIntent);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Use local broadcast manager to send message advertising the current
     * error condition, filename and ID of playlist. <p>
     */
     private void broadcastError(String filename, String playlistId) {

        // Puts the current status field into the broadcast, so callers must call setStatus before
        // this.
        final Intent messageIntent = new Intent();
        messageIntent.setAction(ACTIONPREFIX + "broadcast." + ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            messageIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(messageIntent);
     }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

}
