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

public class Audio472461_PlaylistManager extends IntentService {
    /**
     * Shared by the action and broadcast names below so all of them sit in one namespace. Extras
     * use a separate, fixed prefix.
     */
    public static String getActionPrefix() {
        return "com.example.exidofflinealbums.Audio472461.PlaylistManager.";
    }

    final private static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    final private static String EXTRA_FILENAME = "com.example.exidofflinealbums.PlaylistManager.extra.FILENAME";

    final private static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    final private static String EXTRA_PLAYLIST_ID = "com.example.exidofflinealbums.PlaylistManager.extra.PLAYLIST_ID";
    final private static String EXTRA_TRACKS_TITLES_RES_ID = "com.example.exidofflinealbums.PlaylistManager.extra.TITLES_RES_ID";
    final private static String EXTRA_TRACKS_FILES_RES_ID = "com.example.exidofflinealbums.PlaylistManager.extra.FILES_RES_ID";
    final private static String EXTRA_TRACKS_DESCRIPTIONS_RES_ID = "com.example.exidofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final private static String EXTRA_TRACKS_TRACK_TYPES_RES_ID = "com.example.exidofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A long; zero or negative turns off the staleness check in loadPlaylist. If absent, a load
     * uses one day.
     */
    final private static String EXTRA_MAX_AGE_MILLISECS = "com.example.exidofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when a file name is also supplied; see the expand branch of onHandleIntent.
     */
    final private static String EXTRA_SAVE_AFTER_EXPANDING = "com.example.exidofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    final private static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    // Re-uses EXTRA_FILENAME

    final private static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    // Cancel any action currently in process.

    final private static String EXTRA_STATUS = "com.example.exidofflinealbums.PlaylistManager.extra.STATUS";

    /**
     * All result broadcasts go through LocalBroadcastManager, so only receivers in this process
     * get them, and each carries CATEGORY_DEFAULT.
     */
    final public static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    final public static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    final public static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    final public static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    final public static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     * getStatus reads the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and read by the worker after a load and before an expand.
     */
    private volatile boolean cancelRequested;
    /**
     * Holds whichever loader ran last, either the one reading a file or the one wrapping a
     * playlist for saving; both cancel paths act on this field.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a service instance within the process and is what expand and save
     * operate on.
     */
    private static Playlist currentPlaylist;

    public Audio472461_PlaylistManager() {
        super(Audio472461_PlaylistManager.class.getSimpleName());
    }

    // <editor-fold desc="Intent-creation methods">
    static Intent createLoadIntent(Context context, String fileName) {
        // Use this method to prepare an Intent for loading a playlist file in the background.
        // A max age of zero disables the staleness check.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Stored explicitly because onHandleIntent otherwise falls back to one day when the extra
        // is missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    // </editor-fold>

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets a caller provide the playlist for a later expand or save without loading a file.
        currentPlaylist = playlist;
    }

    // <editor-fold desc="Static-methods for checking status">
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when nothing has been stored yet, for example before the first
        // setStatus call.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.example.exidofflinealbums.Audio472461.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // The stored text is always written by setStatus as status.name(), so valueOf maps
                // it back to the same constant.
                status = PlaylistStatus.valueOf(
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * EXPANDING also counts as loading, because an expand builds the playlist that a load would
     * otherwise supply.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }


    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, because an expand may end with a save when asked to.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    // </editor-fold>

