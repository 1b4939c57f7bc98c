package com.evsania.kayaahmet.sarkilar;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache: a thread-safe map from track URL to CacheItem. Every method locks the map;
 * the status listener is called after the lock is released. The map is stored as JSON
 * ({"items":[{"key":…,"file":…,"state":…,"saved":…,"progress":…}, …]}) in the app's files
 * folder, and the cached tracks themselves live in getCacheDir(). The deletion listener is kept
 * for the owner; this class deletes no files itself.
 */
public class AudioCacheMap {

    /** Told about a cached file that was deleted, or could not be. */
    public interface DeletionListener {
        void onDeleted(String filename, String path, boolean success);
    }

    /** A shared placeholder; AudioCacheService never uses it as its working map. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Object FILE_LOCK = new Object();

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private StatusListener statusListener;
    private DeletionListener deletionListener;

    public AudioCacheMap(DeletionListener deletionListener) {
        this.deletionListener = deletionListener;
    }

    /** null removes the listener. */
    public synchronized void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    /** null removes the listener. */
    public synchronized void setDeletionListener(DeletionListener listener) {
        deletionListener = listener;
    }

    /** Copies other's entries into this map; where both hold a key, other's entry wins. */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> copies = other.copyItems();
        synchronized (this) {
            items.putAll(copies);
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** True when the entry exists and its file is saved. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    /**
     * Sets the entry's state, creating the entry if it is missing. The status listener is told
     * when the entry is new or its state differs from before.
     */
    public void setState(String key, CacheItem.CacheState state) {
        if (key == null || state == null) {
            return;
        }
        StatusListener listener = null;
        synchronized (this) {
            CacheItem item = items.get(key);
            boolean changed = item == null || item.state != state;
            item = itemFor(key);
            item.state = state;
            if (changed) {
                listener = statusListener;
            }
        }
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /** NONE for unknown keys. */
    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setSaved(String key, boolean saved) {
        if (key != null) {
            itemFor(key).saved = saved;
        }
    }

    public synchronized void setProgress(String key, int percent) {
        if (key != null) {
            itemFor(key).progress = percent;
        }
    }

    /** "" for unknown keys. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    public synchronized void setFilePath(String key, String path) {
        if (key != null) {
            itemFor(key).fileName = path != null ? path : "";
        }
    }

    /**
     * The path for key's file inside getCacheDir(): the MD5 hash of the URL in hex, plus the
     * URL's extension when it has a short one, e.g. "<cache dir>/<32 hex digits>.mp3".
     */
    public String createFilePath(String key) {
        return new File(getCacheDir(), hashOf(key) + extensionOf(key)).getAbsolutePath();
    }

    /** The folder for cached tracks: {@code <app files dir>/audio_cache}. */
    public String getCacheDir() {
        Context context = AndromoApplication.getAppContext();
        return new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /** A copy of key's entry, or the shared CacheItem.empty() for unknown keys. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /** Writes the map as UTF-8 JSON. The stream is flushed, not closed. */
    public void writeTo(OutputStream out) throws IOException {
        Map<String, CacheItem> copies = copyItems();
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject json = new JSONObject();
                json.put("key", entry.getKey());
                json.put("file", item.fileName);
                json.put("state", item.state.name());
                json.put("saved", item.saved);
                json.put("progress", item.progress);
                array.put(json);
            }
            JSONObject root = new JSONObject();
            root.put("items", array);

            Writer writer = new OutputStreamWriter(out, UTF8);
            writer.write(root.toString());
            writer.flush();
        }
        catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
    }

    /** Reads a map written by writeTo. Unknown state names become NONE. */
    public static AudioCacheMap readFrom(InputStream in, DeletionListener listener) throws IOException {
        StringBuilder text = new StringBuilder();
        Reader reader = new InputStreamReader(in, UTF8);
        char[] buffer = new char[4096];
        int count;
        while ((count = reader.read(buffer)) != -1) {
            text.append(buffer, 0, count);
        }

        AudioCacheMap map = new AudioCacheMap(listener);
        try {
            JSONArray array = new JSONObject(text.toString()).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = json.optString("file", "");
                item.state = stateOf(json.optString("state"));
                item.saved = json.optBoolean("saved");
                item.progress = json.optInt("progress");
                map.items.put(json.getString("key"), item);
            }
        }
        catch (JSONException e) {
            throw new IOException("Invalid audio cache file: " + e.getMessage());
        }
        return map;
    }

    /** Reads the map stored as filename in the app's files folder. */
    static AudioCacheMap readFile(Context context, String filename, DeletionListener listener)
        throws IOException {
        InputStream in = context.openFileInput(filename);
        try {
            return readFrom(new BufferedInputStream(in), listener);
        }
        finally {
            in.close();
        }
    }

    /**
     * Writes the map as filename in the app's files folder, through filename + ".tmp", which then
     * replaces the file. Writes from all maps are done one at a time.
     */
    void writeFile(Context context, String filename) throws IOException {
        synchronized (FILE_LOCK) {
            File target = context.getFileStreamPath(filename);
            File temp = context.getFileStreamPath(filename + ".tmp");
            try {
                FileOutputStream out = new FileOutputStream(temp);
                try {
                    writeTo(out);
                    out.getFD().sync();
                }
                finally {
                    out.close();
                }
                if (!temp.renameTo(target)) {
                    throw new IOException("Unable to rename " + temp + " to " + target);
                }
            }
            catch (IOException e) {
                temp.delete();
                throw e;
            }
        }
    }

    /** The entry for key, created in state NONE if missing. Call with the lock held. */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copies = new HashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copies.put(entry.getKey(), entry.getValue().copy());
        }
        return copies;
    }

    private static CacheItem.CacheState stateOf(String name) {
        try {
            return CacheItem.CacheState.valueOf(name);
        }
        catch (IllegalArgumentException e) {
            return CacheItem.CacheState.NONE;
        }
    }

    private static String hashOf(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(UTF8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The last path segment's extension with its dot, lower-cased, if 1-5 letters or digits; else "". */
    private static String extensionOf(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name != null) {
            String extension = name.substring(name.lastIndexOf('.') + 1);
            if (name.indexOf('.') >= 0 && extension.matches("[A-Za-z0-9]{1,5}")) {
                return "." + extension.toLowerCase(Locale.US);
            }
        }
        return "";
    }
}
