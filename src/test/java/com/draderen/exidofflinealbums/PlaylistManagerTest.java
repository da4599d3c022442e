/*
 * Runs the same tests against six playlist manager services. Each is given as an M holding its
 * class and its own methods for building a load intent, reading the stored status and testing
 * loading or saving. setUp derives the action prefix and the extra-key prefix from each manager's
 * load intent, so actions, extras and broadcast names are spelled per manager. It also clears the
 * current playlist, the player's playlist and the stored status. send() starts a job, then waits
 * through Host.until for a reply on LocalBroadcastManager. getCurrentPlaylist, setCurrentPlaylist
 * and isExpanding are reached by reflection, as the record does not carry them.
 */
package com.draderen.exidofflinealbums;

import static org.junit.Assert.*;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Service;
import android.content.*;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.util.*;
import java.util.function.*;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Method references differ per manager because the six name their load and status methods
     * differently.
     */
    record M(Class<? extends Service> cls, BiFunction<Context, String, Intent> load,
             Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper> loading,
             Predicate<ContextWrapper> saving) {
        @Override
        public String toString() {
            // The simple class name becomes the test's display name through name = "{0}".
            return cls.getSimpleName();
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][]{
            {new M(Audio471013_PlaylistManager.class, Audio471013_PlaylistManager::createLoadIntent,
                Audio471013_PlaylistManager::readStatus, Audio471013_PlaylistManager::isLoading,
                Audio471013_PlaylistManager::isBusy)},
            {new M(Audio472452_PlaylistManager.class, Audio472452_PlaylistManager::buildLoadIntent,
                Audio472452_PlaylistManager::readStatus, Audio472452_PlaylistManager::isLoadingOrExpanding,
                Audio472452_PlaylistManager::isSavingOrExpanding)},
            {new M(Audio472455_PlaylistManager.class, Audio472455_PlaylistManager::createLoadIntent,
                Audio472455_PlaylistManager::getStatus, Audio472455_PlaylistManager::isLoading,
                Audio472455_PlaylistManager::isSaving)},
            {new M(Audio472457_PlaylistManager.class, Audio472457_PlaylistManager::createLoadIntent,
                Audio472457_PlaylistManager::getStatus, Audio472457_PlaylistManager::isLoading,
                Audio472457_PlaylistManager::isSaving)},
            {new M(Audio472459_PlaylistManager.class, Audio472459_PlaylistManager::createLoadIntent,
                Audio472459_PlaylistManager::getStatus, Audio472459_PlaylistManager::isLoadingOrExpanding,
                Audio472459_PlaylistManager::isSavingOrExpanding)},
            {new M(Audio472461_PlaylistManager.class, Audio472461_PlaylistManager::createLoadIntent,
                Audio472461_PlaylistManager::getStatus, Audio472461_PlaylistManager::isLoading,
                Audio472461_PlaylistManager::isSaving)}});
    }

    private final M m;
    // Prefixes as the manager's own load intent spells them.
    private String pre, ex;
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };

    public PlaylistManagerTest(M m) {
        this.m = m;
    }

    @Before
    public void setUp() {
        Host.start();
        Intent load = m.load().apply(Host.app(), "");
        // For a load action such as "pkg.action.LOAD" this leaves "pkg.", the prefix shared by all
        // actions and broadcasts.
        pre = load.getAction().replace("action.LOAD", "");
        // The extra-key prefix is whatever precedes "FILENAME" in the first matching key. get()
        // throws if the load intent has no such key.
        ex = load.getExtras().keySet().stream().filter(k -> k.endsWith("FILENAME")).findFirst().get()
                .replace("FILENAME", "");
        set(null);
        // Clears the player's playlist, so no earlier test's playlist carries over.
        AudioService.onPlaylistLoaded(null);
        store(null);
        IntentFilter filter = new IntentFilter();
        for (String a : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" "))
            filter.addAction(pre + "broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(Host.app()).unregisterReceiver(receiver);
    }

    // Audio472455 keeps its status under its action prefix, the others without the last dot.
    private void store(PlaylistStatus s) {
        // Storing null removes the key in SharedPreferences, so stored() falls back to UNKNOWN.
        // commit writes before the next read.
        for (String name : new String[]{pre, pre.substring(0, pre.length() - 1)})
            Host.app().getSharedPreferences(name, 0).edit().putString("STATUS", s == null ? null : s.name()).commit();
    }

    private Intent action(String a) {
        return new Intent(pre + "action." + a, null, Host.app(), m.cls());
    }

    private Intent expand() {
        // Asks to expand the current playlist with album 471013's resource arrays, then save it as
        // e.json.
        return action("EXPAND").putExtra(ex + "FILES_RES_ID", R.array.files_471013)
                .putExtra(ex + "TITLES_RES_ID", R.array.titles_471013)
                .putExtra(ex + "DESCRIPTIONS_RES_ID", R.array.descriptions_471013)
                .putExtra(ex + "TRACK_TYPES_RES_ID", R.array.types_471013)
                .putExtra(ex + "FILENAME", "e.json").putExtra(ex + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent got(String reply) {
        // Matches by suffix so the manager's prefix doesn't matter, and returns the first match or
        // null.
        return got.stream().filter(i -> i.getAction().endsWith("." + reply)).findFirst().orElse(null);
    }

    private Intent send(Intent intent, String reply) {
        // Clearing first keeps a reply from an earlier job from satisfying the wait.
        got.clear();
        Host.app().startService(intent);
        assertTrue(reply, Host.until(() -> got(reply) != null, 5000));
        return got(reply);
    }

    private Intent load(String file, long maxAge, String reply) {
        Intent intent = m.load().apply(Host.app(), file);
        // A maxAge of 0 leaves the extra out altogether.
        if (maxAge > 0)
            intent.putExtra(ex + "MAX_AGE_MILLISECS", maxAge);
        return send(intent, reply);
    }

    // All six name these the same.
    private Playlist get() {
        return ReflectionHelpers.callStaticMethod(m.cls(), "getCurrentPlaylist");
    }

    private void set(Playlist p) {
        ReflectionHelpers.callStaticMethod(m.cls(), "setCurrentPlaylist", from(Playlist.class, p));
    }

    private PlaylistStatus stored() {
        return m.status().apply(Host.app());
    }

    private String status(Intent intent) {
        return intent.getStringExtra(ex + "STATUS");
    }

    private static void file(String name, long time) throws IOException {
        try (OutputStream out = Host.app().openFileOutput(name, 0)) {
            // A time of 0 writes malformed JSON, giving an unreadable file.
            out.write((time == 0 ? "{oops" : "{\"timestamp\":" + time + ",\"id\":\"x\",\"tracks\":[]}").getBytes());
        }
    }

    static List<String> tracks(Playlist p) {
        // Tracks are compared as "fileName|title|description|type" strings.
        return p.tracks.stream().map(t -> t.fileName + "|" + t.title + "|" + t.description + "|" + t.type).toList();
    }

    @Test
    public void savesCurrentPlaylistAndLoadsItBack() {
        Intent save = action("SAVE").putExtra(ex + "FILENAME", "p.json");
        // Saving with no current playlist must end in ERROR with ERROR_SAVING.
        assertEquals("ERROR_SAVING", status(send(save, "ERROR")));
        Playlist p = PlaylistTest.full();
        set(p);
        send(save, "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, stored());
        set(null);
        // Loading is expected to restore the saved id "id" and the same tracks, and to leave the
        // status FRESH.
        assertEquals("id", load("p.json", 0, "PLAYLIST_LOADED").getStringExtra(ex + "PLAYLIST_ID"));
        assertEquals(tracks(p), tracks(get()));
        assertEquals(PlaylistStatus.FRESH, stored());
    }

    @Test
    public void loadRejectsStaleMissingAndUnreadableFiles() throws IOException {
        long now = System.currentTimeMillis();
        file("old", now - 60000);
        file("future", now + 60000);
        file("bad", 0);
        // "old" is 60 s old, past a 1 s limit. "future" is 60 s ahead and is still STALE under a
        // 120 s limit, so a timestamp in the future is rejected.
        assertEquals("STALE", status(load("old", 1000, "PLAYLIST_NOT_LOADED")));
        assertEquals("STALE", status(load("future", 120000, "PLAYLIST_NOT_LOADED")));
        assertEquals("NOT_FOUND", status(load("none", 0, "PLAYLIST_NOT_LOADED")));
        assertEquals("ERROR_LOADING", status(load("bad", 0, "PLAYLIST_NOT_LOADED")));
        // An empty file name yields ERROR instead of PLAYLIST_NOT_LOADED.
        assertEquals("ERROR_LOADING", status(load("", 0, "ERROR")));
        // None of the failed loads may set a current playlist.
        assertNull(get());
        // The same 60 s old file loads once the limit is 120 s.
        load("old", 120000, "PLAYLIST_LOADED");
    }

    @Test
    public void expandsSavesAndHandsToPlayer() {
        // Expanding with no current playlist is expected to fail with ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", status(send(expand(), "ERROR")));
        set(new Playlist.PlaylistExpander("p2", "Two").build());
        // With SAVE_AFTER_EXPANDING the job sends PLAYLIST_EXPANDED and then PLAYLIST_SAVED, so
        // the wait targets the latter.
        send(expand(), "PLAYLIST_SAVED");
        assertEquals("p2", got("PLAYLIST_EXPANDED").getStringExtra(ex + "PLAYLIST_ID"));
        List<String> want = new ArrayList<>();
        for (int i = 1; i <= 3; i++)
            want.add("471013/track" + i + ".mp3|Track " + i + "|Track " + i + " of album 471013|audio/mpeg");
        assertEquals(want, tracks(get()));

        // Each track plays from audio_server_url plus its file name. ShadowMediaPlayer needs media
        // info registered for that source: 1000 ms long, no preparation delay.
        DataSource url = DataSource.toDataSource(Host.app().getString(R.string.audio_server_url) + "471013/track3.mp3");
        ShadowMediaPlayer.addMediaInfo(url, new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Index 2 is expected to play the third track, track3.mp3.
        PlaylistTest.play(2);
        assertTrue(Host.until(() -> url.equals(PlaylistTest.playing()), 5000));

        set(null);
        // The saved e.json must reload to the expanded tracks.
        load("e.json", 0, "PLAYLIST_LOADED");
        assertEquals(want, tracks(get()));
    }

    @Test
    public void cancelEndsLaterExpandAndLoad() throws IOException {
        file("p", System.currentTimeMillis());
        Playlist base = new Playlist.PlaylistExpander("p3", "Three").build();
        set(base);
        // The cancel goes straight to onStartCommand, ahead of the queue, so it is in effect
        // before the expand and the load that follow are delivered.
        Host.service(m.cls()).onStartCommand(action("CANCEL"), 0, 1);
        Host.app().startService(expand());
        load("p", 0, "ERROR");
        // One ERROR per job, in queue order.
        assertTrue(Host.until(() -> got.size() == 2, 5000));
        assertEquals(List.of("CANCELLED_EXPANDING", "CANCELLED_LOADING"), got.stream().map(this::status).toList());
        // Cancelled jobs must leave the very same playlist object current.
        assertSame(base, get());
    }

    @Test
    public void statusChecksReadStoredStatus() {
        // Nothing is stored yet, so the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, stored());
        for (PlaylistStatus s : PlaylistStatus.values()) {
            store(s);
            // EXPANDING counts as both loading and saving for every manager, while isExpanding
            // holds only for EXPANDING.
            boolean e = s == PlaylistStatus.EXPANDING;
            assertEquals(s, stored());
            assertEquals(s.name(), e || s == PlaylistStatus.LOADING, m.loading().test(Host.app()));
            assertEquals(s.name(), e, ReflectionHelpers.callStaticMethod(m.cls(), "isExpanding",
                    from(ContextWrapper.class, Host.app())));
            assertEquals(s.name(), e || s == PlaylistStatus.SAVING, m.saving().test(Host.app()));
        }
    }
}
