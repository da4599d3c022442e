/*
 * Runs playlist loads, expansions and saves on an IntentService worker thread, choosing the work
 * by the intent's action, which is getActionPrefix() plus LOAD, EXPAND, SAVE or CANCEL. Each step
 * passes a PlaylistStatus to setStatus, which keeps it in a volatile field and also persists it
 * under the "STATUS" preference, so the static isLoading/isSaving/isExpanding helpers can read
 * progress from any ContextWrapper. Results go out as local broadcasts: PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR. The static currentPlaylist
 * links the steps: a successful load or expand sets it, and expand and save read it, so they
 * report an error when nothing has been loaded or set first. CANCEL is handled in onStartCommand
 * on the main thread, by flagging whatever loader or expander is currently running.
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

public class Audio472457_PlaylistManager extends IntentService
{
	/**
	 * Holds the last value given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED extra
	 * read this field, while the static helpers read the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel this
	 * expander while onHandleIntent is still using it on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by a CANCEL intent and never cleared, so it also stops intents that are already
	 * queued on this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives the service instance and is shared with callers of getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio472457_PlaylistManager()
	{
		super("Audio472457_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
	 * onHandleIntent uses DateUtils.DAY_IN_MILLIS.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio472457_PlaylistManager.class);

		intent.putExtra("com.example.exidofflinealbums.PlaylistManager.extra.FILENAME", filename);

		intent.putExtra("com.example.exidofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns null when the read is cancelled or fails, or the file is stale, missing or
	 * unreadable. A cancelled read leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		PlaylistStatus status;
		// Stored in the field before the blocking read so that a CANCEL arriving during load can
		// mark this loader as cancelled.
		loader = new Playlist.PlaylistLoader();

		Playlist playlist = null;

		if (loader != null)
		{
			try
			{
				// The clock is read before the load, so age is measured from the start of the
				// read.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return null;

				// Example with the one-day default of 86,400,000 ms: a timestamp 25 hours old
				// gives an age of 90,000,000, which is STALE, and a future timestamp gives a
				// negative age, which is also STALE.
				long age = now - loader.timestamp;

				if (maxAgeMillis > 0L)
					if ((age < 0) || (age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}

				playlist = loader.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				// AudioService hears of the new playlist before onHandleIntent sends its
				// broadcast.
				AudioService.onPlaylistLoaded(playlist);

				return playlist;
			}
			catch (FileNotFoundException e)
			{
				// Held in a local variable so that setStatus below runs once for either exception.
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}

		// Reached only after an exception, so playlist is still null here.
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Returns UNKNOWN when the key was never written.
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.example.exidofflinealbums.Audio472457.PlaylistManager", MODE_PRIVATE);

		if ((preferences != null) && (preferences.contains("STATUS")))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	public static String getActionPrefix()
	{
		return "com.example.exidofflinealbums.Audio472457.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String outputFilename)
	{
		if ((playlist == null) || (outputFilename == null) || ("".equals(outputFilename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFilename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// This replaces any load loader in the field; onDestroy skips cancelling it while status
		// is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null)
			return;

		try
		{
			loader.save(this, outputFilename);

			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.putExtra("com.example.exidofflinealbums.PlaylistManager.extra.FILENAME", outputFilename);
			broadcastManager.sendBroadcast(intent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFilename, null);
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.example.exidofflinealbums.Audio472457.PlaylistManager", MODE_PRIVATE);
		SharedPreferences.Editor editor = null;

		if (preferences != null)
		{
			editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows, and a receiver calling getStatus sees it.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		// Carries the current status, so each caller sets the status before calling this method.
		intent.putExtra("com.example.exidofflinealbums.PlaylistManager.extra.STATUS", this.status.name());

		if (filename != null)
			intent.putExtra("com.example.exidofflinealbums.PlaylistManager.extra.FILENAME", filename);

		if (playlistId != null)
			intent.putExtra("com.example.exidofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return PlaylistStatus.EXPANDING == getStatus(contextWrapper);
	}

	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (PlaylistStatus.LOADING == currentStatus) || (PlaylistStatus.EXPANDING == currentStatus);
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return (PlaylistStatus.SAVING == currentStatus) || (PlaylistStatus.EXPANDING == currentStatus);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running save is left to finish; only a load or an expansion is cancelled when the
		// service is torn down.
		if (this.status != PlaylistStatus.SAVING)
			if ((this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
			this.expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				// Persisted first so that isLoading is true even if the filename check below fails
				// right after.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.example.exidofflinealbums.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the caller left the extra out.
				long maxAgeMillis = intent.getLongExtra("com.example.exidofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Any of the three cancellation sources sends CANCELLED_LOADING on the ERROR
				// broadcast instead of PLAYLIST_NOT_LOADED.
				if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null)
				{
					if (playlist != null)
					{
						intent = new Intent();
						intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						intent.addCategory("android.intent.category.DEFAULT");
						// Set before the broadcast so a receiver that calls getCurrentPlaylist
						// gets this playlist.
						currentPlaylist = playlist;
						intent.putExtra("com.example.exidofflinealbums.PlaylistManager.extra.FILENAME", filename);
						intent.putExtra("com.example.exidofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcastManager.sendBroadcast(intent);
					}
				}
				else
				{
					intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					intent.addCategory("android.intent.category.DEFAULT");
					// Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the
					// read was cancelled.
					intent.putExtra("com.example.exidofflinealbums.PlaylistManager.extra.STATUS", this.status.name());
					intent.putExtra("com.example.exidofflinealbums.PlaylistManager.extra.FILENAME", filename);
					this.broadcastManager.sendBroadcast(intent);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on whatever an earlier load or setCurrentPlaylist left in the
				// static field.
				Playlist basePlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;

				if (basePlaylist != null)
				{
					String playlistId = basePlaylist.id;

					// A missing extra leaves 0, which is not a valid resource id, so the
					// getStringArray call below needs all four of these ids.
					int filesResId = intent.getIntExtra("com.example.exidofflinealbums.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.example.exidofflinealbums.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.example.exidofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

					int trackTypesResId = intent.getIntExtra("com.example.exidofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.example.exidofflinealbums.PlaylistManager.extra.FILENAME");

					// Example: a null filename passes this test because "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.example.exidofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else if (basePlaylist != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);

							if (this.expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The base playlist's metadata is copied over, and the tracks come
								// from the four string arrays read above.
								this.expander.description = basePlaylist.description;
								this.expander.artist = basePlaylist.artist;
								this.expander.album = basePlaylist.album;
								this.expander.artwork = basePlaylist.artwork;

								expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after build, so a CANCEL during expansion discards the result.
					if ((this.expander != null) && (this.expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							intent = new Intent();
							intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							intent.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = expandedPlaylist;
							intent.putExtra("com.example.exidofflinealbums.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

							this.broadcastManager.sendBroadcast(intent);
						}

						// Runs after the EXPANDED broadcast, so the status goes from EXPANDED to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// No base playlist, so the error broadcast carries neither a filename nor an
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				// savePlaylist may replace this status with ERROR_SAVING straight away if there is
				// no playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.example.exidofflinealbums.PlaylistManager.extra.FILENAME"));
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
				; // cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as soon as the intent arrives, so a CANCEL can reach a loader or
		// expander that is busy on the worker thread.
		if ((intent != null) && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())))
		{
			this.cancelled = true;

			if (this.loader != null)
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (this.expander != null)
			{
				this.expander.cancel();
			}

			// Asks the system to stop the service, which leads to onDestroy; the CANCEL intent
			// still reaches onHandleIntent, which does nothing with it.
			stopSelf();
		}

		// Every intent, including CANCEL, is passed on to IntentService so it is queued for the
		// worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
