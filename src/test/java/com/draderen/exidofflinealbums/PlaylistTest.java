/*
 * Covers playlist persistence and playback through the audio service. Tests share the service's
 * static playlist and a cache registered under the key "c". setUp clears both before each test,
 * and play() names "c" in its intent. full() builds a playlist whose every field differs from its
 * default, so a field lost in saving or loading shows up in the comparison. Playback is observed
 * through the shadow of the service's private player, which is read by reflection. Robolectric's
 * fake media durations drive the track changes.
 */
package com.draderen.exidofflinealbums;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Without these resets, a playlist or cache left by an earlier test would still be seen,
     * because both are set through static calls.
     */
    @Before
    public void setUp() {
        Host.start();
        AudioService.onPlaylistLoaded(null);
        AudioCacheService.putCache("c", null);
    }

    private static MediaPlayer player() {
        return ReflectionHelpers.getField(Host.service(AudioService.class), "player");
    }

    /**
     * Returns the data source only while the player is in the STARTED state, so a waiting
     * condition compares against real playback rather than a prepared or stopped player. Returns
     * null when no player exists.
     */
    static DataSource playing() {
        MediaPlayer p = player();
        return p != null && shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED
                ? shadowOf(p).getDataSource() : null;
    }

    /**
     * The cache filename "c" is the same key that setUp and the tests use with putCache.
     */
    static void play(int track) {
        Host.app().startService(new Intent(AudioService.ACTION_PLAY, null, Host.app(), AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK, track).putExtra(AudioService.EXTRA_AUDIO_CACHE_FILENAME, "c"));
    }

    static Playlist full() {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("id", "T");
        e.description = "D"; e.artist = "Ar"; e.album = "Al"; e.artwork = "W"; e.category = "C";
        e.version = 3; e.currentTrack = 1; e.currentPosition = 42; e.repeatMode = 2; e.shuffle = true;
        return e.addTracks(new String[]{"a.mp3", "b.mp3"}, new String[]{"A", "B"}, new String[]{"da", "db"},
                new String[]{"t1", "t2"}).build();
    }

    @Test
    public void savedFileReadsBackWithItsSaveTime() throws IOException {
        Playlist p = full();
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).save(Host.app(), "f");
        long after = System.currentTimeMillis();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(Host.app(), "f");
        Playlist r = loader.getPlaylist(Host.app());
        // Checking the original as well as the reloaded copy shows that saving leaves the playlist
        // unchanged and that loading restores every field. Tracks are compared joined as
        // file|title|description|fourth value.
        for (Playlist q : new Playlist[]{p, r})
            assertEquals(Arrays.asList("id", "T", "D", "Ar", "Al", "W", "C", 3, 1, 42, 2, true,
                            List.of("a.mp3|A|da|t1", "b.mp3|B|db|t2")),
                    Arrays.asList(q.id, q.title, q.description, q.artist, q.album, q.artwork, q.category, q.version,
                            q.currentTrack, q.currentPosition, q.repeatMode, q.shuffle, PlaylistManagerTest.tracks(q)));
        // The loader's timestamp must lie between the clock readings taken around save. For
        // example, before 1000 and after 1003 allow any value from 1000 to 1003.
        assertTrue(loader.timestamp >= before && loader.timestamp <= after);
    }

    @Test
    public void cancelledLoaderDoesNothing() throws IOException {
        // "f" is written first so that a load which did run would find a file; the null result
        // then comes from the cancelled state alone.
        new Playlist.PlaylistLoader(new Playlist()).save(Host.app(), "f");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader(), saver = new Playlist.PlaylistLoader(full());
        loader.state = saver.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(Host.app(), "f");
        saver.save(Host.app(), "g");
        assertNull(loader.getPlaylist(Host.app()));
        assertTrue(loader.isCancelled() && saver.isCancelled());
        // A cancelled save must not create its file at all.
        assertFalse(new File(Host.app().getFilesDir(), "g").exists());
    }

    @Test
    public void playsCachedCopyThenNextFromServerAndStops() throws IOException {
        AudioService.onPlaylistLoaded(full());
        String server = Host.app().getString(R.string.audio_server_url);
        AudioCacheMap cache = new AudioCacheMap(null);
        // Only a.mp3 is marked downloaded, keyed as server URL plus file name, so track 0 should
        // come from the local file and track 1 from the server.
        cache.setDownloaded(server + "a.mp3", true);
        cache.setFileName(server + "a.mp3", "a.mp3");
        File copy = new File(cache.getPath(server + "a.mp3"));
        copy.getParentFile().mkdirs();
        assertTrue(copy.createNewFile());
        AudioCacheService.putCache("c", cache);
        DataSource first = DataSource.toDataSource(copy.getPath()), next = DataSource.toDataSource(server + "b.mp3");
        // MediaInfo gives the first track a duration of 100 ms and no preparation delay. The
        // second track lasts 10000 ms, so it is still playing when checked.
        ShadowMediaPlayer.addMediaInfo(first, new MediaInfo(100, 0));
        ShadowMediaPlayer.addMediaInfo(next, new MediaInfo(10000, 0));

        play(0);
        assertTrue(Host.until(() -> first.equals(playing()), 5000));
        // Advancing the main looper 200 ms passes the first track's 100 ms end, letting its
        // completion start the next track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(Host.until(() -> next.equals(playing()), 5000));
        // Kept before stopping, because the service's field becomes null after the stop and the
        // released player's state is checked afterwards.
        MediaPlayer playing = player();
        Host.app().startService(new Intent(AudioService.ACTION_STOP, null, Host.app(), AudioService.class));
        assertTrue(Host.until(() -> player() == null, 5000));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
    }
}
