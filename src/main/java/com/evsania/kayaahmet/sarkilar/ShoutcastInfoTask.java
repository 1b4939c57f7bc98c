package com.evsania.kayaahmet.sarkilar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (/7.html) of the server of a stream URL. On failure the listener first
 * hears the URL with an error code, then gets the empty info, so the waiting dialog always ends.
 */
public class ShoutcastInfoTask extends MetadataTask<String, ShoutcastInfo> {

    /** The server could not be reached. */
    static final int ERROR_CONNECTION = -1;
    /** The lookup was cancelled. */
    static final int ERROR_CANCELLED = -2;
    /** The server answered, but not with a status page. */
    static final int ERROR_NOT_SHOUTCAST = -3;

    public interface ResultListener {
        void onResult(ShoutcastInfo info);

        /** The stream URL that failed and the error code, or the HTTP status of the answer. */
        void onError(String url, int statusCode);
    }

    private final ResultListener listener;
    private String url;
    private int errorCode;

    public ShoutcastInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) statusPage.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Shoutcast servers answer a browser's agent with the status page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                errorCode = code;
                return null;
            }
            return ShoutcastInfo.parse(read(connection.getInputStream()));
        } catch (IOException e) {
            errorCode = isCancelled() ? ERROR_CANCELLED : ERROR_CONNECTION;
        } catch (IllegalArgumentException e) {
            errorCode = ERROR_NOT_SHOUTCAST;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(url, errorCode);
            info = ShoutcastInfo.empty();
        }
        listener.onResult(info);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
