package com.evsania.kayaahmet.sarkilar;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one audio screen, the current track, and the order and repeat rules that decide
 * which track comes next.
 */
public class Playlist {

    public enum PlaylistOrder {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** How the feeds of a playlist are expanded into tracks. */
    public enum ExpandMode {
        NONE,
        AUTOMATIC
    }

    /** Why the playlist moves on: the user asked for the next track, or the current one ended. */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    private static final Random RANDOM = new Random();

    public String id;
    public String title;
    /** The asset folder of the asset tracks; null or "" is the assets root. */
    public String folder;
    public String description;
    public String metadata;
    /** The class name of the screen that owns the playlist; kept through expansion and saving. */
    public String source;
    public String tags;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public volatile PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** The play order in SHUFFLE order: a permutation of the track positions. */
    private int[] shuffleOrder;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** Playlists are held whole in memory, so there is nothing left to load before comparing. */
    public static void ensureLoaded() {
    }

    /** True when the type array holds a feed, which only an expansion turns into tracks. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromCode(types[i]) == AudioItem.Type.FEED) {
                return true;
            }
        }
        return false;
    }

    public synchronized int size() {
        return items.size();
    }

    /** Same object: the very playlist that a screen or the service holds. */
    public boolean matches(Object other) {
        return other == this;
    }

    /** The same playlist by id, which may be another copy of it. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** True when both play their tracks in one order, so a second shuffle is not needed. */
    public boolean sharesOrderWith(Playlist other) {
        if (other == this) {
            return true;
        }
        synchronized (this) {
            return other != null && items.equals(other.items) && order == other.order
                    && java.util.Arrays.equals(playOrder(), other.playOrder());
        }
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public synchronized boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /** The track at a position, or null for a position out of range. */
    public synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public synchronized String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public synchronized int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** A new random play order that starts with the current track. */
    public synchronized void shuffle() {
        int size = items.size();
        List<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < size; i++) {
            if (i != currentIndex) {
                positions.add(i);
            }
        }
        Collections.shuffle(positions, RANDOM);
        if (currentIndex != -1) {
            positions.add(0, currentIndex);
        }
        shuffleOrder = new int[size];
        for (int i = 0; i < size; i++) {
            shuffleOrder[i] = positions.get(i);
        }
    }

    /**
     * Moves to the track after the current one in play order. A track that ended is played again
     * in ONE_TRACK mode; at the end of the order the playlist starts over when the user asked or in
     * ALL_TRACKS mode, and otherwise it has ended: this returns false and the index stays.
     */
    public synchronized boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        int[] playOrder = playOrder();
        int position = positionOf(playOrder, currentIndex) + 1;
        if (position >= playOrder.length) {
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder[position];
        return true;
    }

    /** Moves to the track before the current one in play order, from the first to the last. */
    public synchronized void previous() {
        if (items.isEmpty()) {
            return;
        }
        int[] playOrder = playOrder();
        int position = positionOf(playOrder, currentIndex) - 1;
        if (position < 0) {
            position = playOrder.length - 1;
        }
        currentIndex = playOrder[position];
    }

    private int[] playOrder() {
        int size = items.size();
        if (order == PlaylistOrder.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.length != size) {
                shuffle();
            }
            return shuffleOrder;
        }
        int[] sequential = new int[size];
        for (int i = 0; i < size; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    private static int positionOf(int[] playOrder, int index) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /** Builds a screen's playlist from its settings and, without a feed, from its resource arrays. */
    public static class PlaylistBuilder {
        public String name;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            addItems(items, resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = name;
            playlist.title = name;
            playlist.expandMode = expandMode;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            playlist.source = ownerClassName;
            return playlist;
        }
    }

    private static void addItems(List<AudioItem> items, String[] files, String[] titles, String[] descriptions, String[] types) {
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(AudioItem.Type.fromCode(i < types.length ? types[i] : null), files[i],
                    i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : ""));
        }
    }

