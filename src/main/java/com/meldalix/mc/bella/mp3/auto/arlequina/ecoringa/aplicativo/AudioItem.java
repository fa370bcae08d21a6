package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset track's uri is a file name inside the playlist's asset folder;
 * a remote track's or a live stream's uri is its URL.
 */
public class AudioItem implements Parcelable {

    /** What a track_types entry names: the four values of a screen's AudioNNN_track_types array. */
    public enum TrackType {
        ASSET("asset"), REMOTE("remote"), LIVE_STREAM("stream"), FOLDER("folder");

        /** The value in the track_types array and in the saved playlist. */
        public final String code;

        TrackType(String code) {
            this.code = code;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** A folder entry is replaced by the tracks in it when the playlist is expanded. */
        public boolean isExpandable() {
            return this == FOLDER;
        }

        /** Unknown or empty codes give ASSET, the plain case. */
        public static TrackType fromCode(String code) {
            for (TrackType type : values()) {
                if (type.code.equalsIgnoreCase(code == null ? "" : code.trim())) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type == null ? TrackType.ASSET : type;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        uri = in.readString();
        type = TrackType.fromCode(in.readString());
    }

    /** The shared placeholder for "no item"; it matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe: two nulls are the same, a null and an item are not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** The uri is a URL (a remote file or a live stream), not an asset file name. */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Same track: same uri, title and type. */
    public boolean matches(AudioItem other) {
        return other != null && equal(uri, other.uri) && equal(title, other.title) && type == other.type;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(type.code);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
