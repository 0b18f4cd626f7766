/*
 * Holds one playlist entry's text fields, its URL or asset path and its Type, and decides how the
 * player and the cache treat it. Assets play from the app package, files and streams play from the
 * URL, and only files may be cached. isSameAs compares entries by type, URL and title, and the
 * Parcel methods copy every field in a fixed order.
 */
package com.mivorio.dev614087.app993736;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream. It travels in saved
 * instance state and in intents, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, written in the track types arrays as "asset", "file" or "stream".
     */
    public enum Type {
        ASSET, FILE, STREAM;

        public boolean isLive() {
            return this == STREAM;
        }

        static Type parse(String value) {
            // Trims and upper-cases in the root locale, so " stream " parses as STREAM in any
            // device language; an unknown word throws IllegalArgumentException.
            return valueOf(value.trim().toUpperCase(java.util.Locale.ROOT));
        }
    }

    /**
     * Shared "no item" sentinel: it matches no real row.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    /**
     * The asset path under the playlist's folder, or the remote URL. Also the cache key.
     */
    public String url;
    public Type type = Type.ASSET;

    public AudioItem() {
    }

    public static AudioItem empty() {
        // Every call returns the same instance.
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only remote files may be downloaded into the audio cache.
     */
    public boolean isCacheable() {
        return type == Type.FILE && hasUrl();
    }

    /**
     * A remote item has a URL worth showing and sharing; an asset's path is not one.
     */
    public boolean hasUrl() {
        return !isAsset() && url != null && url.length() > 0;
    }

    public boolean isSameAs(AudioItem other) {
        // EMPTY never matches anything, not even itself.
        if (other == null || this == EMPTY || other == EMPTY) {
            return false;
        }
        // Description, album, artist and year are ignored, so two FILE items with the same URL and
        // title count as one track.
        return this == other || (type == other.type && equal(url, other.url) && equal(title, other.title));
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        // Two nulls are the same; a null and a non-null item never are.
        return first == null ? second == null : first.isSameAs(second);
    }

    private static boolean equal(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        url = in.readString();
        // Fields are read in exactly the order writeToParcel writes them, and the type travels as
        // its enum name.
        type = Type.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(url);
        out.writeString(type.name());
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
