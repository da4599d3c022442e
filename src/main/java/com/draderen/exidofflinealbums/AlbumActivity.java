/*
 * Drives one album screen: it gets the album's playlist through a playlist manager service, lists
 * the tracks with their offline state from the bound AudioCacheService, and starts playback and
 * the track-info dialogs. onCreate registers the receiver and binds the service, then shows a
 * playlist the manager already holds or asks the manager to load the saved one. A
 * PLAYLIST_NOT_LOADED broadcast leads to expand(), and PLAYLIST_LOADED or PLAYLIST_EXPANDED leads
 * to show(). Cache broadcasts and the service connection only redraw the rows. The subclass
 * callbacks fill the dialog text through setTrackInfo and set the flag read by trackInfoShown()
 * before calling showDialog(2).
 */
package com.draderen.exidofflinealbums;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * What the six album screens share: the album's artwork, title and tracks; a tap plays a track,
 * a long press shows its track info (dialog 2, with dialog 3 while the tags are read), and each
 * row's button downloads, cancels or deletes the track's offline copy. Each album names its
 * playlist manager, its data and its own callback objects.
 */
abstract class AlbumActivity extends Activity implements ServiceConnection {
    /**
     * Prefix of the cache broadcasts; onCreate appends each action name to it, as in the prefix
     * followed by STATUS_CHANGE.
     */
    private static final String AUDIO_CACHE = "com.draderen.exidofflinealbums.AudioCache.broadcast.";

    /**
     * Names both files, e.g. "Audio471013" gives "Audio471013.playlist" and "Audio471013.cache".
     */
    final String albumId;
    /**
     * Service class that expand() sends its EXPAND intent to.
     */
    private final Class<?> manager;
    /**
     * Resource ids for the title text, the four arrays sent with EXPAND, and the artwork drawable.
     */
    private final int titleRes, filesRes, titlesRes, descriptionsRes, typesRes, artworkRes;
    /** The prefix of the EXPAND intent's extras. */
    String extraPrefix = "com.example.exidofflinealbums.PlaylistManager.extra.";
    /**
     * Null until onServiceConnected and again after a disconnect; the adapter and showTrackInfo
     * check it, so meanwhile rows show empty cache states and disabled buttons.
     */
    AudioCacheService cacheService;
    /**
     * Set only by show(); the adapter reads its tracks.
     */
    private Playlist playlist;
    /**
     * Message of dialog 2, built by setTrackInfo and emptied by clearTrackInfo.
     */
    private String trackInfoText = "";
    private final TrackAdapter adapter = new TrackAdapter();

    /**
     * The checks run in order, so PLAYLIST_NOT_LOADED must be tested before the general prefix
     * test, which would otherwise catch it as well.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED")) {
                expand();
            } else if (action.startsWith(actionPrefix())) {
                // PLAYLIST_LOADED and PLAYLIST_EXPANDED: the playlist is read again from the
                // manager rather than taken from the intent.
                show(currentPlaylist());
            } else {
                // Each cache broadcast only redraws the rows, which read their state from the
                // service when bound.
                refreshList();
            }
        }
    };

    AlbumActivity(String albumId, Class<?> manager, int titleRes, int filesRes, int titlesRes,
                  int descriptionsRes, int typesRes, int artworkRes) {
        this.albumId = albumId;
        this.manager = manager;
        this.titleRes = titleRes;
        this.filesRes = filesRes;
        this.titlesRes = titlesRes;
        this.descriptionsRes = descriptionsRes;
        this.typesRes = typesRes;
        this.artworkRes = artworkRes;
    }

    // The album's own playlist manager, through its static methods.
    abstract Playlist currentPlaylist();

    /**
     * Stores the playlist in the manager's static state; expand() puts the base playlist there
     * before its EXPAND request.
     */
    abstract void setCurrentPlaylist(Playlist playlist);

    /**
     * Intent that asks the manager to load the named playlist file; the outcome comes back as a
     * broadcast to the receiver.
     */
    abstract Intent loadIntent(String playlistFile);

    /**
     * Start of the manager's action names, used as prefix + "broadcast.PLAYLIST_LOADED" and prefix
     * + "action.EXPAND".
     */
    abstract String actionPrefix();

    // The album's own callback objects.
    abstract ItemDownloader.ResultListener downloadListener(AudioItem item);

    abstract TrackInfoListener trackInfoListener(AudioItem item);

    /**
     * Run at once by showTrackInfo when the track has no file to read.
     */
    abstract Runnable noTrackInfo(AudioItem item);

