package com.draderen.exidofflinealbums;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * The app's player. The playlist managers hand it the album it plays; PLAY plays one of its
 * tracks, from the downloaded copy where the album's cache has one, else from the audio server,
 * and goes on with the next track at the end of each; STOP stops.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.draderen.exidofflinealbums.AudioService.action.PLAY";
    static final String ACTION_STOP = "com.draderen.exidofflinealbums.AudioService.action.STOP";
    static final String EXTRA_TRACK = "com.draderen.exidofflinealbums.extra.TRACK";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.draderen.exidofflinealbums.extra.AUDIO_CACHE_FILENAME";

    private static volatile Playlist playlist;

    private MediaPlayer player;
    private String cacheFilename;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /** A track's URL: the audio server setting followed by its file name. */
    static String url(Context context, AudioItem item) {
        return context.getString(R.string.audio_server_url) + item.fileName;
    }

    /** Where a track plays from: its downloaded file if there is one, else its URL. */
    private String source(AudioItem item) {
        String url = url(this, item);
        AudioCacheMap cache = AudioCacheService.getCache(cacheFilename);
        if (cache != null && cache.isDownloaded(url) && new File(cache.getPath(url)).exists())
            return cache.getPath(url);
        return url;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            play(intent.getIntExtra(EXTRA_TRACK, 0));
        } else if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            release();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void play(final int track) {
        release();
        final Playlist album = playlist;
        if (album == null || track < 0 || track >= album.tracks.size())
            return;
        player = new MediaPlayer();
        player.setOnPreparedListener(MediaPlayer::start);
        player.setOnCompletionListener(mp -> play(track + 1));
        try {
            player.setDataSource(source(album.tracks.get(track)));
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            release();
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
