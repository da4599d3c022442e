/*
 * Checks two rules of AudioCacheMap: how it picks a cache file name for a URL, and how merging
 * another map settles each key that both maps, or only one of them, hold. The map under test
 * reports every deletion through its callback into `deleted`. Empty files are created in the map's
 * own directory, so the test can then see which of them survive the merge.
 */
package com.draderen.exidofflinealbums;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {
    final List<String> deleted = new ArrayList<>();
    /**
     * Each deletion is kept as "key path flag" in one string, the form that the last assertion of
     * the merge test compares against.
     */
    final AudioCacheMap mine = new AudioCacheMap((key, path, ok) -> deleted.add(key + " " + path + " " + ok));
    File dir;

    @Before
    public void setUp() {
        // The directory must exist before file() can create files in it.
        dir = new File(mine.getDirectory());
        dir.mkdirs();
    }

    File file(String name) throws Exception {
        File f = new File(dir, name);
        f.createNewFile();
        return f;
    }

    static void item(AudioCacheMap map, String key, String name, boolean downloaded) {
        map.setFileName(key, name);
        map.setDownloaded(key, downloaded);
    }

    @Test
    public void newFileNameSkipsNamesInUse() throws Exception {
        String url = "http://h/b/track.mp3?id=2";
        // track.mp3 is taken by another key and track-1.mp3 already exists on disk. That leaves
        // track-2.mp3, which this URL already holds, as the expected name.
        item(mine, "http://h/a/track.mp3", "track.mp3", false);
        item(mine, url, "track-2.mp3", false);
        file("track-1.mp3");
        assertEquals("track-2.mp3", mine.newFileName(url));
        // The %20 in the URL is expected to end up as an underscore in the file name.
        assertEquals("my_song.mp3", mine.newFileName("http://h/my%20song.mp3"));
    }

    @Test
    public void mergeKeepsDownloadedCopyAndDeletesTheOther() throws Exception {
        AudioCacheMap theirs = new AudioCacheMap(null);
        item(theirs, "k1", "t1", false);
        item(mine, "k2", "m2", true);
        item(theirs, "k2", "t2", false);
        item(mine, "k3", "m3", true);
        item(theirs, "k3", "t3", true);
        item(mine, "k4", "m4", false);
        item(theirs, "k4", "t4", false);
        item(mine, "k5", "s5", false);
        item(theirs, "k5", "s5", true);
        item(mine, "k6", "", false);
        item(theirs, "k6", "t6", true);
        item(mine, "k7", "m7", false);
        File t2 = file("t2"), m3 = file("m3"), s5 = file("s5");
        file("m2");
        file("t3");
        // Expected outcome: k1 and k7, held by one side only, are kept as they are. k2 keeps mine
        // because only mine is downloaded. k3, where both are downloaded, takes theirs. k4 takes
        // theirs, k5 keeps the shared name s5, and k6 takes theirs over an empty name.
        mine.merge(theirs);
        String kept = "";
        for (int k = 1; k <= 7; k++)
            kept += mine.getPath("k" + k).replace(dir + "/", "") + (mine.isDownloaded("k" + k) ? "+ " : " ");
        assertEquals("t1 m2+ t3+ t4 s5+ t6+ m7 ", kept);
        // s5 is named by both sides, so the merge must not delete it, and the directory itself
        // must stay.
        assertTrue(s5.exists() && dir.exists());
        assertFalse(t2.exists() || m3.exists());
        // Only the discarded copies t2 and m3 are reported, each with the flag true.
        assertEquals(Set.of("k2 " + t2 + " true", "k3 " + m3 + " true"), new HashSet<>(deleted));
    }
}
