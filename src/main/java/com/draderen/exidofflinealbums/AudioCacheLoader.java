/*
 * Runs on IntentService's worker thread, one intent at a time. The map is registered only when the
 * service was not destroyed while it was reading. The answer always goes out as a local broadcast
 * whose action ends in the result word.
 */
package com.draderen.exidofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file into a map, registers it with AudioCacheService and answers LOADED,
 * FILE_NOT_FOUND, CANCELLED (when stopped while reading) or ERROR, with the FILENAME and
 * MERGE_AND_DELETE it was asked with.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.draderen.exidofflinealbums.";

    /**
     * Volatile because onDestroy writes it on the main thread while the worker thread reads it.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        try {
            // Loaded with no delete listener, so merges into this map report no deletions until
            // one is assigned.
            AudioCacheMap map = AudioCacheMap.load(this, filename, null);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent answer = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(PREFIX + "extra.FILENAME", filename);
        // Echoed back unchanged, defaulting to false, so the receiver can tell what was asked.
        answer.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
