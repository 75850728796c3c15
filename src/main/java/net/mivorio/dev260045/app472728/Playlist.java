/*
 * Holds an ordered list of tracks and a current position, with wrapping next and previous moves
 * and lookups by item or URI. PlaylistBuilder gathers tracks from parallel arrays, replacing each
 * list track by the entries of the M3U file it fetches. It then copies its own public fields into
 * a new Playlist by name through reflection. PlaylistLoader writes a playlist as JSON into the
 * app's private files and reads it back, keeping every public non-static String field under its
 * own name, plus the two modes, the current index and the tracks. Both helpers keep their progress
 * in volatile fields, so another thread can read it or cancel.
 */
package net.mivorio.dev260045.app472728;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The tracks of one station screen and where playback stands in them. The id is the owning
 * screen's class name. Playlists come from PlaylistBuilder (resource arrays) and PlaylistLoader
 * (the saved JSON file).
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum PlaylistSource { AUTOMATIC }
    public enum AdvanceReason { MANUAL }

    /**
     * Every public non-static String field from here on is saved and restored by PlaylistLoader
     * under its own name, so renaming one changes the keys of the saved JSON.
     */
    public String id;
    public String title;
    /** The asset folder of the asset tracks. */
    public String folder;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public String filesDir;
    public String descriptionsDir;
    public String titlesDir;
    public String trackTypesDir;
    public String copyright;
    public String genre;
    public String files;
    public String titles;
    public String descriptions;
    public String trackTypes;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    public String artwork;
    public String category;
    public String baseUrl;
    public String titleFormat;
    public String descriptionFormat;
    public String trackTypeFormat;
    public String imageName;
    /**
     * Not Strings, so PlaylistLoader neither saves nor restores maxAge, the two counts, flags or
     * autoPlay; a loaded playlist has them at 0 or false.
     */
    public long maxAge;
    public int maxRelativeFolders;
    public int maxRelativeRoots;
    public String audioItemTypeString;
    public String sourceType;
    public int flags;
    public String extra;
    public String location;
    public String extras;
    public String website;
    public String imageUri;
    public String homepage;
    public String playMode;
    public boolean autoPlay;
    public String artist;
    public String year;
    public String album;
    public String properties;
    public String descriptionSource;
    public String titleSource;
    public String trackTypeSource;
    public String listingUrl;
    public String version;
    public String icon;
    public String defaultLoop;
    public String logo;
    public String background;
    public String mediaType;
    public String sortOrder;
    public String listSource;
    public String repeatFlag;
    /**
     * Not saved by PlaylistLoader, unlike the two modes below, which are saved by enum name.
     */
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * The builder has no field of this name and the loader does not save it, so both built and
     * loaded playlists start at Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The builder passes in its own copy; PlaylistLoader.save reads this list directly.
     */
    private final List<AudioItem> items;
    /**
     * Either -1, meaning no current track, or a valid index, because setCurrentIndex turns any
     * other value into -1.
     */
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // With 3 tracks, 2 is kept, while 3 or -5 both become -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps isCurrentIndex(-1) false while no track is current.
        return index != -1 && index == currentIndex;
    }

    /** Moves to the next track, wrapping to the first. */
    public void next(AdvanceReason reason) {
        if (!items.isEmpty()) {
            // From -1 this moves to 0; with 3 tracks, 2 wraps to 0.
            currentIndex = (currentIndex + 1) % items.size();
        }
    }

    /** Moves to the previous track, wrapping to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            // With 3 tracks, 0 or -1 goes to 2 and 2 goes to 1.
            currentIndex = (currentIndex <= 0 ? items.size() : currentIndex) - 1;
        }
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); ++i) {
            // The first match wins when a track appears more than once.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); ++i) {
            // Tracks without a URI never match, and neither does a null uri argument.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The track's key in the download cache. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Same playlist: the same id, whatever the instance. */
    public boolean isSameAs(Playlist other) {
        // A null id on either side makes this false, so two playlists without ids are never the
        // same.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * True when a track of the list kind names a remote playlist, which the playlist manager then
     * expands; false when the resource arrays alone make the list.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(trackFilesResId);
        // Only indexes present in both arrays are checked; extra entries in the longer one are
        // ignored.
        for (int i = 0; i < types.length && i < files.length; ++i) {
            // A list track whose file does not start with http, such as an asset path, does not
            // make the playlist expandable.
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.LIST && files[i].startsWith("http")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist. A screen builds its list from its four resource arrays; the playlist
     * manager builds the expanded list on its worker thread, where addTracks fetches each remote
     * M3U list and puts its entries in its place. cancel() may come from another thread and makes
     * a running build stop; build() then, or after a failed fetch, returns null.
     */
    public static class PlaylistBuilder {
        /**
         * Each public field here must have a public field of the same name and a compatible type
         * in Playlist, or build throws IllegalStateException.
         */
        public String id;
        public String title;
        public String folder;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String filesDir;
        public String descriptionsDir;
        public String titlesDir;
        public String trackTypesDir;
        public String copyright;
        public String genre;
        public String files;
        public String titles;
        public String descriptions;
        public String trackTypes;
        public String creator;
        public String info;
        public String annotation;
        public String image;
        public String artwork;
        public String category;
        public String baseUrl;
        public String titleFormat;
        public String descriptionFormat;
        public String trackTypeFormat;
        public String imageName;
        public long maxAge;
        public int maxRelativeFolders;
        public int maxRelativeRoots;
        public String audioItemTypeString;
        public String sourceType;
        public int flags;
        public String extra;
        public String location;
        public String extras;
        public String website;
        public String imageUri;
        public String homepage;
        public String playMode;
        public boolean autoPlay;
        public String artist;
        public String year;
        public String album;
        public String properties;
        public String descriptionSource;
        public String titleSource;
        public String trackTypeSource;
        public String listingUrl;
        public String version;
        public String icon;
        public String defaultLoop;
        public String logo;
        public String background;
        public String mediaType;
        public String sortOrder;
        public String listSource;
        public String repeatFlag;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Grows across every addTracks call; build copies it.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * True only while addTracks runs, and reset by its finally block even when it throws.
         */
        private volatile boolean running;
        private volatile boolean started;
        private volatile boolean cancelled;
        /**
         * Set only when a fetch throws an IOException; it is never cleared, so build returns null
         * for the rest of this builder's life.
         */
        private boolean failed;

        /**
         * The context is not kept; every field starts at its default, so id and title are null.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId,
                                         int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            // The four arrays are read in parallel, entry i of each describing track i.
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                             res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // started never goes back to false, so isPending stays false once a build has begun,
            // even if it was cancelled at once.
            started = true;
            running = true;
            try {
                // The titles, descriptions and types arrays must each be at least as long as
                // files. cancel is checked before each track.
                for (int i = 0; i < files.length && !cancelled; ++i) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                    if (type == AudioItem.TrackType.LIST) {
                        // The entries of a list take the list track's description; its title is
                        // not kept.
                        addListEntries(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                // One failed fetch stops the remaining tracks. Entries added so far stay in items,
                // but build returns null.
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /** Reads an extended M3U list: "#EXTINF:length,title" names the entry on the next line. */
        private void addListEntries(String listUri, String description) throws IOException {
            // A malformed URL throws MalformedURLException, an IOException, so it also marks the
            // build failed.
            URL base = new URL(listUri);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            // Waits up to 15 s to connect and 30 s for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try (BufferedReader in = new BufferedReader(
                     new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                // Reset after each entry, so a URL line without an #EXTINF line before it gets an
                // empty title.
                String entryTitle = "";
                String line;
                // cancel is checked once per line.
                while ((line = in.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // For "#EXTINF:123,Song" the title is "Song"; without a comma indexOf
                        // gives -1, so the whole trimmed line, tag included, becomes the title.
                        entryTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Relative entries resolve against the list's own URL, so a bare a.mp3
                        // lands in the list's directory, while an absolute URL stays as it is.
                        items.add(new AudioItem(new URL(base, line).toString(), entryTitle, description,
                                                AudioItem.TrackType.FILE));
                        entryTitle = "";
                    }
                }
            } finally {
                // Runs after try-with-resources has closed the reader, on success or failure.
                connection.disconnect();
            }
        }

        public Playlist build() {
            // A cancelled or failed build discards everything gathered so far.
            if (cancelled || failed) {
                return null;
            }
            // The copy keeps later addTracks calls on this builder from changing the built
            // playlist.
            Playlist p = new Playlist(new ArrayList<AudioItem>(items));
            // The builder's public fields are the playlist's, under the same names.
            try {
                // getFields returns only public fields, so the private items list and the flags
                // are not copied.
                for (Field f : PlaylistBuilder.class.getFields()) {
                    Playlist.class.getField(f.getName()).set(p, f.get(this));
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return p;
        }

        public void cancel() {
            // Only sets the flag. The running build stops at its next per-track or per-line check,
            // so a fetch blocked in a read notices only once that read returns or times out.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads a playlist from, or writes it to, a JSON file in the app's private files. timestamp is
     * the time the file was saved, in milliseconds.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile, so another thread may set CANCELLED to stop a running load, which
         * checks it between reads.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * Filled only by a load that ends DONE; save writes the time into the file but leaves this
         * field as it was.
         */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Set by load; toPlaylist needs a load that ended DONE first, since it reads this without
         * a null check.
         */
        private JSONObject json;

        /**
         * A loader without a playlist can only load, because save reads the playlist's fields.
         */
        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A file that is not a saved playlist leaves the loader failed; a missing one throws. */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            // Resolves filename inside the app's private files directory.
            File file = context.getFileStreamPath(filename);
            // The whole file is read into one array sized by its length. An IOException from
            // opening or reading leaves state at RUNNING.
            byte[] data = new byte[(int) file.length()];
            try (FileInputStream in = new FileInputStream(file)) {
                int n = 0;
                // Loops because read may return fewer bytes than asked for. If the file ends
                // early, the rest of the array stays zero bytes.
                while (n < data.length && state != LoadState.CANCELLED) {
                    int r = in.read(data, n, data.length - n);
                    if (r < 0) {
                        break;
                    }
                    n += r;
                }
            }
            // A cancelled load returns with json unchanged.
            if (state == LoadState.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                // Valid JSON without a timestamp throws JSONException here, so it ends FAILED too.
                timestamp = json.getLong("timestamp");
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
            }
        }

        public Playlist toPlaylist(Context context) {
            try {
                // items is required, and so are each track's uri and type; optString gives "" for
                // a missing title, description, artist, album or year.
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"), o.optString("description"),
                                                   AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = o.optString("artist");
                    item.album = o.optString("album");
                    item.year = o.optString("year");
                    items.add(item);
                }
                Playlist p = new Playlist(items);
                for (Field f : textFields()) {
                    // A text field missing from the file comes back null, because of the null
                    // default.
                    f.set(p, json.optString(f.getName(), null));
                }
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // A saved index beyond the loaded tracks becomes -1 through setCurrentIndex.
                p.setCurrentIndex(json.optInt("currentIndex", -1));
                return p;
            } catch (JSONException | IllegalArgumentException | IllegalAccessException e) {
                state = LoadState.FAILED;
                return null;
            }
        }

        /** Writes to a temporary file first, so a failed write leaves the old file whole. */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONObject o = new JSONObject();
                // The save time goes into the file; load later reads it back into timestamp.
                o.put("timestamp", System.currentTimeMillis());
                for (Field f : textFields()) {
                    // JSONObject.put with a null value removes the key, so a null field is left
                    // out and reads back as null.
                    o.put(f.getName(), f.get(playlist));
                }
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                // An index of -1 is saved as is and restored as -1.
                o.put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                // The tracks are saved in playlist order, which toPlaylist keeps.
                for (AudioItem item : playlist.items) {
                    // A null artist, album or year is left out and reads back as "", not null.
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                              .put("description", item.description).put("type", item.type.name())
                              .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                o.put("items", array);
                File file = context.getFileStreamPath(filename);
                // The temporary file sits beside the target, so the rename stays within one
                // directory.
                File tmp = new File(file.getPath() + ".tmp");
                try (Writer out = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
                    out.write(o.toString());
                }
                // A failed rename leaves the previous file untouched.
                if (!tmp.renameTo(file)) {
                    throw new IOException("Cannot replace " + file);
                }
                state = LoadState.DONE;
            } catch (IOException e) {
                state = LoadState.FAILED;
                // I/O errors pass on unchanged; JSON and reflection errors below are wrapped, so
                // callers handle only IOException, and state is FAILED in both cases.
                throw e;
            } catch (JSONException | IllegalAccessException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        /** The playlist's text fields (id, title, folder and the managers' metadata), saved by name. */
        private static List<Field> textFields() {
            List<Field> fields = new ArrayList<Field>();
            for (Field f : Playlist.class.getFields()) {
                // The static check excludes class constants; non-String fields such as the enums,
                // the counts and autoPlay are left out.
                if (f.getType() == String.class && !Modifier.isStatic(f.getModifiers())) {
                    fields.add(f);
                }
            }
            return fields;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }
}
