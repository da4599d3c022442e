/*
 * Runs playlist load, expand, save and cancel requests as a background service. Static helpers
 * build request intents and read the status, onHandleIntent processes one queued intent at a time
 * on the IntentService worker thread, and results go out as local broadcasts. Progress is kept
 * both in the volatile status field and in SharedPreferences under STATUS, so other components can
 * query it through getStatus without binding. The loaded or expanded playlist lives in the static
 * currentPlaylist, which a later expand or save reads, so those need a successful load or
 * setCurrentPlaylist first. Cancel requests are caught in onStartCommand on the main thread, which
 * flags the running loader and expander.
 */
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

public class Audio472459_PlaylistManager extends IntentService {

	/**
	 * Request actions are handled in onHandleIntent; CANCEL is also caught earlier, in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.example.exidofflinealbums.Audio472459.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.example.exidofflinealbums.Audio472459.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.example.exidofflinealbums.Audio472459.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.example.exidofflinealbums.Audio472459.PlaylistManager.action.CANCEL";
	/**
	 * Result actions are sent only through LocalBroadcastManager, each with the DEFAULT category,
	 * so receivers must register with that local manager.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.example.exidofflinealbums.Audio472459.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.example.exidofflinealbums.Audio472459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.example.exidofflinealbums.Audio472459.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.example.exidofflinealbums.Audio472459.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.example.exidofflinealbums.Audio472459.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.example.exidofflinealbums.PlaylistManager.extra.FILENAME";
	// Extra parameter containing a playlist's ID.
	private static final String EXTRA_PLAYLIST_ID = "com.example.exidofflinealbums.PlaylistManager.extra.PLAYLIST_ID";
	// Extra parameter: how old a playlist may be.
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.exidofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.exidofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.example.exidofflinealbums.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.exidofflinealbums.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.exidofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.exidofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.example.exidofflinealbums.PlaylistManager.extra.STATUS";

	/**
	 * Static, so it outlives one service instance; it is set by a successful load or expand, or by
	 * setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Only ever set to true, in onStartCommand; after that, every load or expand handled by the
	 * same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads;
	 * when this extra is absent the default is one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472459_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, failed, stale, not found or hits an IOException.
	 * After a cancel the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus failureStatus;
			try {
				// Taken before load(), so the age is measured from when loading started.
				long millisNow = System.currentTimeMillis();
				// The loader can be cancelled from onStartCommand while load runs, which is
				// checked next.
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					// No status is set here on cancel; onHandleIntent sees the cancel and sets
					// CANCELLED_LOADING.
					return playlist;
				}
				long fileAge = millisNow - loader.timestamp;
				// Only applies when maxAgeMillis > 0. A timestamp in the future also counts as
				// stale. Example: max 86,400,000 (one day) and a file written 25 hours ago gives
				// an age of 90,000,000, so the result is STALE.
				if (maxAgeMillis > 0L && (fileAge < 0L || fileAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				failureStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				failureStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(failureStatus);
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN when nothing is stored; valueOf
	 * throws IllegalArgumentException if the stored text is not an enum constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"com.example.exidofflinealbums.Audio472459.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			String statusString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusString);
		}
		return result;
	}

	/**
	 * This prefix starts every ACTION_ string, so a receiver can recognise this service's actions
	 * by it.
	 */
	public static String getActionPrefix() {
		return "com.example.exidofflinealbums.Audio472459.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename and an IOException from save all end in
	 * ERROR_SAVING plus an error broadcast; only a completed save sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(ACTION_PLAYLIST_SAVED);
				savedIntent.addCategory("android.intent.category.DEFAULT");
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(savedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the in-memory field and the shared preference together; commit writes synchronously,
	 * so the value is stored before the caller's next step.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences sharedPreferences = this.getSharedPreferences(
				"com.example.exidofflinealbums.Audio472459.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistID) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory("android.intent.category.DEFAULT");
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, not the field, so they work from any context without
	 * a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus pStatus = getStatus(context);
		return ((pStatus == PlaylistStatus.LOADING) || (pStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus pStatus = getStatus(context);
		return ((pStatus == PlaylistStatus.SAVING) || (pStatus == PlaylistStatus.EXPANDING));
	}

	public Audio472459_PlaylistManager() {
		super("Audio472459_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader, which then does the save, is left alone.
		// Otherwise a pending or running loader is cancelled, and a pending or running expander is
		// cancelled in either case.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = null;
				// A missing extra means one day; createLoadIntent always passes 0, which loads the
				// file regardless of age.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked even when loadPlaylist returned a playlist, so a cancel that lands after
				// loading still wins and no PLAYLIST_LOADED is sent.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory("android.intent.category.DEFAULT");
						currentPlaylist = playlist;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
				} else {
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent.addCategory("android.intent.category.DEFAULT");
					// The status tells receivers why the load failed, for example STALE, NOT_FOUND
					// or ERROR_LOADING as set in loadPlaylist.
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Read once into a local so that a concurrent setCurrentPlaylist cannot swap the
				// source list mid-expand.
				final Playlist originalList = currentPlaylist;
				if (originalList == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String originalID = originalList.id;
				Resources resources = null;
				// The IDs default to 0 when absent; Resources.getStringArray throws
				// Resources.NotFoundException for an ID it cannot find, and that is not caught
				// here.
				final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, since "".equals(null) is false; with the flag
				// set, savePlaylist then rejects it and reports ERROR_SAVING.
				boolean saveAfterIsRequested = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalList.id);
					return;
				} else if (originalList != null
						&& (resources = this.getResources()) != null) {
					expander = new Playlist.PlaylistExpander(originalList.id,
							originalList.title);
					if (expander != null) {
						final String[] fileNames = resources
								.getStringArray(filesArrayId);
						final String[] titles = resources
								.getStringArray(titlesArrayId);
						final String[] descriptions = resources
								.getStringArray(descriptionsArrayId);
						final String[] trackTypesString = resources
								.getStringArray(trackTypesArrayId);

						expander.title = originalList.title;
						expander.artist = originalList.artist;
						expander.description = originalList.description;
						expander.artwork = originalList.artwork;
						playlist = expander.addTracks(fileNames, titles, descriptions,
								trackTypesString).build();
					}
				}
				// A cancel from onStartCommand during addTracks or build is reported even if a
				// playlist was built.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalID);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded list, which holds the tracks.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory("android.intent.category.DEFAULT");
						// The expanded list replaces the current one, so a later SAVE writes the
						// expanded version.
						currentPlaylist = playlist;
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistExpandedIntent);
					}
					// Runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED before
					// PLAYLIST_SAVED or an error.
					if (saveAfterIsRequested) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalID);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if it is null, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread as soon as the intent arrives, while a request may still be
			// running on the worker thread, so the flags set here reach that running work.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf ends the service, and onDestroy then repeats the loader and expander
				// cancellation.
				this.stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
