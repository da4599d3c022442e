/*
 * Keeps one CacheItem per URL in a HashMap that is guarded by the map's own lock. Reads of an
 * absent key return a fresh empty item without storing it, while setters create and store one.
 * Status changes go to statusListener and file deletions during merge go to deleteListener; both
 * are volatile and are read once into a local before the call. load and save carry only fileName
 * and downloaded, as a JSON object keyed by URL, so status and progress are back at their defaults
 * after a load.
 */
package com.draderen.exidofflinealbums;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Maps track URLs to their CacheItems. Its JSON form lives in the app's private files; the
 * downloaded audio lives in one public folder.
 */
public class AudioCacheMap {

    /**
     * Told about each leftover file that merge tries to delete, with the result of File.delete.
     */
    interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    volatile DeleteListener deleteListener;
    volatile AudioCacheContract.StatusListener statusListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Get-or-create, used by every setter and by load, so writing any field for a new URL adds
     * that URL.
     */
    private synchronized CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Never returns null. An unknown key gets a new default item that is not stored, so writes to
     * it change nothing in the map.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The listener runs on the caller's thread after the field is written, outside the map lock.
     */
    void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        AudioCacheContract.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    /** The folder for downloaded audio, under the public Music directory. */
    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "ExidOfflineAlbums").getAbsolutePath();
    }

    /** The item's file in getDirectory(), or "" when it has none. */
    String getPath(String key) {
        // Example: fileName "a.mp3" gives the absolute path of a.mp3 inside getDirectory(), while
        // the default empty name gives "".
        String fileName = getItem(key).fileName;
        return fileName.isEmpty() ? "" : new File(getDirectory(), fileName).getAbsolutePath();
    }

    /**
     * A file name from the URL that no other item uses and no file in getDirectory() has:
     * track.mp3, then track-1.mp3, track-2.mp3, ...
     */
    synchronized String newFileName(String url) {
        // For a URL ending in "/dir/My Song.mp3" the segment is "My Song.mp3". A URL with no path
        // segment gives null and falls back to "audio".
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.isEmpty())
            name = "audio";
        // Anything other than an ASCII letter, digit, dot, underscore or hyphen becomes an
        // underscore, so "My Song.mp3" becomes "My_Song.mp3".
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        // With dot > 0, a name that starts with its only dot, such as ".mp3", stays whole as the
        // base, so its retries are ".mp3-1", ".mp3-2".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        // The whole loop runs under the map lock taken by newFileName, and isTaken's
        // unsynchronized walk over items relies on that lock.
        for (int n = 1; isTaken(url, candidate); n++)
            candidate = base + "-" + n + extension;
        return candidate;
    }

    private boolean isTaken(String url, String fileName) {
        // The URL's own item is skipped, but its current file still counts as taken when it exists
        // on disk, so asking again for a downloaded URL yields a numbered name.
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            if (!entry.getKey().equals(url) && entry.getValue().fileName.equals(fileName))
                return true;
        return new File(getDirectory(), fileName).exists();
    }

    /**
     * Takes over the other map's items that this one lacks. Where both hold a URL, the downloaded
     * copy is kept (the other map's when both or neither are), and a file left over by the copy
     * that is dropped is deleted and deleteListener told.
     */
    void merge(AudioCacheMap other) {
        // Copied under other's lock, which is released before this map's lock is taken, so the two
        // locks are never held together.
        Map<String, CacheItem> theirs;
        synchronized (other) {
            theirs = new HashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
            String key = entry.getKey();
            CacheItem their = entry.getValue();
            CacheItem mine, kept;
            synchronized (this) {
                mine = items.get(key);
                // Mine is kept only when it is downloaded and theirs is not. Example: mine
                // downloaded and theirs not keeps mine; both downloaded keeps theirs.
                kept = mine != null && mine.downloaded && !their.downloaded ? mine : their;
                items.put(key, kept);
            }
            // A key that was new to this map has nothing left over to clean up.
            if (mine == null)
                continue;
            CacheItem left = kept == mine ? their : mine;
            // Skipped when the dropped copy has no file or shares the kept copy's file name, so
            // the kept copy's file is never deleted here.
            if (!left.fileName.isEmpty() && !left.fileName.equals(kept.fileName)) {
                File file = new File(getDirectory(), left.fileName);
                // A file that is already gone is not reported. The delete and the listener call
                // happen outside the map lock.
                if (file.exists()) {
                    boolean deleted = file.delete();
                    DeleteListener listener = deleteListener;
                    if (listener != null)
                        listener.onDeleted(key, file.getAbsolutePath(), deleted);
                }
            }
        }
    }

    /** Reads a map saved by save(); throws FileNotFoundException when there is none. */
    static AudioCacheMap load(Context context, String filename, DeleteListener deleteListener) throws IOException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
            // readLine drops line breaks, and JSON needs none between its tokens.
            for (String line; (line = reader.readLine()) != null; )
                text.append(line);
        }
        AudioCacheMap map = new AudioCacheMap(deleteListener);
        try {
            JSONObject json = new JSONObject(text.toString());
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // A missing or wrongly typed entry throws JSONException, which is rethrown as
                // IOException, so one bad entry fails the whole load.
                JSONObject saved = json.getJSONObject(key);
                CacheItem item = map.item(key);
                item.fileName = saved.getString("fileName");
                item.downloaded = saved.getBoolean("downloaded");
            }
        } catch (JSONException e) {
            throw new IOException("Unreadable audio cache file " + filename, e);
        }
        return map;
    }

    /** Saves each item's file name and whether it is downloaded. */
    void save(Context context, String filename) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // Only the snapshot into JSON holds the lock, and the file is written after the lock
            // is released.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet())
                    json.put(entry.getKey(), new JSONObject()
                            .put("fileName", entry.getValue().fileName)
                            .put("downloaded", entry.getValue().downloaded));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (Writer writer = new OutputStreamWriter(
                context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
            writer.write(json.toString());
        }
    }
}
