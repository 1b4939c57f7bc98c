package com.evsania.kayaahmet.sarkilar;

/**
 * The status of a Shoutcast stream, from its /7.html page: "current listeners,stream status,peak
 * listeners,max listeners,unique listeners,bitrate,song title".
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** 1 while the stream has a source, 0 when it is offline. */
    public int status;
    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one instance that stands for "no stream info"; callers compare by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page. The song title is everything after the sixth comma, so a title may hold
     * commas; markup around the values is dropped.
     */
    static ShoutcastInfo parse(String page) {
        String body = page.replaceAll("(?s)<[^>]*>", "").trim();
        String[] values = body.split(",", 7);
        if (values.length < 6) {
            throw new IllegalArgumentException("Not a Shoutcast status page: " + body);
        }
        ShoutcastInfo info = new ShoutcastInfo();
        info.currentListeners = Integer.parseInt(values[0].trim());
        info.status = Integer.parseInt(values[1].trim());
        info.peakListeners = Integer.parseInt(values[2].trim());
        info.maxListeners = Integer.parseInt(values[3].trim());
        info.uniqueListeners = Integer.parseInt(values[4].trim());
        info.bitrate = Integer.parseInt(values[5].trim());
        info.songTitle = values.length > 6 ? values[6].trim() : "";
        return info;
    }
}
