/*
 * Runs download requests one at a time on a single worker thread. onStartCommand adds each request
 * to the downloads list and to the executor. The worker checks the connection, streams the body to
 * the part file and renames it, with local broadcasts along the way. When a run ends, it removes
 * itself from the list and stops the service with the newest start id once the list is empty.
 * Cancelling only sets a volatile flag. The worker reads that flag before connecting, after each
 * read and when an IOException occurs.
 */
package com.evsania.kayaahmet.sarkilar;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a URL over HTTP to a local file, one download at a time on a worker thread, and
 * reports through local broadcasts. A start intent without an action is a download request
 * (FROM_URI to TO_PATH); ACTION_CANCEL stops the queued or running download of the same FROM_URI.
 * The data goes to TO_PATH + ".part", which is renamed to TO_PATH when complete. The service
 * stops itself when no download is left.
 */
public class FileDownloader extends Service {

    public static final String ACTION_CANCEL =
        "com.evsania.kayaahmet.sarkilar.FileDownloader.action.CANCEL";

    /**
     * Every broadcast carries the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. DOWNLOADED
     * carries all extras of the request.
     */
    public static final String BROADCAST_DOWNLOADING =
        "com.evsania.kayaahmet.sarkilar.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS =
        "com.evsania.kayaahmet.sarkilar.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED =
        "com.evsania.kayaahmet.sarkilar.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED =
        "com.evsania.kayaahmet.sarkilar.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR =
        "com.evsania.kayaahmet.sarkilar.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.evsania.kayaahmet.sarkilar.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.evsania.kayaahmet.sarkilar.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.evsania.kayaahmet.sarkilar.extra.ACCEPT_HEADER";
    /**
     * Compared case-insensitively with the media type, without its parameters.
     */
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
        "com.evsania.kayaahmet.sarkilar.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Read only to copy it into the broadcasts.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
        "com.evsania.kayaahmet.sarkilar.extra.AUDIO_CACHE_FILENAME";
    /**
     * Both are longs. TOTAL_BYTES is 0 when Content-Length is missing or invalid.
     */
    private static final String EXTRA_PROGRESS_BYTES = "com.evsania.kayaahmet.sarkilar.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.evsania.kayaahmet.sarkilar.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.evsania.kayaahmet.sarkilar.extra.ERROR_MESSAGE";

    /**
     * 64 KiB. With the 16 KiB buffer this means one PROGRESS per four full reads at most, so 1 MiB
     * of data gives 16 broadcasts.
     */
    private static final int PROGRESS_STEP = 64 * 1024;
    /**
     * A sixth redirect is returned unfollowed, and its 3xx code then fails the check for HTTP_OK.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * In milliseconds: 15 s to connect and 30 s of silence while reading, after which an
     * IOException ends the download.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /** Queued and running downloads, in order; also the lock for lastStartId. */
    private final List<Download> downloads = new ArrayList<Download>();
    /**
     * The newest start id. stopSelf(int) stops the service only if no later start has arrived, so
     * a request that comes in during the stop check keeps the service alive.
     */
    private int lastStartId;
    /**
     * A single thread, so downloads run strictly in the order they were queued.
     */
    private ExecutorService executor;

    /** One download request; cancelled is set from the main thread. */
    private final class Download implements Runnable {
        final Intent request;
        final String fromUri;
        /**
         * Volatile so that the worker sees a flag set from the main thread.
         */
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
            this.fromUri = request.getStringExtra(EXTRA_FROM_URI);
        }

