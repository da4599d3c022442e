/*
 * Tests AudioCacheService under Robolectric against a local HTTP server whose responses are known
 * in advance, checking the broadcasts, files and saved maps each command produces. setUp wipes
 * saved maps and cache files, starts the service through Host, and records every local broadcast
 * in got. Commands sent with startService are only recorded until Host.until dispatches them and
 * idles the main looper, so every check waits through await or Host.until. The asked and release
 * latches pause one "/slow" request partway through its body, which lets a test cancel a download
 * or switch caches mid-transfer.
 */
package com.draderen.exidofflinealbums;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * P prefixes action names as P + "AudioCache.action." or P + "AudioCache.broadcast."; X
     * prefixes every extra key.
     */
    static final String P = "com.draderen.exidofflinealbums.", X = P + "extra.";
    /**
     * Timeout in milliseconds, used both for waits and for how long a "/slow" request is held.
     */
    static final int T = 10000;
    final Application app = Host.app();
    final List<Intent> got = new CopyOnWriteArrayList<>();
    /**
     * Both count from one, so once opened they stay open: each test can pause only its first
     * "/slow" request.
     */
    final CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1);
    HttpServer server;
    String base;
    AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; base reads it back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pooled executor keeps a held "/slow" request from blocking the others, since one test
        // fetches three URLs at once.
        server.setExecutor(Executors.newCachedThreadPool());
        // "/404..." is missing; "/slow..." sends half, then waits for release
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // The body is the path's bytes sent twice: for "/a.mp3" (6 bytes) the declared length
            // is 12 and the file holds "/a.mp3/a.mp3".
            byte[] half = path.getBytes();
            // A length of -1 tells HttpServer there is no body, so a "/404" reply ends with its
            // headers.
            ex.sendResponseHeaders(path.startsWith("/404") ? 404 : 200, path.startsWith("/404") ? -1 : 2L * half.length);
            OutputStream out = ex.getResponseBody();
            out.write(half);
            out.flush();
            if (path.startsWith("/slow")) {
                asked.countDown();
                try {
                    release.await(T, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // An interrupt from shutdownNow in tearDown ends the handler without sending
                    // the second half.
                    return;
                }
            }
            out.write(half);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Cleared before the service is started, so no map or file from an earlier test is seen
        // here.
        app.getSharedPreferences("AudioCacheService", 0).edit().clear().commit();
        // listFiles gives null when the directory does not exist yet; the loop condition guards
        // that case.
        File[] old = new File(AudioCacheMap.EMPTY.getDirectory()).listFiles();
        for (int i = 0; old != null && i < old.length; i++)
            old[i].delete();
        cache = Host.start();
        IntentFilter filter = new IntentFilter();
        for (String a : "STATUS_CHANGE DOWNLOADED ALREADY_IN_CACHE DELETED SAVED LOADED ERROR CANCELLED".split(" "))
            filter.addAction(P + "AudioCache.broadcast." + a);
        // An IntentFilter matches only if every category of the intent is in the filter, so
        // broadcasts carrying the default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Opened first so a handler still held on release can finish before the server stops.
        release.countDown();
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
        Host.settle();
    }

    /** Each broadcast of that kind as its URL or file name, and for STATUS_CHANGE "url STATUS". */
    List<String> seen(String action) {
        List<String> out = new ArrayList<>();
        for (Intent i : got)
            if (i.getAction().endsWith("." + action)) {
                Bundle e = i.getExtras();
                // Nested defaults pick the first present key: FROM_URI, then FILENAME, then FILE.
                String k = e.getString(X + "FROM_URI", e.getString(X + "FILENAME", e.getString(X + "FILE")));
                // A status change reads as, for example, base + "a.mp3 QUEUED".
                out.add(e.containsKey(X + "STATUS") ? k + " " + e.getString(X + "STATUS") : k);
            }
        return out;
    }

    void await(String action, String what) {
        // On timeout the assertion message names the action and the value that never arrived.
        assertTrue(action + " " + what, Host.until(() -> seen(action).contains(what), T));
    }

    /** Makes name current; its first load finds no file. */
    void use(String name) {
        cache.setCurrentCache(name);
        // The load that setCurrentCache triggers reports an ERROR whose key is the empty string.
        await("ERROR", "");
    }

    String download(String name) {
        String url = base + name;
        assertTrue(cache.startDownload(url, false, false, null));
        await("DOWNLOADED", url);
        return url;
    }

    Intent cmd(String action) {
        // Names both the action and the service class, which Host uses to route the start.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    void writeCache(String name, String downloadedKey) throws IOException {
        // Writes a map holding one downloaded key whose file name is the key plus ".mp3", stored
        // under name.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName(downloadedKey, downloadedKey + ".mp3");
        map.setDownloaded(downloadedKey, true);
        map.save(app, name);
    }

    boolean savedIn(String name, String key) throws IOException {
        return AudioCacheMap.load(app, name, null).isDownloaded(key);
    }

    PendingIntent autoplay() {
        // autoplays counts the broadcasts Robolectric recorded with this action, that is, each
        // time this intent was sent.
        return PendingIntent.getBroadcast(app, 0, new Intent("h3.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    long autoplays() {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "h3.AUTOPLAY".equals(i.getAction())).count();
    }

    @Test
    public void downloadGoesQueuedDownloadingDownloadedThenSavesAndAutoplays() throws IOException {
        use("h3a.cache");
        String url = base + "a.mp3";
        // The service start is only recorded here; await dispatches it while polling.
        app.startService(cmd("DOWNLOAD").putExtra(X + "FROM_URI", url)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay()));
        await("SAVED", "h3a.cache");
        // Statuses must arrive in exactly this order, each exactly once.
        assertEquals(asList(url + " QUEUED", url + " DOWNLOADING", url + " DOWNLOADED"), seen("STATUS_CHANGE"));
        assertEquals(asList(url), seen("DOWNLOADED"));
        assertEquals("/a.mp3/a.mp3", new String(Files.readAllBytes(new File(cache.getFilePath(url)).toPath())));
        assertTrue(savedIn("h3a.cache", url));
        assertEquals(1, autoplays());
    }

    @Test
    public void downloadedTrackIsAlreadyInCacheUntilDeleted() throws IOException {
        use("h3b.cache");
        String url = download("b.mp3"), path = cache.getFilePath(url);
        await("SAVED", "h3b.cache");
        assertTrue(cache.startDownload(url, false, false, null));
        await("ALREADY_IN_CACHE", url);
        // that answer must not hold off the save after the next download
        String next = download("c.mp3");
        // Two SAVED broadcasts: one after b.mp3 and one after c.mp3, despite the ALREADY_IN_CACHE
        // answer between them.
        assertTrue(Host.until(() -> seen("SAVED").size() == 2, T));
        assertTrue(savedIn("h3b.cache", next));

        app.startService(cmd("DELETE").putExtra(X + "FROM_URI", url));
        await("DELETED", url);
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(url));
        // After deletion the item stays in the map and returns to READY.
        assertEquals(CacheItem.Status.READY, cache.getItem(url).status);
    }

    @Test
    public void cancelStopsRunningDownloadAndLeavesNoFile() {
        use("h3c.cache");
        String url = base + "slow-c.mp3";
        assertTrue(cache.startDownload(url, false, false, null));
        // The server has sent half the body, so the download is mid-transfer when cancelled.
        assertTrue(Host.until(() -> asked.getCount() == 0, T));
        cache.cancelDownload(url);
        await("STATUS_CHANGE", url + " CANCELLED");
        release.countDown();
        // the downloader reports CANCELLED again once its transfer stops
        assertTrue(Host.until(() -> Collections.frequency(seen("STATUS_CHANGE"), url + " CANCELLED") == 2, T));
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertFalse(seen("DOWNLOADED").contains(url));
    }

    @Test
    public void saveOnlyIfChangedSkipsCleanMapAndLoadReadsFile() throws IOException {
        use("h3d.cache");
        Intent save = cmd("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true);
        // Calls onStartCommand directly; with nothing changed, no service start is recorded.
        cache.onStartCommand(save, 0, 1);
        assertNull(shadowOf(app).peekNextStartedService());
        // Changes the map, so the next save request goes ahead.
        cache.setItemStatus("u", CacheItem.Status.QUEUED);
        cache.onStartCommand(save, 0, 1);
        await("SAVED", "h3d.cache");
        assertTrue(AudioCacheMap.load(app, "h3d.cache", null).contains("u"));
        // The map is unchanged again after the save, so this request records nothing.
        cache.onStartCommand(save, 0, 1);
        assertNull(shadowOf(app).peekNextStartedService());

        writeCache("h3d.cache", "v");
        app.startService(cmd("LOAD_CACHE"));
        await("LOADED", "h3d.cache");
        // Loading the file adds "v" while "u", held only in memory, is kept.
        assertTrue(cache.isDownloaded("v"));
        assertTrue(cache.containsItem("u"));
    }

    @Test
    public void switchingCacheSavesOldMapAndLoadsNew() throws IOException {
        use("h3e.cache");
        cache.setItemStatus("old", CacheItem.Status.QUEUED);
        writeCache("h3f.cache", "new");
        cache.setCurrentCache("h3f.cache");
        // The old map is saved before the new file is loaded.
        await("SAVED", "h3e.cache");
        await("LOADED", "h3f.cache");
        assertTrue(AudioCacheMap.load(app, "h3e.cache", null).contains("old"));
        assertTrue(cache.isDownloaded("new"));
        assertFalse(cache.containsItem("old"));
    }

    @Test
    public void loadAndMergeTakesOtherFileOnceAndDeletesIt() throws IOException {
        use("h3g.cache");
        cache.setItemStatus("mine", CacheItem.Status.QUEUED);
        writeCache("h3h.cache", "theirs");
        cache.loadAndMerge("h3h.cache");
        await("LOADED", "h3h.cache");
        assertTrue(cache.containsItem("mine"));
        assertTrue(cache.isDownloaded("theirs"));
        // The merged file is deleted afterwards; Host.until waits because this happens in a
        // started service.
        assertTrue(Host.until(() -> !app.getFileStreamPath("h3h.cache").exists(), T));
        writeCache("h3h.cache", "again");
        cache.loadAndMerge("h3h.cache");
        // The same name is merged only once: a fresh file under it starts no service.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadEndingAfterSwitchIsRecordedInItsOwnFile() throws IOException {
        use("h3x.cache");
        String url = base + "slow-x.mp3";
        assertTrue(cache.startDownload(url, false, true, autoplay()));
        assertTrue(Host.until(() -> asked.getCount() == 0, T));
        cache.setCurrentCache("h3y.cache");
        await("SAVED", "h3x.cache");
        release.countDown();
        // The transfer is released only after the switch, so it ends while h3y.cache is current.
        await("DOWNLOADED", url);
        assertTrue(savedIn("h3x.cache", url));
        // The result goes to the file that was current when the download began, not to the new
        // map.
        assertFalse(cache.containsItem(url));
        assertEquals(1, autoplays());
    }

    @Test
    public void downloadFailingAfterSwitchStillEnds() {
        use("h3j.cache");
        String url = base + "404-j.mp3";
        assertTrue(cache.startDownload(url, false, false, null));
        cache.setCurrentCache("h3k.cache");
        // The 404 reply fails the download even though the cache was switched after it started.
        await("ERROR", url);
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertFalse(cache.isPending(url));
    }

    @Test
    public void itemDownloaderReportsHowEachDownloadEnded() {
        use("h3i.cache");
        List<String> heard = new ArrayList<>();
        String ok = base + "i.mp3", missing = base + "404.mp3", slow = base + "slow-i.mp3";
        ItemDownloader.download(app, null, ok, listener("ok", heard));
        // Without a service the listener gets error code -3 with the string resource, then FAILED.
        assertEquals(asList("ok -3 " + app.getString(R.string.unable_to_start_download), "ok FAILED"), heard);
        heard.clear();
        ItemDownloader.download(app, cache, ok, listener("ok", heard));
        ItemDownloader.download(app, cache, missing, listener("missing", heard));
        ItemDownloader.download(app, cache, slow, listener("slow", heard));
        assertTrue(Host.until(() -> asked.getCount() == 0, T));
        cache.cancelDownload(slow);
        // Four results are expected: one for ok, two for missing and one for slow.
        assertTrue(Host.until(() -> heard.size() == 4, T));
        assertEquals(asList("ok DOWNLOADED", "missing -1 HTTP 404 Not Found: " + missing, "missing FAILED",
                "slow CANCELLED"), heard);
    }

    /**
     * Records results as "name STATUS" and errors as "name code message" so a single list shows
     * the order.
     */
    static ItemDownloader.ResultListener listener(String name, List<String> heard) {
        return new ItemDownloader.ResultListener() {
            @Override
            public void onResult(ItemResult result) {
                heard.add(name + " " + result.status);
            }

            @Override
            public void onError(String message, int code) {
                heard.add(name + " " + code + " " + message);
            }
        };
    }
}
