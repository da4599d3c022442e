package com.draderen.exidofflinealbums;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Downloads one track for offline use through AudioCacheService and tells a listener how it
 * ended, from the AudioCache broadcasts for that track's URL.
 */
final class ItemDownloader extends BroadcastReceiver {

    interface ResultListener {
        /** Once the download has ended. */
        void onResult(ItemResult result);

        /** Before a FAILED result: -1 when the download failed, -3 when it could not start. */
        void onError(String message, int code);
    }

    private static final String PREFIX = "com.draderen.exidofflinealbums.";

    private final Context context;
    private final String url;
    private final ResultListener listener;
    private boolean failing;

    private ItemDownloader(Context context, String url, ResultListener listener) {
        this.context = context;
        this.url = url;
        this.listener = listener;
    }

    /** service is null while the screen is not bound to AudioCacheService. */
    static void download(Context context, AudioCacheService service, String url, ResultListener listener) {
        ItemDownloader downloader = new ItemDownloader(context, url, listener);
        IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction(PREFIX + "AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction(PREFIX + "AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(downloader, filter);
        if (service == null || !service.startDownload(url, false, false, null))
            downloader.fail(context.getString(R.string.unable_to_start_download), -3);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String file = intent.getStringExtra(PREFIX + "extra.FILE");
        if (action.endsWith(".STATUS_CHANGE")) {
            String status = intent.getStringExtra(PREFIX + "extra.STATUS");
            failing = url.equals(file) && CacheItem.Status.ERROR.name().equals(status);
            if (url.equals(file) && CacheItem.Status.CANCELLED.name().equals(status))
                end(ItemResult.Status.CANCELLED);
        } else if (action.endsWith(".ERROR")) {
            // A failed download's ERROR follows its status change; without a message it names no file.
            if (url.equals(file) || (failing && "".equals(file)))
                fail(intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"), -1);
        } else if (url.equals(intent.getStringExtra(PREFIX + "extra.FROM_URI"))) {
            end(ItemResult.Status.DOWNLOADED);
        }
    }

    private void fail(String message, int code) {
        listener.onError(message, code);
        end(ItemResult.Status.FAILED);
    }

    private void end(ItemResult.Status status) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        listener.onResult(new ItemResult(status));
    }
}