        @Override
        public void run() {
            try {
                download(this);
            }
            finally {
                // This runs in finally, so a download that throws still leaves the list and cannot
                // keep the service running.
                synchronized (downloads) {
                    downloads.remove(this);
                    if (downloads.isEmpty()) {
                        stopSelf(lastStartId);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Anything other than ACTION_CANCEL, including an intent with any other action, is treated
        // as a download request.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancel(intent, startId);
        }
        else {
            Download download = new Download(intent);
            // The worker's cleanup holds the same lock. It therefore sees either both the new
            // entry and its start id or neither, and never stops the service while this request
            // waits.
            synchronized (downloads) {
                lastStartId = startId;
                downloads.add(download);
            }
            executor.execute(download);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Queued tasks still run after shutdown. They see the flag and answer CANCELLED without
        // connecting, and the running task stops at its next read.
        synchronized (downloads) {
            for (Download download : downloads) {
                download.cancelled = true;
            }
        }
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable. The service is used only through start intents.
        return null;
    }

    /**
     * Marks every queued or running download of the same FROM_URI as cancelled; each then answers
     * CANCELLED itself. When none matches, CANCELLED is answered at once.
     */
    private void cancel(Intent intent, int startId) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        boolean found = false;
        synchronized (downloads) {
            // With nothing queued, no worker's cleanup will call stopSelf, so the cancel stops the
            // service itself.
            lastStartId = startId;
            for (Download download : downloads) {
                // A null FROM_URI matches nothing, so the cancel is answered at once.
                if (fromUri != null && fromUri.equals(download.fromUri)) {
                    download.cancelled = true;
                    found = true;
                }
            }
            if (downloads.isEmpty()) {
                stopSelf(startId);
            }
        }
        if (!found) {
            // This reply is built from the cancel intent's own extras.
            broadcast(newBroadcast(BROADCAST_CANCELLED, intent));
        }
    }

    /** Runs on the worker thread. */
    private void download(Download download) {
        Intent request = download.request;
        // Cancelled while queued: CANCELLED is sent without connecting.
        if (download.cancelled) {
            broadcast(newBroadcast(BROADCAST_CANCELLED, request));
            return;
        }

        String toPath = request.getStringExtra(EXTRA_TO_PATH);
        // A missing URL or path is answered with ERROR and no DOWNLOADING.
        if (download.fromUri == null || download.fromUri.length() == 0 ||
            toPath == null || toPath.length() == 0) {
            sendError(request, "Missing URL or path");
            return;
        }

        broadcast(newBroadcast(BROADCAST_DOWNLOADING, request));

        File target = new File(toPath);
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = connect(download.fromUri, request.getStringExtra(EXTRA_ACCEPT_HEADER));
            int code = connection.getResponseCode();
            // Only 200 counts as success. For example, 404 gives ERROR "HTTP 404 Not Found", and
            // 206 fails as well.
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            // Example: "text/html; charset=utf-8" with "text/html" in the list is rejected before
            // anything is written.
            if (isUnacceptable(contentType, request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
                sendError(request, "Unacceptable content type " + contentType);
                return;
            }

            File directory = target.getParentFile();
            if (directory != null) {
                // The result is ignored. If the folder cannot be made, FileOutputStream throws and
                // the download ends in the IOException branch.
                directory.mkdirs();
            }
            // False means cancelled during the copy: the partial file is removed and CANCELLED is
            // sent.
            if (!copy(download, connection.getInputStream(), temp, contentLength(connection))) {
                temp.delete();
                broadcast(newBroadcast(BROADCAST_CANCELLED, request));
                return;
            }
            if (!temp.renameTo(target)) {
                temp.delete();
                sendError(request, "Unable to rename " + temp + " to " + target);
                return;
            }

            Intent downloaded = new Intent(BROADCAST_DOWNLOADED);
            downloaded.addCategory(Intent.CATEGORY_DEFAULT);
            // putExtras copies every extra of the request, not just the three that newBroadcast
            // copies.
            downloaded.putExtras(request);
            broadcast(downloaded);
        }
        catch (IOException e) {
            temp.delete();
            if (download.cancelled) {
                broadcast(newBroadcast(BROADCAST_CANCELLED, request));
            }
            else {
                sendError(request, e.toString());
            }
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Opens the URL with the given Accept header. Redirects that HttpURLConnection does not
     * follow itself (between http and https) are followed here.
     */
    private static HttpURLConnection connect(String url, String accept) throws IOException {
        // A malformed URL throws MalformedURLException, an IOException, and ends as ERROR.
        URL location = new URL(url);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) location.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            // getResponseCode sends the request and reads the status line.
            int code = connection.getResponseCode();
            String next = connection.getHeaderField("Location");
            if (redirects < MAX_REDIRECTS && next != null && code >= 300 && code < 400) {
                // Each redirected connection is closed before the next one opens.
                connection.disconnect();
                location = new URL(location, next);
            }
            else {
                return connection;
            }
        }
    }

    /**
     * Copies the response to temp, with a PROGRESS broadcast every PROGRESS_STEP bytes. Returns
     * false when the download was cancelled.
     */
    private boolean copy(Download download, InputStream in, File temp, long total) throws IOException {
        OutputStream out = new FileOutputStream(temp);
        try {
            byte[] buffer = new byte[16 * 1024];
            long done = 0;
            long reported = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                // The flag is checked only after a read returns, so a stalled read delays a cancel
                // until the read timeout.
                if (download.cancelled) {
                    return false;
                }
                out.write(buffer, 0, count);
                done += count;
                // Example: reads of 16 KiB each reach 65536 bytes on the fourth read, which sends
                // PROGRESS with done 65536. The next one comes at 131072.
                if (done - reported >= PROGRESS_STEP) {
                    reported = done;
                    Intent progress = newBroadcast(BROADCAST_PROGRESS, download.request);
                    progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                    progress.putExtra(EXTRA_TOTAL_BYTES, total);
                    broadcast(progress);
                }
            }
            return true;
        }
        finally {
            // Both streams are closed on success, on cancel and on exceptions.
            out.close();
            in.close();
        }
    }

    /** The Content-Length header, or 0 when it is missing or invalid. */
    private static long contentLength(HttpURLConnection connection) {
        try {
            // A missing header makes parseLong(null) throw NumberFormatException, which also gives
            // 0.
            return Long.parseLong(connection.getHeaderField("Content-Length"));
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    /** True when the media type of contentType (without parameters) is in the list. */
    private static boolean isUnacceptable(String contentType, List<String> unacceptable) {
        // A missing content type or list accepts the response.
        if (contentType == null || unacceptable == null) {
            return false;
        }
        // Example: "Audio/MPEG; rate=44100" becomes "Audio/MPEG", which still matches
        // "audio/mpeg".
        String mimeType = contentType.split(";")[0].trim();
        for (String type : unacceptable) {
            if (mimeType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    private void sendError(Intent request, String message) {
        Intent error = newBroadcast(BROADCAST_ERROR, request);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(error);
    }

    /** A broadcast with the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. */
    private static Intent newBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void broadcast(Intent intent) {
        // Local broadcasts stay within this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
