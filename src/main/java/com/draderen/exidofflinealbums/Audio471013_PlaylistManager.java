/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file and checks its
 * age, EXPAND builds a fuller playlist from the current one plus string-array resources, and SAVE
 * writes the current playlist to a file. Each step stores its PlaylistStatus in shared
 * preferences, where the static is* helpers read it, and reports through local broadcasts named
 * from getActionPrefix(). The static currentPlaylist links the steps: LOAD and EXPAND replace it,
 * and EXPAND and SAVE read it. CANCEL is caught in onStartCommand on the main thread and sets
 * volatile state that the worker checks after each step.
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

public class Audio471013_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives the service instance. It is set by a successful LOAD or EXPAND or by
	 * setCurrentPlaylist, and read by later EXPAND and SAVE requests.
	 */
	private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by CANCEL and read on the worker thread. Nothing clears it, so
     * any later LOAD or EXPAND on this instance also ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander of the current step are kept in fields so that onStartCommand and
     * onDestroy can cancel them from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    static Intent createLoadIntent (Context context, String playlistFile) {
    	Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio471013_PlaylistManager.class);
    	intent.putExtra("com.example.exidofflinealbums.PlaylistManager.extra.FILENAME", playlistFile);
    	// A max age of 0 turns off the staleness check. Without the extra, onHandleIntent uses
    	// DateUtils.DAY_IN_MILLIS.
    	intent.putExtra("com.example.exidofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return intent;
    }
    
    /**
     * Reads the file, then rejects it as STALE if its timestamp is older than maxAgeMillis or lies
     * in the future; otherwise the playlist is handed to AudioService and returned. Example: a
     * one-day limit and a file saved 25 hours earlier give STALE and null.
     */
    private Playlist loadPlaylist (String playlistFile, long maxAgeMillis) {
    	playlistStore = new Playlist.PlaylistLoader();
    	Playlist result = null;
    	if (playlistStore != null)
    	{
	    	try {
	    		// The time is taken before the read, so the time spent reading does not add to the
	    		// file's age.
	    		long time = System.currentTimeMillis();
	    		playlistStore.load(this, playlistFile);
				
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long fileAge = time - playlistStore.timestamp;
					if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						result = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
						return result;
					}
				} else if (playlistStore.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		// Null when the reader was cancelled or reported an error. A cancel leaves the status as it
		// was, usually LOADING.
		return result;
    }
    
    /**
     * Lets components outside the service see the status that setStatus stored, and gives UNKNOWN
     * when nothing has been stored yet. valueOf throws if the stored text is not an enum constant
     * name.
     */
    static PlaylistStatus readStatus (ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPref = context.getSharedPreferences("com.example.exidofflinealbums.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
    	if (sharedPref != null && sharedPref.contains("STATUS"))
    		result = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	
    	return result;
    }

    public Audio471013_PlaylistManager() {
		super("Audio471013_PlaylistManager");
	}
    
    public static String getActionPrefix() {
		return "com.example.exidofflinealbums.Audio471013.PlaylistManager.";
	}
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Broadcasts PLAYLIST_SAVED on success. It sets ERROR_SAVING and broadcasts an error when the
     * playlist is null, the file name is null or empty, or the write throws.
     */
    private void savePlaylist(Playlist playlist, String playlistFile) {
    	boolean saved = false;
		
    	if (playlist != null && playlistFile != null && !"".equals(playlistFile))
    	{
	    	setStatus(PlaylistStatus.SAVING);
	    	
	    	playlistStore = new Playlist.PlaylistLoader(playlist);
	    	
	    	if (playlistStore == null)
	    		return;
			try {
				playlistStore.save(this, playlistFile);
	            saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
		
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			Intent sendIntent = new Intent();
			sendIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
			sendIntent.putExtra("com.example.exidofflinealbums.PlaylistManager.extra.FILENAME", playlistFile);
			broadcastManager.sendBroadcast(sendIntent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFile, null);
		}
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading (ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isBusy (ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Keeps the status in the field for this instance and in shared preferences for readStatus;
     * commit finishes the write before returning.
     */
    private void setStatus (PlaylistStatus status) {
    	this.status = status; 
    	SharedPreferences sharedPref = getSharedPreferences("com.example.exidofflinealbums.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
    	if (sharedPref != null) {
    		SharedPreferences.Editor editor = sharedPref.edit();
    		if (editor != null) {
    			editor.putString("STATUS", this.status.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * The broadcast carries the current status name, so callers set the failure status first.
     */
    private void broadcastError (String playlistFile, String playlistId) {
    	Intent sendIntent = new Intent();
		sendIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendIntent.putExtra("com.example.exidofflinealbums.PlaylistManager.extra.STATUS", this.status.name());
		if (playlistFile != null)
			sendIntent.putExtra("com.example.exidofflinealbums.PlaylistManager.extra.FILENAME", playlistFile);
		if (playlistId != null)
			sendIntent.putExtra("com.example.exidofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(sendIntent);
    }
	
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A save in progress is left to finish, while a pending or running load is marked
    	// cancelled.
    	if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
    		playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
    		playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored before anything else so that isLoading reports true while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFile = intent.getStringExtra("com.example.exidofflinealbums.PlaylistManager.extra.FILENAME");
                final long maxAgeMillisecs = intent.getLongExtra("com.example.exidofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                
                if (playlistFile == null || "".equals(playlistFile)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(playlistFile, null);
                	return;
                }
                
                Playlist playlist = loadPlaylist (playlistFile, maxAgeMillisecs);
            	// Cancellation is checked after the read, so a CANCEL that arrives mid-read turns
            	// even a successful load into CANCELLED_LOADING. playlistExpander may still hold
            	// the expander from an earlier EXPAND, and its cancel state counts here too.
            	if (cancelled || playlistStore != null && playlistStore.isCancelled() ||playlistExpander != null && playlistExpander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(playlistFile, null);
            		return;
            	}
        		if (playlist != null) {
					if (playlist != null) {
		                Intent sendIntent = new Intent();
		    			sendIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		    			sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			// currentPlaylist is replaced before the broadcast, so receivers that call
		    			// getCurrentPlaylist see the new playlist.
		    			currentPlaylist = playlist;
		    			sendIntent.putExtra("com.example.exidofflinealbums.PlaylistManager.extra.FILENAME", playlistFile);
		    			sendIntent.putExtra("com.example.exidofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		    			broadcastManager.sendBroadcast(sendIntent);
					}
					return;
				} else {
	                // The status extra tells receivers why nothing was loaded, for example STALE,
	                // NOT_FOUND or ERROR_LOADING.
	                Intent sendIntent = new Intent();
	    			sendIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	    			sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			sendIntent.putExtra("com.example.exidofflinealbums.PlaylistManager.extra.STATUS", this.status.name());
					sendIntent.putExtra("com.example.exidofflinealbums.PlaylistManager.extra.FILENAME", playlistFile);
	    			broadcastManager.sendBroadcast(sendIntent);
					return;
				}
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Works from the playlist the last LOAD or EXPAND left in currentPlaylist; without
            	// one, the request ends in ERROR_EXPANDING.
            	Playlist base = currentPlaylist;
            	Playlist expanded = null;
            	if (base != null) {
            		final String playlistId = base.id;
                    // Every resource id must be supplied: the default 0 is no valid resource, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra("com.example.exidofflinealbums.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.example.exidofflinealbums.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.example.exidofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.example.exidofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String expansionFile = intent.getStringExtra("com.example.exidofflinealbums.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag and a file name that is not empty. A null name
                    // still passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveExpandedPlaylist = !"".equals(expansionFile) && intent.getBooleanExtra("com.example.exidofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, base.id);
            			return;
                	} else if (base != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(base.id, base.title);
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(typesResId);
								playlistExpander.description = base.description;
								playlistExpander.artwork = base.artwork;
	                            playlistExpander.category = base.category;
	                            playlistExpander.version = base.version;
	                            // The new playlist copies id, title, description, artwork,
	                            // category and version from the base, and takes its tracks from
	                            // the four resource arrays.
	                            expanded = playlistExpander.addTracks(files, titles, descriptions, types).build();
							}
						}
					} 
                    
                	// A cancel during the build outranks the result, even when a playlist was
                	// produced.
                	if (playlistExpander != null && playlistExpander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
                		return;
                	}
                	
                	if (expanded != null) {
                		// EXPANDED is set before the optional save; savePlaylist then moves the
                		// status on to SAVING and then SAVED or ERROR_SAVING.
                		setStatus(PlaylistStatus.EXPANDED);
                		// The service is given the expanded playlist, which holds the tracks.
                		AudioService.onPlaylistExpanded(expanded);
                		if (expanded != null) {
                			Intent sendIntent = new Intent();
        	    			sendIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        	    			sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	    			currentPlaylist = expanded;
		        			sendIntent.putExtra("com.example.exidofflinealbums.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
		        			broadcastManager.sendBroadcast(sendIntent);
                		}
                		if (saveExpandedPlaylist) {
                			savePlaylist (expanded, expansionFile);
                		}
                	} else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, playlistId);
            			return;
                	}
            		
                	
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
            	}
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            	// Saves the static currentPlaylist; savePlaylist sets SAVING again itself when its
            	// inputs are valid.
            	setStatus(PlaylistStatus.SAVING);
            	final String playlistFile = intent.getStringExtra("com.example.exidofflinealbums.PlaylistManager.extra.FILENAME");
            	
            	savePlaylist(currentPlaylist, playlistFile);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread for every start request before the intent is queued for
     * onHandleIntent, which is how CANCEL reaches work that is already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
			final String action = intent.getAction();
			// Cancel right away instead of waiting in the intent queue
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// stopSelf asks the system to stop the service; onDestroy then cancels any loader
				// or expander still pending or running.
				stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
    }
}
