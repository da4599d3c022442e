package com.draderen.exidofflinealbums;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreenTest {
    private static final String P = "com.draderen.exidofflinealbums.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> albums() {
        return Arrays.asList(new Object[][]{{Audio471013.class, "Description"}, {Audio472452.class, "Description"},
                {Audio472455.class, "File"}, {Audio472457.class, "File"}, {Audio472459.class, "File"},
                {Audio472461.class, "File"}});
    }

    private final Class<? extends AlbumActivity> type;
    private final String lastLabel;
    private final Map<String, byte[]> files = new HashMap<>();
    private final CountDownLatch gate = new CountDownLatch(1);
    private volatile boolean slow;
    private AudioCacheService cache;
    private AlbumActivity screen;
    private HttpServer server;
    private List<String> loaded;
    private String id;

    public AlbumScreenTest(Class<? extends AlbumActivity> type, String lastLabel) {
        this.type = type;
        this.lastLabel = lastLabel;
    }

    @Before
    public void setUp() throws IOException {
        cache = Host.start();
        screen = Robolectric.buildActivity(type).get();
        screen.setCurrentPlaylist(null);
        id = screen.albumId;
        loaded = listen(P + "AudioCacheLoader.broadcast.LOADED", P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/", x -> {
            byte[] b = files.get(x.getRequestURI().getPath());
            x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
            if (b != null) try (OutputStream o = x.getResponseBody()) {
                o.write(b, 0, 100);
                o.flush();
                if (slow) gate.await();
                o.write(b, 100, b.length - 100);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            x.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        gate.countDown();
        server.stop(0);
        Host.settle();
    }

    private static void until(BooleanSupplier condition) {
        assertTrue(Host.until(condition, 20000));
    }

    private List<String> listen(String... actions) {
        List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getAction());
            }
        }, filter);
        return seen;
    }

    private String[] array(String name) {
        return Host.app().getResources().getStringArray(Host.app().getResources()
                .getIdentifier(name + "_" + id.substring(5), "array", Host.app().getPackageName()));
    }

    private ActivityController<? extends AlbumActivity> open() {
        ActivityController<? extends AlbumActivity> c = Robolectric.buildActivity(type).setup();
        screen = c.get();
        until(() -> screen.cacheService != null && !loaded.isEmpty()
                && tracks().getAdapter().getItemCount() == array("titles").length);
        return c;
    }

    private RecyclerView tracks() {
        return screen.findViewById(R.id.tracks);
    }

    private View row(int i) {
        RecyclerView rv = tracks();
        rv.measure(makeMeasureSpec(1000, EXACTLY), makeMeasureSpec(2000, EXACTLY));
        rv.layout(0, 0, 1000, 2000);
        return rv.getChildAt(i);
    }

    private String text(int i, int view) {
        return ((TextView) row(i).findViewById(view)).getText().toString();
    }

    private void click(int i) {
        row(i).findViewById(R.id.track_action).performClick();
    }

    private String url(int i) {
        return "http://localhost:8000/" + array("files")[i];
    }

    private void serve(int i, byte[] bytes) {
        files.put("/" + array("files")[i], bytes);
    }

    private void download(int i) {
        assertEquals("Download", text(i, R.id.track_action));
        click(i);
        until(() -> text(i, R.id.track_action).equals("Delete"));
    }

    private static byte[] mp3(boolean tagged) throws Exception {
        byte[] b = new byte[20 * 417];
        for (int i = 0; i < b.length; i += 417) {
            b[i] = (byte) 0xFF;
            b[i + 1] = (byte) 0xFB;
            b[i + 2] = (byte) 0x90;
        }
        if (!tagged) return b;
        File f = new File(Host.app().getCacheDir(), "plain.mp3"), g = new File(f + ".tagged");
        Files.write(f.toPath(), b);
        Mp3File file = new Mp3File(f.getPath());
        ID3v24Tag tag = new ID3v24Tag();
        tag.setArtist("An Artist");
        tag.setAlbum("An Album");
        tag.setGenreDescription("Rock");
        file.setId3v2Tag(tag);
        file.save(g.getPath());
        return Files.readAllBytes(g.toPath());
    }

    /** Long-presses row i and returns the message of dialog 2 once it shows. */
    private String trackInfo(int i) {
        row(i).performLongClick();
        until(() -> shadowOf(screen).getDialogById(2) != null);
        assertNull(shadowOf(screen).getDialogById(3));
        AlertDialog dialog = (AlertDialog) shadowOf(screen).getDialogById(2);
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        // Robolectric prepares a managed dialog only when it creates it, Android at each showDialog.
        screen.removeDialog(2);
        return shadowOf(dialog).getMessage().toString();
    }

    private String expected(int i, String artist, String album, String genre) {
        return "Title\n" + array("titles")[i] + "\n\nArtist\n" + artist + "\n\nAlbum\n" + album + "\n\nGenre\n" + genre
                + "\n\nComment\n\n\n" + lastLabel + "\n" + array(lastLabel.equals("File") ? "files" : "descriptions")[i];
    }

    @Test
    public void firstRunExpandsAndSavesTheArraysThenReopeningLoadsTheFile() {
        List<String> seen = listen(screen.actionPrefix() + "broadcast.PLAYLIST_EXPANDED",
                screen.actionPrefix() + "broadcast.PLAYLIST_LOADED");
        ActivityController<?> first = open();
        until(() -> screen.getFileStreamPath(id + ".playlist").exists());
        first.destroy();
        screen.setCurrentPlaylist(null);
        open();
        assertEquals(Arrays.asList(screen.actionPrefix() + "broadcast.PLAYLIST_EXPANDED",
                screen.actionPrefix() + "broadcast.PLAYLIST_LOADED"), seen);
        String[] titles = array("titles");
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], text(i, R.id.track_title));
    }

    @Test
    public void downloadThenDeleteFromTheRow() throws Exception {
        serve(0, mp3(false));
        open();
        download(0);
        assertEquals("Offline", text(0, R.id.track_state));
        File file = new File(cache.getFilePath(url(0)));
        assertArrayEquals(mp3(false), Files.readAllBytes(file.toPath()));
        click(0);
        until(() -> text(0, R.id.track_action).equals("Download"));
        assertFalse(file.exists() || cache.isDownloaded(url(0)));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void cancelFromTheRowStopsTheDownload() {
        slow = true;
        serve(0, new byte[100000]);
        open();
        click(0);
        until(() -> text(0, R.id.track_state).equals("Downloading"));
        assertEquals("Cancel", text(0, R.id.track_action));
        List<String> cancelled = listen(FileDownloader.ACTION_BROADCAST_CANCELLED);
        click(0);
        until(() -> text(0, R.id.track_state).equals("Cancelled"));
        assertEquals("Download", text(0, R.id.track_action));
        gate.countDown();
        until(() -> cancelled.size() == 2);
        assertFalse(new File(cache.getFilePath(url(0))).exists() || cache.isDownloaded(url(0)));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void failedDownloadToastsItsMessage() {
        open();
        click(0);
        until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("HTTP 404 Not Found: " + url(0), ShadowToast.getTextOfLatestToast());
        assertEquals("Download failed", text(0, R.id.track_state));
    }

    @Test
    public void tapPlaysThatTrack() {
        open();
        row(1).performClick();
        Intent intent;
        do intent = shadowOf(Host.app()).getNextStartedService();
        while (!AudioService.ACTION_PLAY.equals(intent.getAction()));
        assertEquals(AudioService.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra(AudioService.EXTRA_TRACK, -1));
        assertEquals(id + ".cache", intent.getStringExtra(AudioService.EXTRA_AUDIO_CACHE_FILENAME));
    }

    @Test
    public void trackInfoShowsTagsOrBlanksAfterAnEarlierTrack() throws Exception {
        serve(0, mp3(true));
        serve(1, mp3(false));
        open();
        download(0);
        assertEquals(expected(0, "An Artist", "An Album", "Rock"), trackInfo(0));
        assertEquals(expected(1, "", "", ""), trackInfo(1)); // not downloaded
        download(1);
        trackInfo(0);
        assertEquals(expected(1, "", "", ""), trackInfo(1)); // downloaded without tags
    }

    @Test
    public void unreadableTrackToastsNoTrackInfo() {
        serve(0, "not an mp3 file ".repeat(100).getBytes());
        open();
        download(0);
        row(0).performLongClick();
        until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(Host.app().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
