package com.draderen.exidofflinealbums;

import android.os.Handler;
import android.os.Looper;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

/**
 * The tags of a downloaded track, read with mp3agic.
 */
public class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * Reads the file's tags off the main thread; the TrackInfo, or null when the file has no
     * tags, goes to the listener on the main thread. A read that fails runs onError there.
     */
    static void read(final String path, final TrackInfoListener listener, final Runnable onError) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                Mp3File file = new Mp3File(path);
                ID3v1 tag = file.hasId3v2Tag() ? file.getId3v2Tag() : file.hasId3v1Tag() ? file.getId3v1Tag() : null;
                final TrackInfo info = tag == null ? null
                        : new TrackInfo(tag.getArtist(), tag.getAlbum(), tag.getGenreDescription());
                main.post(() -> listener.onTrackInfo(info));
            } catch (Exception e) {
                e.printStackTrace();
                main.post(onError);
            }
        }, "TrackInfo").start();
    }
}
