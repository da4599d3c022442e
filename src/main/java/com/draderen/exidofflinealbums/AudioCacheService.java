/*
 * Keeps an in-memory map of cached audio items for one current cache file. It starts downloads,
 * deletions, saves and loads through other services and turns their local broadcasts into its own
 * AudioCache broadcasts for clients. Bound clients call the public methods, and onStartCommand
 * accepts the same requests as intents. Four receivers registered in onCreate share counters with
 * the service: when activeDownloads falls to zero, the current map is saved if it changed and the
 * foreground notification is removed. savingFile, loadingFile and nextFile track the save and load
 * in flight, while the static cacheMaps holds map instances by cache file name: startSaver stores
 * one there before saving, and a LOADED reply is followed by reading one from there.
 */
package com.draderen.exidofflinealbums;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients use this service to manage cached audio downloads; status changes are broadcast locally.
 * Saving, loading and updating the cache run in separate services.
 */
public class AudioCacheService extends Service implements AudioCacheContract {

    // Broadcaster and default callbacks
    LocalBroadcastManager broadcastManager;
    // notification manager and notification
    private NotificationManager notificationManager;
    // download notification builder
    private NotificationCompat.Builder notificationBuilder;

    /**
     * deleted reports whether the file was removed; success is broadcast as DELETED and failure as
     * an ERROR carrying a message.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
                return;
            }
            // The FILE extra carries the item key, while the message text names the local path
            // that could not be removed.
            AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };
    // map (key) items to (filenames)
    AudioCacheMap cache = new AudioCacheMap(this.deleteCallback);

    // cached audio item status listener
    // first broadcast the item status to others,
    // then propagate the status change to the listener
    private AudioCacheContract.StatusListener statusListener;
    // set status callback so we can broadcast changes and remember active downloads
    private AudioCacheContract.StatusListener statusBroadcaster = new AudioCacheContract.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            // Stamping lastChangeMillis on every status change is what makes isDirty true, so the
            // next save point writes the map.
            AudioCacheService.this.lastChangeMillis = System.currentTimeMillis();
            // notify others
            final Intent intent = new Intent();
            // The status travels as the enum constant's name string, and FILE carries the item key
            // rather than a path.
            intent.setAction("com.draderen.exidofflinealbums.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.draderen.exidofflinealbums.extra.STATUS", status.name());
            intent.putExtra("com.draderen.exidofflinealbums.extra.FILE", key);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);

            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, status);
            }
        }
    };
    // in-memory caches
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Stores the map under a cache file name or, when the map argument is null, removes that name.
     * Null or empty names are ignored entirely, and the map is never created for them.
     */
    public static void putCache(String filename, AudioCacheMap audioCacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (audioCacheMap != null) {
                    cacheMaps.put(filename, audioCacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first putCache, or when nothing is stored
     * under the name. switchCache treats null as not in memory yet, then creates a fresh map and
     * starts a load.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }


    // downloads (service) communication listener
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Registered with the local broadcast manager in onCreate for the five FileDownloader actions
     * and unregistered in onDestroy. Every branch first requires a non-empty FROM_URI and then
     * decides, using isCurrent, the current map and pendingDownloads, whether the event is this
     * service's to count.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each downloader broadcast is handled when it names the current cache file or a URI
            // present in the current map; other cache files' downloads still reach the DOWNLOADED
            // branch, and the CANCELLED and ERROR branches while this service counts them.
            final String action = intent.getAction();
            // Make sure this is for our audio cache
            final String audioCacheFilename = intent.getStringExtra("com.draderen.exidofflinealbums.extra.AUDIO_CACHE_FILENAME");
            // Matches only when the extra names exactly currentFile. A download started while
            // another cache file was current can still match later branches through
            // cache.contains, if its URI is also in the current map.
            final boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFile);

            // This branch has no return, so control falls through to the later action checks. None
            // of them match DOWNLOADING, so nothing more runs.
            if ("com.draderen.exidofflinealbums.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // the downloader announced its destination path
                final String from_uri = intent.getStringExtra("com.draderen.exidofflinealbums.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && (isCurrent || cache.contains(from_uri))) {
                    final String to_path = intent.getStringExtra("com.draderen.exidofflinealbums.extra.TO_PATH");
                    cache.setStatus(from_uri, CacheItem.Status.DOWNLOADING);
                    // A URI already added by startDownload leaves the set unchanged, since it is a
                    // Set. This also marks URIs that reach here from downloads this instance did
                    // not start itself.
                    addPendingDownload(from_uri);
                    // broadcast our own version (with local URI)
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.draderen.exidofflinealbums.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.draderen.exidofflinealbums.extra.FROM_URI", from_uri);
                    downloadingIntent.putExtra("com.draderen.exidofflinealbums.extra.TO_PATH", to_path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.draderen.exidofflinealbums.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // we got downloaded a file
                final String from_uri = intent.getStringExtra("com.draderen.exidofflinealbums.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (isCurrent || cache.contains(from_uri)) {
                        final String to_path = intent.getStringExtra("com.draderen.exidofflinealbums.extra.TO_PATH");
                        cache.setDownloaded(from_uri, true);
                        cache.setStatus(from_uri, CacheItem.Status.DOWNLOADED);
                        // The PendingIntent fires only when AUTOPLAY is true and the extra is
                        // present. A CanceledException is swallowed, so the counting and
                        // broadcasts below still run.
                        final boolean autoplay = intent.getBooleanExtra("com.draderen.exidofflinealbums.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.draderen.exidofflinealbums.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException err) {
                                    // unhandled
                                }
                            }
                        }
                        // Read before the removal below, because removing the URI would make
                        // isPending false. For the current file it is always true, so its download
                        // counts down even when it was never marked pending.
                        final boolean lastDownload = isCurrent || isPending(from_uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            // An emptied set is replaced by null, so the null check in isPending
                            // also covers the empty case; every branch below repeats this step.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from_uri, to_path);
                        // The counter is clamped at zero, so an extra end broadcast cannot leave
                        // it negative. Reaching zero saves the current map if it is dirty and
                        // removes the notification, passing true, without stopping the service.
                        if (lastDownload) {
                            // one active download has finished
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is handed to AudioCacheUpdater,
                    // which is told which file to update. If the URI is also in the current map,
                    // the block above has run as well, so the item is marked in both places.
                    if (!isCurrent) {
                        // tell the updater to add it to the cache
                        final String to_path = intent.getStringExtra("com.draderen.exidofflinealbums.extra.TO_PATH");
                        // If any of the three strings is null or empty, no updater is started.
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && from_uri != null && !from_uri.isEmpty() && to_path != null && !to_path.isEmpty()) {
                            final Intent msgIntent = new Intent("com.draderen.exidofflinealbums.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT,
                                // are copied first. The three puts that follow then set the cache
                                // file name, KEY and PATH explicitly.
                                msgIntent.putExtras(intent.getExtras());
                            }
                            msgIntent.putExtra("com.draderen.exidofflinealbums.extra.AUDIO_CACHE_FILENAME", audioCacheFilename); // cache to update
                            msgIntent.putExtra("com.draderen.exidofflinealbums.extra.KEY", from_uri);
                            msgIntent.putExtra("com.draderen.exidofflinealbums.extra.PATH", to_path);
                            // ContextCompat starts it as a foreground service on API 26 and later
                            // and as a plain started service before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, msgIntent);
                        }
                    }
                }
                return;
            }
            if ("com.draderen.exidofflinealbums.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // update the download notification
                final String from_uri = intent.getStringExtra("com.draderen.exidofflinealbums.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && (isCurrent || cache.contains(from_uri))) {
                    final long progress_bytes = intent.getLongExtra("com.draderen.exidofflinealbums.extra.PROGRESS_BYTES", 0);
                    final long total_bytes = intent.getLongExtra("com.draderen.exidofflinealbums.extra.TOTAL_BYTES", 0);
                    final String to_path = intent.getStringExtra("com.draderen.exidofflinealbums.extra.TO_PATH");
                    // extract filename from output path
                    String fname = "";
                    if (to_path != null) {
                        fname = to_path;
                        int sep = fname.lastIndexOf('/');
                        if (sep < 0) {
                            sep = fname.lastIndexOf('\\');
                        }
                        if (sep >= 0) {
                            fname = fname.substring(sep + 1);
                        }
                    }
                    // update notification
                    final Notification notification = getNotificationBuilder().setContentText(fname).setProgress((int) total_bytes, (int) progress_bytes, false).build();
                    // Using the id given to startForeground replaces the foreground notification's
                    // content instead of posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.draderen.exidofflinealbums.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String from_uri = intent.getStringExtra("com.draderen.exidofflinealbums.extra.FROM_URI");
                // A cancelled download ends an active one, like a finished one, and the last one
                // to end triggers the save. One counted here for another cache file ends too.
                if (from_uri != null && from_uri.length() > 0 && (isCurrent || cache.contains(from_uri) || isPending(from_uri))) {
                    // The map is only written when the URI belongs to the current file or map. A
                    // URI known only through pendingDownloads is counted down without touching the
                    // map.
                    if (isCurrent || cache.contains(from_uri))
                        cache.setStatus(from_uri, CacheItem.Status.CANCELLED);
                    if (isCurrent || isPending(from_uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.draderen.exidofflinealbums.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from_uri = intent.getStringExtra("com.draderen.exidofflinealbums.extra.FROM_URI");
                // Matches under the same rules as CANCELLED: the current file, a URI in the
                // current map, or a pending URI.
                if (from_uri != null && from_uri.length() > 0 && (isCurrent || cache.contains(from_uri) || isPending(from_uri))) {
                    if (isCurrent || cache.contains(from_uri))
                        cache.setStatus(from_uri, CacheItem.Status.ERROR);
                    final String err_msg = intent.getStringExtra("com.draderen.exidofflinealbums.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE is forwarded with the URI as FILE. Otherwise
                    // broadcastError sends a plain ERROR whose FILE is empty.
                    if (err_msg != null && err_msg.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.draderen.exidofflinealbums.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.draderen.exidofflinealbums.extra.ERROR_MESSAGE", err_msg);
                        errorIntent.putExtra("com.draderen.exidofflinealbums.extra.FILE", from_uri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // For counting, an error ends the download exactly as a cancellation does.
                    if (isCurrent || isPending(from_uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }
    // last update timestamps
    private long lastChangeMillis;
    /**
     * Both stamps start at 0, so a new instance is clean until the first status change, merge or
     * load. Only a SAVED reply moves lastSaveMillis, and isDirty compares the two wall-clock
     * readings.
     */
    private long lastSaveMillis;
    /**
     * Raised once for each download started in startDownload and lowered on each matching end
     * event from the downloader or updater receivers, never below zero. In those receivers,
     * reaching zero is what triggers saveCurrent and stopForeground.
     */
    private int activeDownloads;
    // active but postponed downloads
    private Set<String> pendingDownloads;

    // saver (service) communication listener
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file whose save is in flight, or empty. startSaver refuses a second save under
     * the same name while it is set. The saver receiver accepts replies only for this name and
     * then clears it.
     */
    private String savingFile;

    /**
     * Each of the three outcomes counts only when its FILENAME equals savingFile, and replies for
     * other names are ignored. After any accepted outcome, a file named in nextFile is loaded,
     * since the save that held it back has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.draderen.exidofflinealbums.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFilename = intent.getStringExtra("com.draderen.exidofflinealbums.extra.FILENAME");
                if (savedFilename != null && savedFilename.equals(savingFile)) {
                    // Only success moves lastSaveMillis. After CANCELLED or ERROR the map stays
                    // dirty, so the next save point tries again.
                    lastSaveMillis = System.currentTimeMillis();
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.draderen.exidofflinealbums.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.draderen.exidofflinealbums.extra.FILENAME", savedFilename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadCache(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.draderen.exidofflinealbums.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cFilename = intent.getStringExtra("com.draderen.exidofflinealbums.extra.FILENAME");
                if (cFilename != null && cFilename.equals(savingFile)) {
                    broadcastCancelled(cFilename);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadCache(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.draderen.exidofflinealbums.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String eFilename = intent.getStringExtra("com.draderen.exidofflinealbums.extra.FILENAME");
                if (eFilename != null && eFilename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadCache(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    // loader (service) communication listener
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file whose plain load is in flight, or empty. loadCache skips a repeat request
     * for it, and the loader receiver clears it on matching LOADED, CANCELLED, FILE_NOT_FOUND or
     * ERROR replies. Merge loads never set it.
     */
    private String loadingFile;
    /**
     * Checked after a save ends, to start a load that was left to follow it; empty means no load
     * waits.
     */
    private String nextFile = "";

    /**
     * Handles two kinds of load. Plain loads are started by loadCache and tracked in loadingFile.
     * Merge loads come from loadAndMerge and carry MERGE_AND_DELETE, which the LOADED,
     * FILE_NOT_FOUND and ERROR branches test first.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.draderen.exidofflinealbums.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFilename = intent.getStringExtra("com.draderen.exidofflinealbums.extra.FILENAME");
                if (loadedFilename != null && loadedFilename.length() > 0) {
                    boolean isMerging = intent.getBooleanExtra("com.draderen.exidofflinealbums.extra.MERGE_AND_DELETE", false);
                    if (isMerging) {
                        boolean updated = false;
                        // A merge of the current file itself is refused here, as loadAndMerge also
                        // refuses it. If no map is stored under the loaded name, nothing changes
                        // and no LOADED is sent.
                        if (loadedFilename.length() > 0 && !loadedFilename.equals(currentFile)) {
                            final AudioCacheMap mergeCache = getCache(loadedFilename);
                            if (mergeCache != null) {
                                // The loaded map takes over as the current one, so the service's
                                // listeners are attached to it first. Its merge is then given the
                                // old current map, unless the two are the same instance.
                                mergeCache.deleteListener = deleteCallback;
                                mergeCache.statusListener = statusBroadcaster;
                                if (mergeCache != cache && cache != null) {
                                    mergeCache.merge(cache);
                                }
                                cache = mergeCache;
                                // The combined map is stored under currentFile, and the loaded
                                // name is removed from cacheMaps below. The lastChangeMillis bump
                                // then makes the next save point write it into currentFile.
                                putCache(currentFile, cache);
                                // delete the merged cache file
                                File oldFile = getFileStreamPath(loadedFilename);
                                String oldPath = oldFile.getAbsolutePath();
                                if (oldFile.exists()) {
                                    new FileDeleter(new FileDeleter.Callback() {
                                        @Override
                                        public final void onComplete(boolean deleted) {
                                        }
                                    }).execute(oldPath);
                                }
                                // Flagged in preferences so that later loadAndMerge calls skip
                                // this name, whether or not the delete succeeded.
                                markNotFound(AudioCacheService.this, loadedFilename);
                                if (loadedFilename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(loadedFilename);
                                }
                                updated = true;
                            }
                        }
                        if (updated) {
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(loadedFilename);
                        }
                    } else if (loadedFilename.equals(currentFile)) {
                        // If a map is stored under the name, the map held until now is merged into
                        // it with merge set to true, and it becomes current.
                        switchCache(loadedFilename, true);
                        if (loadedFilename.equals(nextFile)) {
                            nextFile = "";
                        }
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(loadedFilename);
                        loadingFile = "";
                    }
                }
            } else if ("com.draderen.exidofflinealbums.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cFilename = intent.getStringExtra("com.draderen.exidofflinealbums.extra.FILENAME");
                if (cFilename != null && cFilename.equals(loadingFile)) {
                    broadcastCancelled(cFilename);
                    loadingFile = "";
                }
            } else if ("com.draderen.exidofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fnfFilename = intent.getStringExtra("com.draderen.exidofflinealbums.extra.FILENAME");
                // For a merge load, a missing file is only flagged so that loadAndMerge will not
                // ask for it again, and nothing is broadcast. For the plain load in flight, a
                // missing file is reported as a plain ERROR.
                if (intent.getBooleanExtra("com.draderen.exidofflinealbums.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fnfFilename);
                } else if (fnfFilename != null && fnfFilename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.draderen.exidofflinealbums.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String eFilename = intent.getStringExtra("com.draderen.exidofflinealbums.extra.FILENAME");
                if (!intent.getBooleanExtra("com.draderen.exidofflinealbums.extra.MERGE_AND_DELETE", false)) {
                    // Errors from merge loads are not reported.
                    if (eFilename != null && eFilename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    // updater (service) communication listener
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles replies about items handed to AudioCacheUpdater for other cache files. KEY alone
     * drives the counting: a key still in pendingDownloads lowers activeDownloads. A SAVED reply
     * is forwarded to clients as DOWNLOADED in either case.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String updaterAction = intent.getAction();
            if ("com.draderen.exidofflinealbums.AudioCacheUpdater.broadcast.SAVED".equals(updaterAction)) {
                String cacheKey = intent.getStringExtra("com.draderen.exidofflinealbums.extra.KEY");
                if (cacheKey != null && cacheKey.length() > 0) {
                    final String filepath = intent.getStringExtra("com.draderen.exidofflinealbums.extra.PATH");
                    // For items that went through the updater, the autoplay PendingIntent fires
                    // here, after the updater has replied.
                    final boolean autoplay = intent.getBooleanExtra("com.draderen.exidofflinealbums.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.draderen.exidofflinealbums.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException err) {
                                // unhandled
                            }
                        }
                    }
                    // True only when the downloader's DOWNLOADED branch skipped its own removal,
                    // that is, when the URI was neither for the current file nor in the current
                    // map. The count is then lowered here rather than there, so it drops in one of
                    // the two places, not both.
                    final boolean lastDownload = isPending(cacheKey);
                    if (lastDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(cacheKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(cacheKey, filepath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        // With no pending entry, DOWNLOADED is still sent; for a URI also in the
                        // current map, the downloader branch has already sent one.
                        broadcastDownloaded(cacheKey, filepath);
                    }
                }
            } else if ("com.draderen.exidofflinealbums.AudioCacheUpdater.broadcast.CANCELLED".equals(updaterAction)) {
                // Cancelled updates only touch the counting; nothing is sent to clients.
                final String cancelKey = intent.getStringExtra("com.draderen.exidofflinealbums.extra.KEY");
                if (cancelKey != null && cancelKey.length() > 0) {
                    final boolean lastDownload = isPending(cancelKey);
                    if (lastDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(cancelKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.draderen.exidofflinealbums.AudioCacheUpdater.broadcast.ERROR".equals(updaterAction)) {
                // Failed updates, like cancelled ones, only touch the counting and send nothing.
                final String errorKey = intent.getStringExtra("com.draderen.exidofflinealbums.extra.KEY");
                if (errorKey != null && errorKey.length() > 0) {
                    final boolean lastDownload = isPending(errorKey);
                    if (lastDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(errorKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Name of the cache file the current map belongs to, empty until setCurrentCache switches to a
     * file. It goes out with each download and cancel request as AUDIO_CACHE_FILENAME, and the
     * downloader receiver matches that extra against it.
     */
    private String currentFile = "";
    /**
     * Saves under currentFile only when the map is dirty. With currentFile empty, or a save of it
     * already running, startSaver does nothing. lastSaveMillis stays unchanged until SAVED
     * arrives.
     */
    private void saveCurrent() {
        if (isDirty()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Static and given an explicit Context, so it uses only that context. It writes a boolean
     * under the key "notfound_" plus the file name in the private AudioCacheService preferences,
     * which loadAndMerge reads back. apply writes the change asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }


    /**
     * The map goes into cacheMaps before AudioCacheSaver starts, since the request carries only
     * the file name. savingFile is set before the start, so the same name is refused until a reply
     * clears it. A save for a different name replaces savingFile, and replies for the earlier name
     * are then ignored.
     */
    private void startSaver(String filename, AudioCacheMap audioCacheMap) {
        if (filename != null && filename.length() > 0 && audioCacheMap != null && !filename.equals(savingFile)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, audioCacheMap);
            intent.putExtra("com.draderen.exidofflinealbums.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes filename current. With no map in memory for it, a fresh map becomes current at once
     * and a load starts; the LOADED reply later comes back here with merge true. With a map in
     * memory, the service's listeners are attached and, when merge is true, the old map is merged
     * into it. currentFile is updated in both cases.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap audioCacheMap = getCache(filename);
        if (audioCacheMap == null) {
            this.cache = new AudioCacheMap(this.deleteCallback);
            // The constructor already received deleteCallback, so only the status listener is
            // attached here.
            this.cache.statusListener = this.statusBroadcaster;
            putCache(filename, this.cache);
            loadCache(filename);
        } else {
            audioCacheMap.deleteListener = this.deleteCallback;
            audioCacheMap.statusListener = this.statusBroadcaster;
            if (merge && this.cache != null && audioCacheMap != this.cache) {
                audioCacheMap.merge(this.cache);
            }
            this.cache = audioCacheMap;
        }
        this.currentFile = filename;
    }

    /**
     * Example: a change at 1000 and a save at 900 make the map dirty; a SAVED at 1200 makes it
     * clean until the next change. Equal stamps count as clean.
     */
    private boolean isDirty() {
        return this.lastChangeMillis > this.lastSaveMillis;
    }

    /**
     * Built once and reused, so each startForeground and progress update changes and rebuilds the
     * same builder. The channel id audio_cache matches the channel onCreate creates on API 26 and
     * later. Ongoing and alert-once keep repeated progress posts silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            // create a download notification
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Saves the current map under the given name, which need not be currentFile.
     */
    private void saveCache(String filename) {
        startSaver(filename, this.cache);
    }

    /**
     * The set is created on first use, because the receivers reset the field to null whenever the
     * set empties.
     */
    private void addPendingDownload(String url) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(url);
    }

    /**
     * A plain error with an empty FILE and no message, used when no text is available.
     */
    final void broadcastError() {
        final Intent e = new Intent();
        e.setAction("com.draderen.exidofflinealbums.AudioCache.broadcast.ERROR");
        e.addCategory("android.intent.category.DEFAULT");
        e.putExtra("com.draderen.exidofflinealbums.extra.FILE", "");
        broadcastManager.sendBroadcast(e);
    }

    /**
     * Starts a plain AudioCacheLoader load, not as a foreground service, and drops a request for
     * the name already loading. The reply goes to AudioCacheLoaderReceiver, which applies it only
     * if that name is still current.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.draderen.exidofflinealbums.extra.FILENAME", filename);
            loadingFile = filename;
            startService(loadIntent);
            if (filename.equals(nextFile)) {
                nextFile = "";
            }
        }
    }

    /**
     * Sent from both the downloader and updater receivers with the remote URI and the local path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent e = new Intent();
        e.setAction("com.draderen.exidofflinealbums.AudioCache.broadcast.DOWNLOADED");
        e.addCategory("android.intent.category.DEFAULT");
        e.putExtra("com.draderen.exidofflinealbums.extra.FROM_URI", fromUri);
        e.putExtra("com.draderen.exidofflinealbums.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(e);
    }

    /**
     * Sent both from deleteCallback and from deleteCached's own completion.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        final Intent e = new Intent();
        e.setAction("com.draderen.exidofflinealbums.AudioCache.broadcast.DELETED");
        e.addCategory("android.intent.category.DEFAULT");
        e.putExtra("com.draderen.exidofflinealbums.extra.FROM_URI", fromUri);
        e.putExtra("com.draderen.exidofflinealbums.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(e);
    }

    final void broadcastErrorMessage(String fileName, String message) {
        final Intent e = new Intent();
        e.setAction("com.draderen.exidofflinealbums.AudioCache.broadcast.ERROR");
        e.addCategory("android.intent.category.DEFAULT");
        e.putExtra("com.draderen.exidofflinealbums.extra.ERROR_MESSAGE", message);
        e.putExtra("com.draderen.exidofflinealbums.extra.FILE", fileName);
        broadcastManager.sendBroadcast(e);
    }

    /**
     * filename must not be null. When no file is current yet, the switch merges so items added
     * before any file was chosen are kept. Otherwise the old map is saved under its own name and
     * the switch does not merge, so its items stay out of the new file.
     */
    public final void setCurrentCache(String filename) {
        // An empty name is ignored.
        if (filename.length() > 0) {
            if (this.cache != null) {
                if (filename.equals(this.currentFile)) {
                    return;
                }
                if (this.currentFile == null || this.currentFile.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // The old map is stored and saved under its own name before the switch, so
                // getCache can return it if that name becomes current again. This save runs
                // whether or not the map is dirty.
                putCache(this.currentFile, this.cache);
                saveCache(this.currentFile);
            }
            // Also reached when cache is null, which switches without saving or merging.
            switchCache(filename, false);
        }
    }

    /**
     * Returns false for a null URL and whenever the set is null, which the receivers use to mean
     * empty.
     */
    final boolean isPending(String url) {
        return this.pendingDownloads != null && url != null && this.pendingDownloads.contains(url);
    }

    /**
     * filename must not be null. A name flagged as not found, or the current file, is never loaded
     * for merging. The reply arrives as LOADED with MERGE_AND_DELETE.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean notfound = false;
            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null) {
                    notfound = preferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notfound && !filename.equals(this.currentFile)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.draderen.exidofflinealbums.extra.FILENAME", filename);
                loadIntent.putExtra("com.draderen.exidofflinealbums.extra.MERGE_AND_DELETE", true);
                // Uses plain startService and never sets loadingFile, so a merge load can run
                // alongside a plain load or another merge load.
                startService(loadIntent);
            }
        }
    }


    /**
     * Used for both saver and loader cancellations; FILENAME tells which cache file was affected.
     */
    final void broadcastCancelled(String filename) {
        final Intent notIntent = new Intent();
        notIntent.setAction("com.draderen.exidofflinealbums.AudioCache.broadcast.CANCELLED");
        notIntent.addCategory("android.intent.category.DEFAULT");
        notIntent.putExtra("com.draderen.exidofflinealbums.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(notIntent);
    }

    final void broadcastLoaded(String file) {
        final Intent loadIntent = new Intent();
        loadIntent.setAction("com.draderen.exidofflinealbums.AudioCache.broadcast.LOADED");
        loadIntent.addCategory("android.intent.category.DEFAULT");
        loadIntent.putExtra("com.draderen.exidofflinealbums.extra.FILENAME", file);
        broadcastManager.sendBroadcast(loadIntent);
    }

    /**
     * Requests a download with no overwrite and no autoplay, and returns startDownload's result.
     */
    public final boolean queueDownload(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Only items that are QUEUED or DOWNLOADING in the current map get a cancel request, which
     * carries currentFile as AUDIO_CACHE_FILENAME, as startDownload does. The item's status is
     * left for the CANCELLED handler to change.
     */
    public final void cancelDownload(String url) {
        if (this.cache != null && url != null && url.length() > 0) {
            CacheItem.Status status = this.cache.getStatus(url);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                final Intent intent = new Intent("com.draderen.exidofflinealbums.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.draderen.exidofflinealbums.extra.FROM_URI", url);
                intent.putExtra("com.draderen.exidofflinealbums.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.draderen.exidofflinealbums.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when there is no map, the name is null or empty, NetworkChecker reports no
     * network, or the item is not downloaded; otherwise it returns true. If the file is already
     * gone, the record is reset at once without a DELETED broadcast. An empty path leaves
     * everything unchanged but still returns true.
     */
    public final boolean deleteCached(final String fileName) {
        if (this.cache != null && fileName != null && fileName.length() > 0 && NetworkChecker.isAvailable() && this.cache.isDownloaded(fileName)) {
            final String path = this.cache.getPath(fileName);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    new FileDeleter(new FileDeleter.Callback() {
                        @Override
                        public final void onComplete(boolean deleted) {
                            // On success the item is marked undownloaded and READY before DELETED
                            // is sent; on failure an ERROR with a message goes out instead.
                            if (deleted) {
                                cache.setDownloaded(fileName, false);
                                cache.setStatus(fileName, CacheItem.Status.READY);
                                broadcastDeleted(fileName, path);
                                return;
                            }
                            broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                    return true;
                }
                this.cache.setDownloaded(fileName, false);
                this.cache.setStatus(fileName, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean startDownload(String fileUrl, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent) {
        if (isPending(fileUrl)) {
            return true;
        }
        if (cache != null && fileUrl != null && fileUrl.length() > 0) {
            boolean isCached = false;
            // A cache hit needs both the downloaded flag and the file on disk. With overwrite set,
            // or when the flagged file has gone, a new download is started.
            if (!overwrite && cache.isDownloaded(fileUrl)) {
                final String path = cache.getPath(fileUrl);
                if (new File(path).exists()) {
                    cache.setStatus(fileUrl, CacheItem.Status.READY);
                    final Intent msgIntent = new Intent();
                    msgIntent.setAction("com.draderen.exidofflinealbums.AudioCache.broadcast.ALREADY_IN_CACHE");
                    msgIntent.addCategory("android.intent.category.DEFAULT");
                    msgIntent.putExtra("com.draderen.exidofflinealbums.extra.FROM_URI", fileUrl);
                    msgIntent.putExtra("com.draderen.exidofflinealbums.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(msgIntent);
                    isCached = true;
                }
            }
            if (!isCached) {
                if (NetworkChecker.isAvailable()) {
                    // mark the item as queued
                    cache.setStatus(fileUrl, CacheItem.Status.QUEUED);
                    // create cache directory
                    new File(cache.getDirectory()).mkdirs();
                    // find unused file name for the media
                    final String filename = cache.newFileName(fileUrl);
                    // The new name is recorded before getPath is read below, so TO_PATH points at
                    // it.
                    cache.setFileName(fileUrl, filename);
                    // register local path and start downloader
                    final Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.draderen.exidofflinealbums.extra.FROM_URI", fileUrl);
                    downloadIntent.putExtra("com.draderen.exidofflinealbums.extra.TO_PATH", cache.getPath(fileUrl));
                    downloadIntent.putExtra("com.draderen.exidofflinealbums.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.draderen.exidofflinealbums.extra.AUTOPLAY", autoplay);
                    // Tags the download with the file current at this moment, so the downloader
                    // receiver can later tell whether it still belongs to the current file.
                    downloadIntent.putExtra("com.draderen.exidofflinealbums.extra.AUDIO_CACHE_FILENAME", currentFile);
                    downloadIntent.putExtra("com.draderen.exidofflinealbums.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        downloadIntent.putExtra("com.draderen.exidofflinealbums.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    downloadIntent.putExtra("com.draderen.exidofflinealbums.extra.OVERWRITE", false);
                    final ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.draderen.exidofflinealbums.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    startService(downloadIntent);
                    // Counted only when a download starts: an answer from the cache has no end
                    // broadcast to count it down again.
                    // The shared builder keeps the last progress file name, so the text is reset before the
                    // foreground notification is shown.
                    final Notification notification = getNotificationBuilder().setContentText("").build();
                    activeDownloads++;
                    // Each started download calls startForeground with the same id, so the one
                    // notification is replaced rather than duplicated.
                    startForeground(R.id.audio_download_notification, notification);
                    // Marked pending last, so a repeated call for the same URL returns at the top
                    // instead of starting a second download.
                    addPendingDownload(fileUrl);
                    return true;
                }
                return false;
            }
            return true;
        }
        return false;
    }

    public final boolean containsItem(String filename) {
        if (cache != null) {
            return cache.contains(filename);
        }
        return false;
    }


    @Override
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public final void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map; getFilePath likewise
     * returns an empty string.
     */
    public final CacheItem getItem(String file) {
        if (cache != null) {
            return cache.getItem(file);
        }
        return CacheItem.empty();
    }

    @Override
    public final void setItemFlag(String key, boolean downloaded) {
        if (this.cache != null) {
            this.cache.setDownloaded(key, downloaded);
        }
    }

    public final boolean isDownloaded(String keyword) {
        if (cache != null) {
            return cache.isDownloaded(keyword);
        }
        return false;
    }

    public final String getFilePath(String filename) {
        if (cache != null) {
            return cache.getPath(filename);
        }
        return "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService(). Enable rebind().
        return true;
    }

    @Override
    public void onCreate() {
        // Sets up the broadcast manager before anything can send, creates the channel that
        // getNotificationBuilder's id refers to, attaches statusBroadcaster to the map, and
        // registers the four receivers. Each registration is guarded by a null field, and
        // onDestroy unregisters and nulls those same fields.
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; on earlier versions the builder's channel
        // id is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel audioCacheChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            audioCacheChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioCacheChannel.setShowBadge(false);
            audioCacheChannel.enableLights(false);
            audioCacheChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(audioCacheChannel);

        }
        // The field initializer has already built a map, so it is replaced only when it is null or
        // the shared EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(this.deleteCallback);
        }
        cache.statusListener = statusBroadcaster;

        // register the downloads status
        if (downloaderReceiver == null) {
            // configure status broadcast events we observe; in other words: declare which ones to receive
            final IntentFilter filter = new IntentFilter("com.draderen.exidofflinealbums.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.draderen.exidofflinealbums.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.draderen.exidofflinealbums.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.draderen.exidofflinealbums.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.draderen.exidofflinealbums.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            // bind to receive events
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.draderen.exidofflinealbums.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.draderen.exidofflinealbums.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.draderen.exidofflinealbums.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // savingFile and loadingFile start empty, the same value the receivers reset them
                // to.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.draderen.exidofflinealbums.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.draderen.exidofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.draderen.exidofflinealbums.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.draderen.exidofflinealbums.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.draderen.exidofflinealbums.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.draderen.exidofflinealbums.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.draderen.exidofflinealbums.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }

    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final saveCurrent, so no receiver here handles
        // that save's reply. The map is then detached from the listeners and dropped, while any
        // instance stored by putCache stays in the static cacheMaps.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        this.saveCurrent();
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are used without null checks, so the service must be started
        // with an explicit action. Every branch returns START_NOT_STICKY, so the system does not
        // restart the service after killing it. START and SET_ITEM do nothing else.
        final String action = intent.getAction();
        if (action.equals("com.draderen.exidofflinealbums.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.draderen.exidofflinealbums.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.draderen.exidofflinealbums.extra.FILENAME");
            // An empty FILENAME falls back to currentFile. If both are empty, the empty name
            // reaches startSaver, which ignores it.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = this.currentFile;
            }
            // With ONLY_IF_CHANGED the save runs only when isDirty is true; without it, even an
            // unchanged map is saved.
            final boolean dirtyOnly = intent.getBooleanExtra("com.draderen.exidofflinealbums.extra.ONLY_IF_CHANGED", false);
            if (!dirtyOnly || this.isDirty()) {
                saveCache(filename);
            }
            return START_NOT_STICKY;
        }
        if (action.equals("com.draderen.exidofflinealbums.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.draderen.exidofflinealbums.extra.FILENAME");
            // The same fallback to currentFile applies; loadCache then drops the request if that
            // name is already loading.
            if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }
            loadCache(filename);
            return START_NOT_STICKY;
        }
        if (action.equals("com.draderen.exidofflinealbums.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        }
        String id;
        if (action.equals("com.draderen.exidofflinealbums.AudioCache.action.DOWNLOAD")) {
            id = intent.getStringExtra("com.draderen.exidofflinealbums.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.draderen.exidofflinealbums.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.draderen.exidofflinealbums.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.draderen.exidofflinealbums.extra.AUTOPLAY_INTENT");
            // The boolean result is discarded; clients learn the outcome from the broadcasts.
            startDownload(id, overwrite, autoplay, autoplayIntent);
            return START_NOT_STICKY;
        }
        if (action.equals("com.draderen.exidofflinealbums.AudioCache.action.DELETE")) {
            id = intent.getStringExtra("com.draderen.exidofflinealbums.extra.FROM_URI");
            // The result is discarded here as well; a DELETED or ERROR broadcast reports the
            // outcome when a delete was begun.
            deleteCached(id);
            return START_NOT_STICKY;
        }
        // Unknown command: not handled.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        // Only the base behaviour runs; nothing is freed or saved here.
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the task neither saves the map nor stops downloads here.
        super.onTaskRemoved(rootIntent);
    }
}