    /**
     * Handed to TrackInfo.read as its error callback.
     */
    abstract Runnable trackInfoError();

    /** The flag that the callbacks set before showDialog(2). */
    abstract boolean trackInfoShown();

    String playlistFile() {
        return albumId + ".playlist";
    }

    String cacheFile() {
        return albumId + ".cache";
    }

    /**
     * The receiver and the binding are set up before the playlist step, so a broadcast that
     * answers the load request can already reach the receiver.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album);
        setTitle(titleRes);
        ((TextView) findViewById(R.id.album_title)).setText(titleRes);
        Glide.with(this).load(artworkRes).into((ImageView) findViewById(R.id.artwork));
        RecyclerView tracks = findViewById(R.id.tracks);
        tracks.setLayoutManager(new LinearLayoutManager(this));
        tracks.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        // Manager broadcasts are actionPrefix() + "broadcast." + name.
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"})
            filter.addAction(actionPrefix() + "broadcast." + action);
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "ERROR"})
            filter.addAction(AUDIO_CACHE + action);
        // With CATEGORY_DEFAULT in the filter, broadcasts that carry that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected follows later.
        bindService(new Intent(this, AudioCacheService.class), this, BIND_AUTO_CREATE);

        // A playlist the manager already holds is shown without loading; otherwise the load result
        // arrives through the receiver.
        if (currentPlaylist() != null)
            show(currentPlaylist());
        else
            startService(loadIntent(playlistFile()));
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations from onCreate so the finished activity gets no more broadcasts
        // or service callbacks.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(this);
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be a ServiceBinder of AudioCacheService; the cast is unchecked.
        cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
        // Points the service at this album's cache file before the rows are redrawn from it.
        cacheService.setCurrentCache(cacheFile());
        // Rows bound before the connection showed empty states and disabled buttons; this redraws
        // them.
        refreshList();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Rows bound from now on fall back to CacheItem.empty() and a disabled button.
        cacheService = null;
    }

    /** No saved playlist: the album's base playlist becomes current and is expanded and saved. */
    private void expand() {
        // The base playlist holds the album id and title; album repeats the title and artwork
        // takes the drawable's entry name, not its numeric id.
        Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(albumId, getString(titleRes));
        base.album = base.title;
        base.artwork = getResources().getResourceEntryName(artworkRes);
        // Made current before the request is sent; the PLAYLIST_EXPANDED broadcast then makes the
        // receiver show currentPlaylist().
        setCurrentPlaylist(base.build());
        // Explicit intent to the album's manager class, with the action prefix + "action.EXPAND".
        Intent intent = new Intent(actionPrefix() + "action.EXPAND", null, this, manager);
        intent.putExtra(extraPrefix + "FILES_RES_ID", filesRes);
        intent.putExtra(extraPrefix + "TITLES_RES_ID", titlesRes);
        intent.putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", descriptionsRes);
        intent.putExtra(extraPrefix + "TRACK_TYPES_RES_ID", typesRes);
        intent.putExtra(extraPrefix + "FILENAME", playlistFile());
        // Together with FILENAME, asks for the expanded playlist to be saved under playlistFile(),
        // the same name onCreate loads.
        intent.putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * Keeps the playlist for the adapter and redraws every row.
     */
    private void show(Playlist playlist) {
        this.playlist = playlist;
        refreshList();
    }

    void refreshList() {
        // Full redraw: each bound row asks the cache service again for its item.
        adapter.notifyDataSetChanged();
    }

    /** Fills the text of dialog 2: each field under its own label, the last one's label given. */
    void setTrackInfo(int lastLabel, String title, String artist, String album, String genre, String comment,
                      String last) {
        // Example: title "Intro" and a null artist give the title label, a line break, "Intro", a
        // blank line, then the artist label with an empty value; trim() drops the blank lines
        // after the last field.
        int[] labels = {R.string.label_title, R.string.label_artist, R.string.label_album, R.string.label_genre,
                R.string.label_comment, lastLabel};
        String[] values = {title, artist, album, genre, comment, last};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < labels.length; i++)
            text.append(getString(labels[i])).append('\n').append(values[i] == null ? "" : values[i]).append("\n\n");
        trackInfoText = text.toString().trim();
    }

    void clearTrackInfo() {
        // Used by the subclasses' resetState before new fields are set.
        trackInfoText = "";
    }

    /** A failed download shows the message its listener kept, or a plain one where it kept none. */
    void onItemResult(ItemResult result, String message) {
        // Only FAILED shows a toast; the row redraw below runs for every result.
        if (result.status == ItemResult.Status.FAILED)
            Toast.makeText(this, message != null ? message : getString(R.string.download_failed),
                    Toast.LENGTH_LONG).show();
        refreshList();
    }

