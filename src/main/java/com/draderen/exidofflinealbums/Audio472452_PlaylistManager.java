/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught on the main thread as they arrive. Each request first records a
 * PlaylistStatus. setStatus keeps that status both in a field and in SharedPreferences, so the
 * static is-queries can read progress from any Context. Results go out as local broadcasts
 * carrying the file name, playlist id or status name. A loaded or expanded playlist also becomes
 * the static current playlist, which is what EXPAND and SAVE work on, so a LOAD must succeed or
 * setCurrentPlaylist be called before either has anything to use.
 */
package com.draderen.exidofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472452_PlaylistManager extends IntentService {		
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark these helpers
	 * cancelled while onHandleIntent uses them on the worker thread; each load, save or expand
	 * replaces the instance.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;	
	
	/**
	 * Set by a CANCEL request and never reset, so later LOAD and EXPAND requests on this instance
	 * that get past their input checks end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status set, read by broadcastError and by the PLAYLIST_NOT_LOADED
	 * broadcast; readStatus reads the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	/**
	 * Static, so it outlives a single service instance; EXPAND and SAVE read it, and a successful
	 * LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;	
	
	public Audio472452_PlaylistManager() {
		super("Audio472452_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the stored playlist however old it is; an intent
	 * without this extra gets one day instead, the default in onHandleIntent.
	 */
	static Intent buildLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Audio472452_PlaylistManager.class);
		intent.putExtra("com.example.exidofflinealbums.PlaylistManager.extra.FILENAME", playlistFileName);					
		intent.putExtra("com.example.exidofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);			
		return intent;
	}
						
	/**
	 * Returns the playlist only when the load finished without cancel or failure and the playlist
	 * is young enough; every other path returns null and leaves the reason in status. Example:
	 * with maxAgeMillis of one hour and a timestamp two hours before now, the age of 7,200,000 ms
	 * exceeds 3,600,000, so status becomes STALE and null comes back.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
		Playlist playlist = null;		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {	
			try {
				// Taken before load, so the time spent loading doesn't count toward the playlist's
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, playlistFileName);
				
				// A cancelled load leaves the status at LOADING and a failed one sets ERROR_LOADING;
				// both return null. onHandleIntent then decides between CANCELLED_LOADING and
				// PLAYLIST_NOT_LOADED.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// A negative age, from a timestamp later than now, counts as stale unless the
					// age check is off.
					if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {				
						playlist = playlistLoader.getPlaylist(this);		
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// Caught before its parent IOException so a missing file gets its own status.
				setStatus(PlaylistStatus.NOT_FOUND);					
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);			
			}
		}
								
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preferences file and key that setStatus writes, so any Context sees the status the
		// service last committed.
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.example.exidofflinealbums.Audio472452.PlaylistManager", MODE_PRIVATE);
		
		if (preferences != null && preferences.contains("STATUS")) {			
			String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());				
			// valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(name);
		}
		
		return status;
	}

	/**
	 * Every action and broadcast name in this class starts with this prefix, so senders and
	 * receivers must build names the same way.
	 */
	public static String getPrefix() {
		return "com.example.exidofflinealbums.Audio472452.PlaylistManager.";
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE act on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio472452_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Needs a playlist and a non-empty file name. A missing input, or an IOException from save,
	 * falls through to ERROR_SAVING plus an error broadcast, while success returns early after
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the field means a CANCEL arriving now marks this saving loader rather than
			// an earlier one.
			playlistLoader = new Playlist.PlaylistLoader(playlist);						
			if (playlistLoader == null) {
				return;
			}
			try {	
				playlistLoader.save(this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);
			
				Intent intent = new Intent();
				intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.example.exidofflinealbums.PlaylistManager.extra.FILENAME", playlistFileName);					
				// broadcastManager is assigned in onCreate, which runs before any onHandleIntent.
				broadcastManager.sendBroadcast(intent);
								
				return;											
			} catch (IOException e) {
				e.printStackTrace();	
			}									
		}	
			
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}

	/**
	 * commit writes synchronously, so the new status is in preferences before any broadcast that
	 * follows it is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.example.exidofflinealbums.Audio472452.PlaylistManager", MODE_PRIVATE);
		
		if (preferences != null) {						
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}		
	}

	/**
	 * The STATUS extra comes from the status field, so callers set the status first; file name and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.exidofflinealbums.PlaylistManager.extra.STATUS", status.name());
		
		if (fileName != null)
			intent.putExtra("com.example.exidofflinealbums.PlaylistManager.extra.FILENAME", fileName);
		
		if (playlistId != null)
			intent.putExtra("com.example.exidofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}	
	
	static boolean isExpanding(ContextWrapper contextWrapper) {		
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.EXPANDING);
	}	
	
	/**
	 * These checks read the persisted status, so they work from any ContextWrapper without a
	 * reference to the running service, and they keep reporting the last value after the service
	 * stops.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {		
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {		
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
				
	@Override
	public void onCreate() {
		super.onCreate();
								
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);		
	}
		
	@Override
	public void onDestroy() {
		// A running or pending loader is marked cancelled unless status is SAVING, so a loader
		// used for saving is not marked here.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ((getPrefix() + "action.LOAD").equals(action)) {
				// Set before any check, so isLoadingOrExpanding reports true while this request is
				// handled.
				setStatus(PlaylistStatus.LOADING);
				
				String playlistFileName = intent.getStringExtra("com.example.exidofflinealbums.PlaylistManager.extra.FILENAME");							
				// An intent from buildLoadIntent carries 0 and skips the age check; without the
				// extra the limit is one day.
				long maxAgeMillis = intent.getLongExtra("com.example.exidofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				
				if (playlistFileName != null && !"".equals(playlistFileName)) {
					playlist = loadPlaylist(playlistFileName, maxAgeMillis);										
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);			
					broadcastError(playlistFileName, null);
					return;
				}
				
				// Checked after loading because a CANCEL only sets flags and the load still
				// returns normally.
				if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}

				if (playlist != null) {						
					if (playlist != null) {
						Intent intent2 = new Intent();
						intent2.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending so a receiver calling getCurrentPlaylist gets this
						// playlist.
						currentPlaylist = playlist;
						intent2.putExtra("com.example.exidofflinealbums.PlaylistManager.extra.FILENAME", playlistFileName);										
						intent2.putExtra("com.example.exidofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlist.id);			
						broadcastManager.sendBroadcast(intent2);
					}			

					return;
				}								
				
				// The STATUS extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
				Intent intent2 = new Intent();
				intent2.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				intent2.addCategory(Intent.CATEGORY_DEFAULT);
				intent2.putExtra("com.example.exidofflinealbums.PlaylistManager.extra.STATUS", status.name());
				intent2.putExtra("com.example.exidofflinealbums.PlaylistManager.extra.FILENAME", playlistFileName);
				broadcastManager.sendBroadcast(intent2);								
			} else if ((getPrefix() + "action.EXPAND").equals(action)) {
				// Expands the current playlist with track data taken from string-array resources
				// whose ids come in the intent extras.
				setStatus(PlaylistStatus.EXPANDING);
								
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
					// A missing id defaults to 0, and getStringArray throws
					// Resources.NotFoundException for an id with no resource.
					int filesResId = intent.getIntExtra("com.example.exidofflinealbums.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.example.exidofflinealbums.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.example.exidofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);	
					int trackTypeResId = intent.getIntExtra("com.example.exidofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);							
					String fileName = intent.getStringExtra("com.example.exidofflinealbums.PlaylistManager.extra.FILENAME");
					// Only an empty file name turns saving off; a null name still requests a save,
					// which savePlaylist then ends with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.example.exidofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);			
					
					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources res = getResources();
						
						if (res != null) {													
							// The expander starts from the id and title, then gets description,
							// artist, artwork and category copied before the tracks are added.
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							
							if (playlistExpander != null) {
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] desc = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypeResId);							
								
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.artist = playlistToExpand.artist;
								playlistExpander.artwork = playlistToExpand.artwork;
								playlistExpander.category = playlistToExpand.category;
								expandedPlaylist = playlistExpander.addTracks(filenames, titles, desc, trackTypes).build();
							}
						}
					}
										
					// A CANCEL that arrives during addTracks or build is seen only here, after
					// that work has returned.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);	
						return;
					}
					
					if (expandedPlaylist != null) {	
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							intent2.putExtra("com.example.exidofflinealbums.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);			
							broadcastManager.sendBroadcast(intent2);
						}								
						
						// Saving moves the status on from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);	
					}													
				} else {
					// Nothing was loaded or set as current, so the error broadcast has no playlist
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);	
					broadcastError(null, null);
				}
			} else if ((getPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever is current; when nothing is, savePlaylist reports ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;
				String fileName = intent.getStringExtra("com.example.exidofflinealbums.PlaylistManager.extra.FILENAME");			
																	
				savePlaylist(playlistToSave, fileName);
			} else if ((getPrefix() + "action.CANCEL").equals(action)) {		
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread for each start request before super queues it, so CANCEL reaches a
	 * load or expand already running on the worker. The CANCEL intent is still queued by super,
	 * and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			if ((getPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
								
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (playlistExpander != null)
					playlistExpander.cancel();
				
				// stopSelf brings the service down, which runs onDestroy's own cancel checks.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}	
}
