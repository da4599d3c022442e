/*
 * Runs FileDownloader as a started service against a local HttpServer and checks the broadcasts it
 * sends through LocalBroadcastManager: downloading, progress, downloaded, error and cancelled. The
 * server answers /a.mp3 with 3 MB, other .mp3 paths with 9000 bytes, /page with an HTML content
 * type and anything else with 404. /slow.mp3 stalls after half its body until `release` is counted
 * down, so a cancel can reach the service mid-transfer. Each job carries an "n" extra, and the
 * tests expect broadcasts to echo it so replies can be matched to jobs. Host.until drives started
 * services and the main looper while a test waits.
 */
package com.draderen.exidofflinealbums;

import static com.draderen.exidofflinealbums.FileDownloader.*;
import static org.junit.Assert.*;

import android.content.*;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * 3 << 20 is 3,145,728 bytes, which is large enough to cross a 2 MB progress step once. The
     * fixed seeds make the bodies repeatable, so the written file can be compared byte for byte.
     */
    static final byte[] BIG = new byte[3 << 20], SMALL = new byte[9000];
    static {
        new Random(1).nextBytes(BIG);
        new Random(2).nextBytes(SMALL);
    }
    final List<Intent> got = new ArrayList<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            got.add(i);
        }
    };
    /**
     * `entered` is counted down once the slow response has sent half its body. `release` lets that
     * response finish, and tearDown also counts it down so the handler is not left waiting up to
     * 10 seconds.
     */
    final CountDownLatch entered = new CountDownLatch(1), release = new CountDownLatch(1);
    final AtomicInteger hits = new AtomicInteger();
    /**
     * The server thread writes this field and the test thread reads it, hence volatile.
     */
    volatile String accept;
    HttpServer server;
    File dir;

    @Before
    public void setUp() throws Exception {
        Host.start();
        dir = Host.app().getFilesDir();
        // Port 0 lets the system pick a free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            hits.incrementAndGet();
            accept = x.getRequestHeaders().getFirst("Accept");
            String p = x.getRequestURI().getPath();
            if (p.equals("/page"))
                x.getResponseHeaders().set("Content-Type", "Text/HTML; charset=UTF-8");
            else if (!p.endsWith(".mp3")) {
                x.sendResponseHeaders(404, -1);
                x.close();
                return;
            }
            byte[] body = p.equals("/a.mp3") ? BIG : SMALL;
            x.sendResponseHeaders(200, body.length);
            OutputStream out = x.getResponseBody();
            // `half` stays 0 for every other path, so the write after the if sends the whole body.
            int half = 0;
            if (p.equals("/slow.mp3")) {
                out.write(body, 0, half = body.length / 2);
                out.flush();
                entered.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            out.write(body, half, body.length - half);
            x.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[]{ACTION_BROADCAST_DOWNLOADING, ACTION_BROADCAST_PROGRESS,
                ACTION_BROADCAST_DOWNLOADED, ACTION_BROADCAST_ERROR, ACTION_BROADCAST_CANCELLED})
            filter.addAction(a);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(Host.app()).unregisterReceiver(receiver);
        release.countDown();
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    Intent job(String path, File to, int n) {
        Intent i = new Intent(Host.app(), FileDownloader.class).putExtra("n", n);
        // A null path or target leaves that extra out, which is how the invalid-parameter case is
        // provoked.
        if (path != null)
            i.putExtra(EXTRA_FROM_URI, url(path));
        if (to != null)
            i.putExtra(EXTRA_TO_PATH, to.getPath());
        return i;
    }

    static void start(Intent... intents) {
        for (Intent i : intents)
            Host.app().startService(i);
    }

    void cancel(String path, long timestamp) {
        // A null path sends an empty URI rather than leaving the extra out, unlike the cancel
        // without extras.
        start(new Intent(ACTION_CANCEL, null, Host.app(), FileDownloader.class)
                .putExtra(EXTRA_FROM_URI, path == null ? "" : url(path)).putExtra(EXTRA_TIMESTAMP, timestamp));
    }

    List<Intent> of(String action, int n) {
        return got.stream().filter(i -> i.getAction().equals(action) && i.getIntExtra("n", 0) == n)
                .collect(Collectors.toList());
    }

    /**
     * A job has ended once any broadcast other than downloading or progress arrives for it:
     * downloaded, error or cancelled.
     */
    boolean ended(int n) {
        return got.stream().anyMatch(i -> i.getIntExtra("n", 0) == n && !i.getAction().equals(ACTION_BROADCAST_DOWNLOADING)
                && !i.getAction().equals(ACTION_BROADCAST_PROGRESS));
    }

    String error(int n) {
        // Takes the first error broadcast for the job, and throws if there is none.
        return of(ACTION_BROADCAST_ERROR, n).get(0).getStringExtra(EXTRA_ERROR_MESSAGE);
    }

    @Test
    public void downloadsFileWithProgress() throws Exception {
        File to = new File(dir, "a.mp3");
        // The target already exists. Without EXTRA_OVERWRITE the download is expected to replace
        // it.
        Files.write(to.toPath(), "old".getBytes());
        start(job("/a.mp3", to, 1).putExtra(EXTRA_ACCEPT_HEADER, "audio/*"));
        assertTrue(Host.until(() -> ended(1), 10000));
        assertEquals(to.getPath(), of(ACTION_BROADCAST_DOWNLOADING, 1).get(0).getStringExtra(EXTRA_TO_PATH));
        List<Intent> progress = of(ACTION_BROADCAST_PROGRESS, 1);
        // one at the 2 MB step, one at the end
        assertEquals(2, progress.size());
        // With the 2,097,152-byte step, the first report comes at or past that count. The last
        // report then gives the full 3,145,728 both as progress and as total.
        assertTrue(progress.get(0).getLongExtra(EXTRA_PROGRESS_BYTES, 0) >= 2 << 20);
        assertEquals(BIG.length, progress.get(1).getLongExtra(EXTRA_PROGRESS_BYTES, 0));
        assertEquals(BIG.length, progress.get(1).getLongExtra(EXTRA_TOTAL_BYTES, 0));
        assertEquals(to.getPath(), of(ACTION_BROADCAST_DOWNLOADED, 1).get(0).getStringExtra(EXTRA_TO_PATH));
        assertEquals("audio/*", accept);
        assertArrayEquals(BIG, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void keepsExistingFileWithoutOverwrite() throws Exception {
        File to = new File(dir, "a.mp3");
        Files.write(to.toPath(), "old".getBytes());
        // a folder as target: the file name comes from the URL
        start(job("/a.mp3", dir, 1).putExtra(EXTRA_OVERWRITE, false));
        assertTrue(Host.until(() -> ended(1), 10000));
        assertEquals(to.getPath(), of(ACTION_BROADCAST_DOWNLOADED, 1).get(0).getStringExtra(EXTRA_TO_PATH));
        assertEquals("old", new String(Files.readAllBytes(to.toPath())));
        assertEquals(0, hits.get());
    }

    @Test
    public void failuresEndInError() {
        ArrayList<String> html = new ArrayList<>(List.of("audio/ogg", "text/html"));
        // Four failures: no target, no URL, a 404, and an HTML reply whose type is on the
        // unacceptable list. The test waits only for job 4, then reads errors for jobs 1 to 3, so
        // it expects jobs to be handled in start order.
        start(job("/a.mp3", null, 1), job(null, new File(dir, "x"), 2), job("/none", new File(dir, "b"), 3),
                job("/page", new File(dir, "c"), 4).putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, html));
        assertTrue(Host.until(() -> ended(4), 10000));
        String invalid = Host.app().getString(R.string.error_invalid_parameters);
        assertEquals(invalid, error(1));
        assertEquals(invalid, error(2));
        assertTrue(error(3), error(3).contains("404"));
        assertTrue(error(4), error(4).toLowerCase().contains("text/html"));
        // Failed jobs must leave no partial target files behind.
        assertFalse(new File(dir, "b").exists() || new File(dir, "c").exists());
        assertTrue(got.stream().noneMatch(i -> i.getAction().equals(ACTION_BROADCAST_DOWNLOADED)));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        File to = new File(dir, "slow.mp3");
        start(job("/slow.mp3", to, 1).putExtra(EXTRA_TIMESTAMP, 1000L));
        assertTrue(Host.until(() -> entered.getCount() == 0, 10000));
        // The cancel carries the same URI and timestamp as the running job, so it applies.
        cancel("/slow.mp3", 1000);
        // Delivers the cancel while the worker is blocked in the stalled read. Releasing the
        // server afterwards lets the worker go on and notice the cancel.
        Host.runStartedServices();
        release.countDown();
        assertTrue(Host.until(() -> !of(ACTION_BROADCAST_CANCELLED, 1).isEmpty(), 10000));
        assertFalse(to.exists());
        assertTrue(of(ACTION_BROADCAST_DOWNLOADED, 1).isEmpty());
        assertTrue(got.stream().noneMatch(i -> i.getAction().equals(ACTION_BROADCAST_ERROR)));
    }

    @Test
    public void cancelWithNoExtrasStopsRunningDownload() {
        start(job("/slow.mp3", new File(dir, "slow.mp3"), 1));
        assertTrue(Host.until(() -> entered.getCount() == 0, 10000));
        start(new Intent(ACTION_CANCEL, null, Host.app(), FileDownloader.class));
        Host.runStartedServices();
        release.countDown();
        assertTrue(Host.until(() -> !of(ACTION_BROADCAST_CANCELLED, 1).isEmpty(), 10000));
        // The cancel intent has no "n", so its own cancelled broadcast is read under 0, and it
        // carries the URL of the job it stopped.
        assertEquals(url("/slow.mp3"), of(ACTION_BROADCAST_CANCELLED, 0).get(0).getStringExtra(EXTRA_FROM_URI));
    }

    @Test
    public void staleOrForeignCancelIsIgnored() throws Exception {
        File to = new File(dir, "slow.mp3");
        start(job("/slow.mp3", to, 1).putExtra(EXTRA_TIMESTAMP, 1000L));
        assertTrue(Host.until(() -> entered.getCount() == 0, 10000));
        // Timestamp 999 is earlier than the job's 1000, so this cancel is stale. The next one
        // names another URI, and the one after that an empty URI, so none of them may stop job 1.
        cancel("/slow.mp3", 999);
        cancel("/other.mp3", 2000);
        cancel(null, 2000); // empty URI
        // Job 2 is queued behind job 1, so waiting for job 2 to end also covers job 1.
        start(job("/small.mp3", new File(dir, "next.mp3"), 2));
        Host.runStartedServices();
        release.countDown();
        assertTrue(Host.until(() -> ended(2), 10000));
        assertEquals(1, of(ACTION_BROADCAST_DOWNLOADED, 1).size());
        // /slow.mp3 is served with the SMALL body.
        assertArrayEquals(SMALL, Files.readAllBytes(to.toPath()));
        assertTrue(got.stream().noneMatch(i -> i.getAction().equals(ACTION_BROADCAST_CANCELLED)
                || i.getAction().equals(ACTION_BROADCAST_ERROR)));
    }

    @Test
    public void stoppedDownloadLeavesNoFile() throws Exception {
        File to = new File(dir, "a.mp3");
        AtomicInteger calls = new AtomicInteger();
        // Calls the downloader directly. Returning true from onProgress is expected to stop the
        // transfer at the first 1 MB report and remove the partial file.
        UrlDownloader.download(url("/a.mp3"), to, null, null, new UrlDownloader.Listener() {
            public void onTotalBytes(long totalBytes) {
            }

            public boolean onProgress(long progressBytes) {
                calls.incrementAndGet();
                return true;
            }

            public int getProgressInterval() {
                return 1 << 20;
            }
        });
        assertEquals(1, calls.get());
        assertFalse(to.exists());
    }
}
