/*
 * Holds one track as a Parcelable record. The four-argument constructor fills title, description,
 * uri and type and leaves artist, album and year null. The Parcel constructor reads all seven
 * fields back in the order writeToParcel writes them. Identity rests on uri alone, so two items
 * with the same address are the same track whatever their titles.
 */
package com.cyvodor.wizkidnewsongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is the asset's file name (relative to the playlist's folder) or a
 * web address.
 */
public class AudioItem implements Parcelable {

    /** The kind of a track, as named in a screen's track types array. */
    public enum Type {
        ASSET, WEB_FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public Type type;

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** An item that is the same track as no other. */
    public static AudioItem empty() {
        return new AudioItem("", "", null, Type.ASSET);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A web file, which can be downloaded into the cache. */
    public boolean isDownloadable() {
        return type == Type.WEB_FILE;
    }

    /** A web address (web file or live stream), shown and shared with the track. */
    public boolean hasShareableUri() {
        return type != Type.ASSET;
    }

    /** The same track: the same address. */
    public boolean isSameTrack(AudioItem other) {
        // Example: two items whose uri is null give false; two with the same web address but
        // different titles give true.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Null-safe on both sides: a null a or a null b gives false.
        return a != null && a.isSameTrack(b);
    }

    /**
     * Fields must be read in the order writeToParcel writes them; reordering either side shifts
     * every later field.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        uri = in.readString();
        String typeName = in.readString();
        // A null name reads back as a null type instead of throwing; a name that is not a Type
        // constant throws IllegalArgumentException.
        type = typeName != null ? Type.valueOf(typeName) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(type != null ? type.name() : null);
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
