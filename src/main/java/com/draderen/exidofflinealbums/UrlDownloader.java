package com.draderen.exidofflinealbums;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads one URL to a file with an HTTP GET, telling a listener how far it got.
 */
final class UrlDownloader {

    interface Listener {
        void onTotalBytes(long totalBytes);

        /** Returns true to stop the download; no partial file is left. */
        boolean onProgress(long progressBytes);

        int getProgressInterval();
    }

    private UrlDownloader() {
    }

    /**
     * Fails with an IOException for a response that is not a success or whose content type is
     * one of the unacceptable ones.
     */
    static void download(String uri, File toFile, String accept, Collection<String> unacceptableMimeTypes,
                         Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                String mimeType = type.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes)
                    if (unacceptable.equalsIgnoreCase(mimeType))
                        throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
            }
            listener.onTotalBytes(connection.getContentLengthLong());
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[8192];
                long bytes = 0, reported = 0;
                for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes - reported >= listener.getProgressInterval()) {
                        reported = bytes;
                        stopped = listener.onProgress(bytes);
                    }
                }
                if (!stopped && reported < bytes)
                    stopped = listener.onProgress(bytes);
            } catch (IOException e) {
                toFile.delete();
                throw e;
            }
            if (stopped)
                toFile.delete();
        } finally {
            connection.disconnect();
        }
    }
}