    /**
     * Expands a playlist's arrays into tracks: each feed is fetched over HTTP and every item of it
     * with an enclosure becomes a url track. It runs on the manager's worker thread and can be
     * cancelled from another thread.
     */
    public static class PlaylistExpander {
        private enum ExpanderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public String description;
        public String metadata;
        public String source;
        public String tags;
        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile ExpanderState state = ExpanderState.PENDING;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == ExpanderState.CANCELLED) {
                return this;
            }
            state = ExpanderState.RUNNING;
            List<AudioItem> entries = new ArrayList<AudioItem>();
            addItems(entries, files, titles, descriptions, types);
            try {
                for (AudioItem entry : entries) {
                    if (state == ExpanderState.CANCELLED) {
                        return this;
                    }
                    if (entry.type == AudioItem.Type.FEED) {
                        items.addAll(fetchFeed(entry.uri));
                    } else {
                        items.add(entry);
                    }
                }
                if (state != ExpanderState.CANCELLED) {
                    state = ExpanderState.DONE;
                }
            } catch (IOException e) {
                if (state != ExpanderState.CANCELLED) {
                    state = ExpanderState.FAILED;
                }
            }
            return this;
        }

        /** The expanded playlist, or null when a feed could not be fetched or it was cancelled. */
        public Playlist build() {
            if (state != ExpanderState.DONE) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.metadata = metadata;
            playlist.source = source;
            playlist.tags = tags;
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        private List<AudioItem> fetchFeed(String feedUrl) throws IOException {
            HttpURLConnection open = (HttpURLConnection) new URL(feedUrl).openConnection();
            open.setConnectTimeout(10000);
            open.setReadTimeout(20000);
            connection = open;
            try {
                if (open.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Feed " + feedUrl + " answered " + open.getResponseCode());
                }
                return parseFeed(open.getInputStream());
            } catch (XmlPullParserException e) {
                throw new IOException("Feed " + feedUrl + " is not RSS", e);
            } finally {
                connection = null;
                open.disconnect();
            }
        }
    }

    /** The url tracks of an RSS feed: one for each item with an enclosure, in the feed's order. */
    static List<AudioItem> parseFeed(InputStream in) throws XmlPullParserException, IOException {
        List<AudioItem> tracks = new ArrayList<AudioItem>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        String itemTitle = null;
        String itemDescription = null;
        String enclosure = null;
        boolean inItem = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if ("item".equals(tag)) {
                    inItem = true;
                    itemTitle = "";
                    itemDescription = "";
                    enclosure = null;
                } else if (inItem && "title".equals(tag)) {
                    itemTitle = parser.nextText().trim();
                } else if (inItem && "description".equals(tag)) {
                    itemDescription = parser.nextText().trim();
                } else if (inItem && "enclosure".equals(tag)) {
                    enclosure = parser.getAttributeValue(null, "url");
                }
            } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                inItem = false;
                if (enclosure != null && enclosure.length() > 0) {
                    tracks.add(new AudioItem(AudioItem.Type.URL, enclosure, itemTitle, itemDescription));
                }
            }
        }
        return tracks;
    }

    /**
     * Saves a playlist as JSON with its save time, and loads it back. Loading may be cancelled from
     * another thread through state.
     */
    public static class PlaylistStore {
        public enum PlaylistStoreState { IDLE, OPENING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile PlaylistStoreState state = PlaylistStoreState.IDLE;
        /** When the opened file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistStore() {
            this(null);
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its save time; a missing file throws FileNotFoundException. */
        public void open(Context context, String filename) throws IOException {
            state = PlaylistStoreState.OPENING;
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (state == PlaylistStoreState.CANCELLED) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("savedAt");
                if (state != PlaylistStoreState.CANCELLED) {
                    state = PlaylistStoreState.LOADING;
                }
            } catch (JSONException e) {
                state = PlaylistStoreState.FAILED;
                throw new IOException("Playlist file " + filename + " is not valid", e);
            } finally {
                in.close();
            }
        }

        /** The playlist of the opened file, or null when nothing was opened or it was cancelled. */
        public Playlist readPlaylist(Context context) throws IOException {
            if (json == null || state == PlaylistStoreState.CANCELLED) {
                return null;
            }
            try {
                JSONObject saved = json.getJSONObject("playlist");
                JSONArray tracks = saved.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(AudioItem.Type.valueOf(track.getString("type")),
                            track.optString("uri", null), track.optString("title", ""), track.optString("description", ""));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                loaded.id = saved.optString("id", null);
                loaded.title = saved.optString("title", null);
                loaded.folder = saved.optString("folder", null);
                loaded.description = saved.optString("description", null);
                loaded.metadata = saved.optString("metadata", null);
                loaded.source = saved.optString("source", null);
                loaded.tags = saved.optString("tags", null);
                loaded.expandMode = ExpandMode.valueOf(saved.getString("expandMode"));
                loaded.order = PlaylistOrder.valueOf(saved.getString("order"));
                loaded.repeatMode = RepeatMode.valueOf(saved.getString("repeatMode"));
                loaded.setCurrentIndex(saved.getInt("currentIndex"));
                state = PlaylistStoreState.DONE;
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = PlaylistStoreState.FAILED;
                throw new IOException("Playlist file is not valid", e);
            }
        }

        /** Writes the playlist with the current time as its save time. */
        public void save(Context context, String filename) throws IOException {
            state = PlaylistStoreState.SAVING;
            try {
                JSONObject saved = new JSONObject();
                JSONArray tracks = new JSONArray();
                synchronized (playlist) {
                    for (AudioItem item : playlist.items) {
                        tracks.put(new JSONObject()
                                .put("type", item.type.name())
                                .put("uri", item.uri)
                                .put("title", item.title)
                                .put("description", item.description)
                                .put("artist", item.artist)
                                .put("album", item.album)
                                .put("year", item.year));
                    }
                    saved.put("currentIndex", playlist.currentIndex);
                }
                saved.put("items", tracks)
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("folder", playlist.folder)
                        .put("description", playlist.description)
                        .put("metadata", playlist.metadata)
                        .put("source", playlist.source)
                        .put("tags", playlist.tags)
                        .put("expandMode", playlist.expandMode.name())
                        .put("order", playlist.order.name())
                        .put("repeatMode", playlist.repeatMode.name());
                byte[] data = new JSONObject().put("savedAt", System.currentTimeMillis()).put("playlist", saved)
                        .toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                state = PlaylistStoreState.DONE;
            } catch (JSONException e) {
                state = PlaylistStoreState.FAILED;
                throw new IOException("Playlist could not be written", e);
            }
        }

        public boolean isCancelled() {
            return state == PlaylistStoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistStoreState.FAILED;
        }

        public boolean isLoading() {
            return state == PlaylistStoreState.OPENING || state == PlaylistStoreState.LOADING;
        }

        public boolean isSaving() {
            return state == PlaylistStoreState.SAVING;
        }
    }
}