    // <editor-fold desc="Service lifecycle method overrides">
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here, before any Intent is handled, because every broadcast in the worker uses
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist reuses playlistLoader to write the file, so while saving the loader is left
        // as is rather than marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            // Saving was not in process, so cancel any pending or running load.
            final Playlist.PlaylistLoader loader = playlistLoader;
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // An expander is cancelled whatever the status, since an expand never writes the file
        // itself.
        final Playlist.PlaylistExpander expander = playlistExpander;
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, so the long file and resource work here does not block the
        // main thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives one day, so a file stamped more than 86,400,000 ms ago
                // comes back as STALE.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                Playlist playlist;
                // A null or empty name never reaches loadPlaylist and ends as ERROR_LOADING below.
                if ((fileName != null) && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    final Playlist.PlaylistLoader loader = playlistLoader;
                    // Checked after the load so that a cancel that arrives during the load
                    // overrides whatever status loadPlaylist set, including FRESH.
                    if (cancelRequested || ((loader != null) && loader.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Kept as the playlist that a later ACTION_EXPAND or ACTION_SAVE works
                            // on.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {

                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // broadcastError sends this status so receivers can tell a bad file name from
                    // a cancel.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once into a local so a concurrent setCurrentPlaylist cannot swap the
                // playlist halfway through the expand.
                Playlist initialPlaylist = currentPlaylist;
                if (initialPlaylist != null) {
                    final String playlistId = initialPlaylist.id;
                    // Each of the four ids must name a string-array resource; 0 is what
                    // getIntExtra gives when the extra is absent.
                    final int tracksFilesResId =
                            intent.getIntExtra(EXTRA_TRACKS_FILES_RES_ID, 0);
                    final int tracksTitlesResId =
                            intent.getIntExtra(EXTRA_TRACKS_TITLES_RES_ID, 0);
                    final int tracksDescriptionsResId =
                            intent.getIntExtra(EXTRA_TRACKS_DESCRIPTIONS_RES_ID, 0);
                    final int tracksTrackTypesResId =
                            intent.getIntExtra(EXTRA_TRACKS_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // With a null name the equals test is still true, so the flag follows the
                    // extra and savePlaylist then ends with ERROR_SAVING.
                    final boolean doSaveAfterExpanding = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked once, before any resource work starts; a later cancel is seen
                    // through playlistExpander.isCancelled().
                    if (cancelRequested) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist.id);
                        return;
                    } else {
                        if (initialPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                String[] titles;
                                String[] files;
                                String[] descriptions;
                                String[] trackTypes;
                                // Stored in the field so onStartCommand and onDestroy can cancel
                                // it while addTracks is running.
                                playlistExpander =
                                        new Playlist.PlaylistExpander(initialPlaylist.id,
                                                initialPlaylist.title);
                                if (playlistExpander != null) {
                                    // Read in the order addTracks takes them: files, titles,
                                    // descriptions, then track types.
                                    files = resources.getStringArray(tracksFilesResId);
                                    titles = resources.getStringArray(tracksTitlesResId);
                                    descriptions = resources.getStringArray(
                                            tracksDescriptionsResId);
                                    trackTypes = resources.getStringArray(tracksTrackTypesResId);
                                    playlistExpander.description = initialPlaylist.description;
                                    playlistExpander.album = initialPlaylist.album;
                                    playlistExpander.artist = initialPlaylist.artist;
                                    playlistExpander.artwork = initialPlaylist.artwork;
                                    // Id, title, description, album, artist and artwork come from
                                    // the current playlist; only the tracks are new.
                                    playlist = playlistExpander
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // A cancel during addTracks wins over a built playlist, so nothing is
                    // broadcast as expanded or saved.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Treat playlistExpander.isCancelled() as if cancelRequested was true.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the broadcast goes out.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                // Broadcast the expanded playlist.
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Status then moves from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING, and a second, saved broadcast follows.
                            if (doSaveAfterExpanding) {
                                savePlaylist(playlist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Uses the static currentPlaylist, so a null playlist here gives ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread before the Intent is queued, so a cancel acts at once rather than
     * waiting behind the running work.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Override onStartCommand() to check for call to cancel any action.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null) {
                    // Flags the running load so the check after loadPlaylist in onHandleIntent
                    // reports CANCELLED_LOADING.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation for a
                // loader or expander that is pending or running.
                stopSelf();
            }
        }
        // Every Intent, a cancel included, is still passed on and queued; onHandleIntent ignores
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    // </editor-fold>

    /**
     * Handle playlist loading, in the background.
     * @param fileName: Name of the playlist file to load.
     * @param maxAgeMillisecs: If positive, a stored playlist older than maxAgeMillisecs is
     *                         treated as stale and not returned.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        // A new loader for each load, kept in the field so a cancel can reach it while load()
        // runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load() so the time spent reading the file does not add to the age.
                long nowInMillisecs = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Neither canceled nor failed
                    long ageInMillisecs = (nowInMillisecs - playlistLoader.timestamp);
                    // With maxAge 86,400,000 and a file stamped 3,600,000 ms ago, the age fits and
                    // the playlist is FRESH. A timestamp in the future gives a negative age, which
                    // counts as STALE unless the check is off.
                    if ((maxAgeMillisecs <= 0L) || ((ageInMillisecs >= 0L) &&
                            (ageInMillisecs <= maxAgeMillisecs))) {
                        // Either no max age is set, or the stored file is fresh, so return it.
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Local file stored but stale.
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    playlist = null;
                    // When cancelled but not failed, the status stays LOADING here; onHandleIntent
                    // then sees the cancel and sets CANCELLED_LOADING.
                    if (playlistLoader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ffe) {
                // Caught before IOException because FileNotFoundException is a subclass and would
                // otherwise never reach this branch.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // Save the playlist to the given file and broadcast the result.
        if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field with a loader that wraps the playlist, which is why onDestroy
            // leaves it alone while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);

                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.example.exidofflinealbums.Audio472461.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so getStatus called from elsewhere sees the new
                // value once this returns. The preferences name must match the one in getStatus.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status so receivers can tell cancellation from failure; file name and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null until a load, an expand or setCurrentPlaylist has stored a playlist in this
     * process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
