package com.evsania.kayaahmet.sarkilar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its type comes from the playlist's type code: an asset shipped with the
 * app, an audio file on a web server, a live stream or a podcast feed.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track, by the type codes of the track_types arrays. */
    public enum Type {
        ASSET("asset"),
        URL("url"),
        STREAM("stream"),
        FEED("feed");

        final String code;

        Type(String code) {
            this.code = code;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type of a code; an unknown code counts as a url track. */
        static Type fromCode(String code) {
            for (Type type : values()) {
                if (type.code.equalsIgnoreCase(code != null ? code.trim() : "")) {
                    return type;
                }
            }
            return URL;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(Type.URL, null, "", "");

    public String title;
    public String artist;
    public String album;
    public String year;
    /** The asset path relative to the playlist's folder, or the URL. */
    public String uri;
    public String description;
    public Type type;

    public AudioItem(Type type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /** An item that matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && type == other.type && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** True for a track that is fetched over the network. */
    public boolean isRemote() {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** True for a file on a web server, which the offline cache can download. */
    public boolean isCacheable() {
        return type == Type.URL && isRemote();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(Type.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
