/*
 * Fetches a live stream's status page off the main thread, parses its comma-separated fields into
 * an ItemResult and hands it to the listener on the main thread. doInBackground records the URL
 * and, on failure, an error code, and returns null. onPostExecute then reads both: a null result
 * becomes onError followed by the shared empty result.
 */
package com.mivorio.dev614087.app993736;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status page, 7.html on the stream's host and port:
 * "current listeners,status,peak,max,unique listeners,bitrate,song title". A failure is reported
 * with onError and then an empty result.
 */
class AudioTagTask extends MetadataTask<String, ItemResult> {

    /**
     * The status page could not be fetched.
     */
    static final int ERROR_NO_RESPONSE = -1;
    /**
     * The status page could not be read.
     */
    static final int ERROR_MALFORMED = -3;

    interface Listener {
        void onResult(ItemResult result);

        void onError(String url, int code);
    }

    private final Listener listener;
    private String url;
    private int errorCode = 0;

    AudioTagTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ItemResult doInBackground(String... urls) {
        // Kept in a field so onPostExecute can name it in onError.
        url = urls[0];
        String body;
        try {
            URL stream = new URL(url);
            // Only protocol, host and port of the stream URL are kept, so its path and query are
            // dropped. A port of -1, meaning the URL gave none, makes the new URL use the
            // protocol's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // The status page is only given to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The size check comes after each read, so the body can pass 64 KiB by up to one
                // buffer. A chunk read once the limit is reached is discarded.
                for (int count; (count = in.read(buffer)) != -1 && bytes.size() < 65536; ) {
                    bytes.write(buffer, 0, count);
                }
                body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Covers a bad URL, a failed connection, an HTTP error status and a read failure
            // alike.
            errorCode = ERROR_NO_RESPONSE;
            return null;
        }
        // The song title comes last and may hold commas.
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // For example, "<body>5,1,9,100,4,128,A, B</body>" loses its tags and yields seven fields,
        // the last being "A, B". Fewer than seven fields throw ArrayIndexOutOfBoundsException, and
        // a non-number throws NumberFormatException; both land in the catch below.
        try {
            ItemResult result = new ItemResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            // The second field is the server status, stored as a number.
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            // Unlike the numeric fields, the title is not trimmed.
            result.streamTitle = fields[6];
            return result;
        } catch (RuntimeException e) {
            errorCode = ERROR_MALFORMED;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ItemResult result) {
        // Unless the task is cancelled, the listener gets exactly one onResult per run, so on
        // failure it still receives a result it can clear its display with.
        if (result == null) {
            listener.onError(url, errorCode);
            listener.onResult(ItemResult.empty());
        } else {
            listener.onResult(result);
        }
    }
}
