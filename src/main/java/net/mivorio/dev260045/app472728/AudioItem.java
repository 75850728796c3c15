package net.mivorio.dev260045.app472728;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a file name in the playlist's asset folder for an asset, and
 * an http URL for everything else. Items come from Playlist's builders and loader.
 */
public class AudioItem implements Parcelable {
    /** The track kinds, written in lower case in the station's track_types array. */
    public enum TrackType {
        LIVE, FILE, ASSET, LIST;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        static TrackType parse(String token) {
            return valueOf(token.trim().toUpperCase(java.util.Locale.ROOT));
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item with no uri, so no row matches it. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Only a remote file can be downloaded to the cache; a live stream never ends. */
    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    /** A remote track has a public URL, which is worth appending to a shared text. */
    public boolean isRemote() {
        return type == TrackType.FILE || type == TrackType.LIVE;
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringArray(new String[] {uri, title, description, artist, album, year, type.name()});
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] f = in.createStringArray();
            AudioItem item = new AudioItem(f[0], f[1], f[2], TrackType.valueOf(f[6]));
            item.artist = f[3];
            item.album = f[4];
            item.year = f[5];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
