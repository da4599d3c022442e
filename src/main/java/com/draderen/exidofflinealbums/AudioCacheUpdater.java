package com.draderen.exidofflinealbums;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download for a cache file that is not AudioCacheService's current one:
 * KEY is marked downloaded at PATH in AUDIO_CACHE_FILENAME (the map in memory when there is one,
 * else the file) and saved. Answers SAVED, CANCELLED or ERROR with KEY, PATH and the AUTOPLAY
 * extras it was given. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.draderen.exidofflinealbums.";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, 3);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename, null);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
            result = cancelled ? "CANCELLED" : "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent answer = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(PREFIX + "extra.KEY", key);
        answer.putExtra(PREFIX + "extra.PATH", path);
        answer.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
        answer.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