    void play(int track) {
        // AudioService gets the playlist through its static hook before the play request, so the
        // track index refers to this playlist.
        AudioService.onPlaylistLoaded(playlist);
        // The track is a position in playlist.tracks; the album's cache file name goes along with
        // it.
        startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK, track)
                .putExtra(AudioService.EXTRA_AUDIO_CACHE_FILENAME, cacheFile()));
    }

    /** Dialog 3 while a downloaded track's tags are read; a track that is not downloaded has none. */
    void showTrackInfo(AudioItem item) {
        // Same URL that the adapter and act() use to look the track up in the cache.
        String url = AudioService.url(this, item);
        // An empty path means no usable copy: the service is not bound or the track is not marked
        // downloaded.
        String path = cacheService != null && cacheService.isDownloaded(url) ? cacheService.getFilePath(url) : "";
        // The file check catches a track marked downloaded whose file is gone.
        if (!path.isEmpty() && new File(path).exists()) {
            // The progress dialog opens before the read starts; the callbacks remove dialog 3 when
            // it ends.
            showDialog(3);
            TrackInfo.read(path, trackInfoListener(item), trackInfoError());
        } else {
            // Runs at once, with no progress dialog.
            noTrackInfo(item).run();
        }
    }

    /** The row's button: Download, Cancel or Delete by the track's CacheItem. */
    private void act(AudioItem item, CacheItem cached) {
        String url = AudioService.url(this, item);
        // A queued or running download is cancelled first, ahead of the downloaded test, matching
        // the label chosen in onBindViewHolder.
        if (cached.status == CacheItem.Status.QUEUED || cached.status == CacheItem.Status.DOWNLOADING)
            cacheService.cancelDownload(url);
        else if (cached.downloaded)
            cacheService.deleteCached(url);
        else
            ItemDownloader.download(this, cacheService, url, downloadListener(item));
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is rebuilt on each showing, since the callbacks call removeDialog(3).
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        // Dialog 2 is built only once a callback has set the flag; otherwise null is returned.
        if (id == 2 && trackInfoShown())
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        return null;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Activity keeps dialog 2 once built unless removeDialog(2) is called, so its message is
        // replaced on each showing; otherwise the first track's text would stay.
        if (id == 2)
            ((AlertDialog) dialog).setMessage(trackInfoText);
    }

    /**
     * Holds a row's title, cache state text and action button.
     */
    private final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title, state;
        final Button action;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.track_title);
            state = row.findViewById(R.id.track_state);
            action = row.findViewById(R.id.track_action);
        }
    }

    /**
     * One row per entry of playlist.tracks, each drawn from the cache service's item for the
     * track's URL.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(final TrackHolder holder, int position) {
            // Positions follow the order of playlist.tracks.
            final AudioItem item = playlist.tracks.get(position);
            // Without a bound service the row shows CacheItem.empty().
            final CacheItem cached = cacheService != null
                    ? cacheService.getItem(AudioService.url(AlbumActivity.this, item)) : CacheItem.empty();
            holder.title.setText(item.title);
            // The cache_states array needs one entry per CacheItem.Status in enum order, since the
            // ordinal is the index.
            holder.state.setText(cached.downloaded ? getString(R.string.available_offline)
                    : getResources().getStringArray(R.array.cache_states)[cached.status.ordinal()]);
            // Cancel for QUEUED or DOWNLOADING, else Delete when downloaded, else Download, in the
            // same order act() tests.
            holder.action.setText(cached.status == CacheItem.Status.QUEUED || cached.status == CacheItem.Status.DOWNLOADING
                    ? R.string.action_cancel : cached.downloaded ? R.string.action_delete : R.string.action_download);
            // Disabled until the service binds, so the button cannot reach act() from a row bound
            // without a service.
            holder.action.setEnabled(cacheService != null);
            // act() gets the state captured at binding; a cache broadcast redraws the row with the
            // new state.
            holder.action.setOnClickListener(v -> act(item, cached));
            // The position is read at click time rather than captured, so it follows later list
            // changes.
            holder.itemView.setOnClickListener(v -> play(holder.getAdapterPosition()));
            holder.itemView.setOnLongClickListener(v -> {
                showTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            // 0 before show(), which keeps onBindViewHolder from reading a null playlist.
            return playlist == null ? 0 : playlist.tracks.size();
        }
    }
}
