package net.mivorio.dev260045.app472728;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.AtomicFile;

import net.mivorio.dev260045.app472728.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by the URI of the track. All methods may be called
 * from any thread. The listeners are called outside the lock, on the calling thread.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onFileDeleted(String fromUri, String path, boolean deleted);
    }

    /**
     * Shared and never handed callbacks.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int FORMAT_VERSION = 1;
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * Guards every read and write of a cache file in this process, so the loader, saver and
     * updater never touch the same file at once.
     */
    private static final Object FILE_LOCK = new Object();

    /**
     * Told of each change of an entry, with the entry's state at that time.
     */
    public volatile CacheSession.StatusListener statusListener;
    public volatile DeleteCallback deleteCallback;
    private final Map<String,CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Folds the entries of other into this map. For a key both maps hold, the entry of other
     * wins: other is the map that was in use in memory, so it is the newer one.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String,CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String,CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * Returns a copy of the entry, or an empty item for an unknown key. Never null.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * NONE for an unknown key.
     */
    public synchronized CacheState getStatus(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : CacheState.NONE;
    }

    /**
     * The setters add an entry for an unknown key. A null status is stored as NONE.
     */
    public void setStatus(String key, CacheState status) {
        if (key == null) {
            return;
        }
        if (status == null) {
            status = CacheState.NONE;
        }
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.state != status;
            item.state = status;
        }
        if (changed) {
            notifyChanged(key, status);
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        if (key == null) {
            return;
        }
        CacheState status;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item.downloaded == downloaded) {
                return;
            }
            item.downloaded = downloaded;
            status = item.state;
        }
        notifyChanged(key, status);
    }

    public void setProgress(String key, int percent) {
        if (key == null) {
            return;
        }
        CacheState status;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item.progress == percent) {
                return;
            }
            item.progress = percent;
            status = item.state;
        }
        notifyChanged(key, status);
    }

    public void setPath(String key, String path) {
        if (key == null) {
            return;
        }
        CacheState status;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (path == null ? item.path == null : path.equals(item.path)) {
                return;
            }
            item.path = path;
            status = item.state;
        }
        notifyChanged(key, status);
    }

    /**
     * True when the entry is marked downloaded and has a path. Whether the file still exists is
     * not checked.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.downloaded && item.path != null && item.path.length() > 0;
    }

    /**
     * For a known key, the path of its entry ("" when it has none). Otherwise key is taken as a
     * file: an absolute path is returned unchanged and a bare name is resolved in the cache
     * directory. Null gives "".
     */
    public String getPath(String key) {
        if (key == null) {
            return "";
        }
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item != null) {
                return item.path != null ? item.path : "";
            }
        }
        if (new File(key).isAbsolute()) {
            return key;
        }
        File directory = audioDirectory();
        return directory != null ? new File(directory, key).getAbsolutePath() : key;
    }

    /**
     * The directory downloads go to, or "" while no app context is known.
     */
    public String getDirectory() {
        File directory = audioDirectory();
        return directory != null ? directory.getAbsolutePath() : "";
    }

    /**
     * An absolute file in the cache directory for the download of key. A path the entry already
     * has is reused. Otherwise the name comes from the last segment of the URI, with a number
     * added when a file of that name exists or another entry uses it.
     */
    public String buildPath(String key) {
        if (key == null) {
            key = "";
        }
        if (contains(key)) {
            String current = getPath(key);
            if (current.length() > 0) {
                return new File(current).isAbsolute() ? current : new File(getDirectory(), current).getAbsolutePath();
            }
        }
        String name;
        try {
            name = Uri.parse(key).getLastPathSegment();
        } catch (RuntimeException ignored) {
            name = null;
        }
        name = safeFileName(name);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File directory = new File(getDirectory());
        File file = new File(directory, name);
        for (int i = 1; file.exists() || isPathUsed(file.getAbsolutePath()); i++) {
            file = new File(directory, base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * The format is {"version":1,"items":[{"key":…,"path":…,"downloaded":…,"state":…,
     * "progress":…}]}.
     */
    synchronized JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String,CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("key", entry.getKey());
            if (item.path != null) {
                object.put("path", item.path);
            }
            object.put("downloaded", item.downloaded);
            object.put("state", item.state.name());
            object.put("progress", item.progress);
            array.put(object);
        }
        JSONObject json = new JSONObject();
        json.put("version", FORMAT_VERSION);
        json.put("items", array);
        return json;
    }

    /**
     * Builds a new map without callbacks. A download that was running when the file was saved
     * is set back to QUEUED, so it can be started again. Unknown states are read as NONE.
     */
    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap cache = new AudioCacheMap(null);
        JSONArray array = json.optJSONArray("items");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String key = object.getString("key");
                CacheItem item = new CacheItem();
                item.path = object.has("path") ? object.getString("path") : null;
                item.downloaded = object.optBoolean("downloaded", false);
                try {
                    item.state = CacheState.valueOf(object.optString("state", CacheState.NONE.name()));
                } catch (IllegalArgumentException e) {
                    item.state = CacheState.NONE;
                }
                if (item.state == CacheState.DOWNLOADING) {
                    item.state = CacheState.QUEUED;
                }
                item.progress = object.optInt("progress", 0);
                cache.items.put(key, item);
            }
        }
        return cache;
    }

    /**
     * Reads a cache file. Throws FileNotFoundException when there is none.
     */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        byte[] data;
        synchronized (FILE_LOCK) {
            data = new AtomicFile(file).readFully();
        }
        return fromJson(new JSONObject(new String(data, UTF_8)));
    }

    /**
     * Writes this map to file atomically: a reader sees either the old or the new content.
     */
    void write(File file) throws IOException, JSONException {
        byte[] data = toJson().toString().getBytes(UTF_8);
        synchronized (FILE_LOCK) {
            AtomicFile atomicFile = new AtomicFile(file);
            FileOutputStream out = atomicFile.startWrite();
            try {
                out.write(data);
            } catch (IOException e) {
                atomicFile.failWrite(out);
                throw e;
            }
            atomicFile.finishWrite(out);
        }
    }

    /**
     * The external music directory of the app, or files/audio when there is no external
     * storage. Null while no app context is known.
     */
    static File audioDirectory() {
        Context context = NetworkState.getContext();
        if (context == null) {
            return null;
        }
        File directory = null;
        try {
            directory = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        } catch (RuntimeException ignored) {
            directory = null;
        }
        if (directory == null) {
            directory = new File(context.getFilesDir(), "audio");
        }
        return directory;
    }

    /**
     * Must be called holding the lock.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private synchronized boolean isPathUsed(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    private void notifyChanged(String key, CacheState status) {
        CacheSession.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Keeps letters, digits, '.', '-' and '_', replaces anything else with '_' and limits the
     * length. An empty result becomes "audio".
     */
    private static String safeFileName(String name) {
        StringBuilder builder = new StringBuilder();
        if (name != null) {
            for (int i = 0; i < name.length() && builder.length() < 100; i++) {
                char c = name.charAt(i);
                boolean plain = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                        || c == '.' || c == '-' || c == '_';
                builder.append(plain ? c : '_');
            }
        }
        String result = builder.toString();
        while (result.startsWith(".")) {
            result = result.substring(1);
        }
        return result.length() > 0 ? result : "audio";
    }
}
