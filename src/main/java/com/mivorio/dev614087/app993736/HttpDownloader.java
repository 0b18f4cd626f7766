/*
 * Opens the URL, following up to five redirects. A content type in the refused list is rejected
 * before any body is read. The body is streamed into a ".part" file beside the destination, and
 * the listener gets the total length and periodic byte counts. The listener can stop the transfer
 * by returning true. A finished file is renamed into place, while a stopped or failed one is
 * deleted.
 */
package com.mivorio.dev614087.app993736;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HTTP, reporting progress. A partial file is never left behind.
 */
final class HttpDownloader {

    interface ProgressListener {
        int getProgressStep();

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private static final int MAX_REDIRECTS = 5;

    private HttpDownloader() {
    }

    static void download(String url, File destination, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressListener listener) throws IOException {
        // Returns only on a 2xx response; any other final status throws.
        HttpURLConnection connection = open(new URL(url), acceptHeader);
        try {
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg", which is compared
                // case-insensitively against each refused type.
                String baseType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                for (String refused : unacceptableMimeTypes) {
                    if (baseType.equals(refused.toLowerCase(Locale.ROOT))) {
                        throw new IOException("Unacceptable content type " + baseType);
                    }
                }
            }
            // Passed as given, so the listener receives -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLengthLong());
            File parent = destination.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // The destination is written only by the rename below, so a reader never sees a
            // half-written file under its real name.
            File partial = new File(destination.getPath() + ".part");
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                long total = 0;
                long reported = 0;
                // The stop check comes before the read, so no further bytes are fetched once the
                // listener has asked to stop.
                for (int count; !stopped && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    total += count;
                    // With a step of 65536 and full 16384-byte reads, progress is reported every
                    // fourth read. A step of zero or less reports after every read.
                    if (total - reported >= listener.getProgressStep()) {
                        reported = total;
                        stopped = listener.onProgress(total);
                    }
                }
                // Reports the final total even when it is below one step, so the listener sees
                // completion. It can still stop here, and the file is then discarded.
                if (!stopped) {
                    stopped = listener.onProgress(total);
                }
            } catch (IOException e) {
                // A read or write failure removes the partial file before the exception goes up.
                partial.delete();
                throw e;
            }
            if (stopped) {
                partial.delete();
            } else if (!partial.renameTo(destination)) {
                partial.delete();
                throw new IOException("Unable to write " + destination);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Follows redirects, also from http to https, which HttpURLConnection does not do by itself.
     */
    private static HttpURLConnection open(URL url, String acceptHeader) throws IOException {
        // Opens a new connection for each hop. Automatic redirects are off, so every Location is
        // handled here.
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(false);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // A Location that is relative is resolved against the current URL. After five
            // redirects a further 3xx is no longer followed and falls into the error branch below.
            if (code >= 300 && code < 400 && connection.getHeaderField("Location") != null && redirects < MAX_REDIRECTS) {
                url = new URL(url, connection.getHeaderField("Location"));
                connection.disconnect();
            } else if (code < 200 || code >= 300) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + url);
            } else {
                return connection;
            }
        }
    }
}
