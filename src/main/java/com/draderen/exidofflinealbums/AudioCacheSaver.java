/*
 * Saves on IntentService's worker thread, looking the map up by FILENAME in AudioCacheService, and
 * sends the result as a local broadcast. A missing map and a failed write both answer ERROR. Each
 * start puts the service in the foreground under the audio_cache channel, and each handled intent
 * removes that notification once its answer is sent.
 */
package com.draderen.exidofflinealbums;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file and answers SAVED,
 * CANCELLED (when stopped while saving) or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.draderen.exidofflinealbums.";

    /**
     * Volatile because onDestroy writes it on the main thread while the worker thread reads it
     * after saving.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** What a service started with startForegroundService shows while it works. */
    static void startForeground(Service service, int notificationId) {
        // Also called by AudioCacheUpdater, which uses notification id 3.
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, before super queues the intent, so the service is in the foreground
        // before any work begins.
        startForeground(this, 2);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                // CANCELLED still means the file was written; it only tells that onDestroy ran
                // during the write.
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
        // true removes the notification as well as leaving the foreground.
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
