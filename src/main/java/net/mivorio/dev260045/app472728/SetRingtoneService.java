/*
 * onHandleIntent runs each request on the IntentService worker thread, reads the item, folder and
 * type extras, and turns the boolean from setSound into the broadcast action. setSound picks the
 * directory and file name, gets a stream from open, writes it with copy, then replaces the media
 * store row and sets the default. An exception at any stage ends in onHandleIntent's catch, so
 * every request still sends one broadcast.
 */
package net.mivorio.dev260045.app472728;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a playlist item as the ringtone, notification or alarm sound. The screens have already
 * checked the storage, the item, telephony and both permissions. The audio is copied into the
 * public directory for the type, added to the media store and made the default for the type. The
 * result goes out as a local broadcast, RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    private static final String P = "net.mivorio.dev260045.app472728.SetRingtoneService.";
    public static final String AUDIO_ITEM = P + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = P + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = P + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = P + "RINGTONE_SET";
    public static final String ERROR = P + "ERROR";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false unless setSound returns true, so a null intent, a missing item or an empty
        // uri all broadcast ERROR.
        boolean done = false;
        try {
            AudioItem item = intent == null ? null : intent.<AudioItem>getParcelableExtra(AUDIO_ITEM);
            if (item != null && item.uri != null && !item.uri.isEmpty()) {
                String folder = intent.getStringExtra(AUDIO_FOLDER);
                // A missing type extra falls back to TYPE_RINGTONE.
                int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                done = setSound(item, folder == null ? "" : folder, type);
            }
        } catch (Exception e) {
            // Any Exception, runtime ones included, is only logged here so the broadcast below
            // still goes out.
            Log.e(TAG, "Unable to set the sound", e);
        }
        Intent result = new Intent(done ? RINGTONE_SET : ERROR);
        // Receivers' intent filters must also list CATEGORY_DEFAULT, since filter matching
        // requires every category the intent carries.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, an unknown value included, goes to the
        // ringtones directory.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        // A null or blank title becomes "sound"; otherwise the trimmed title is used both in the
        // file name and as the media store title.
        String title = item.title == null || item.title.trim().isEmpty() ? "sound" : item.title.trim();
        String extension = extensionOf(item.uri);
        // Every character other than word characters, space, dot and hyphen becomes an underscore:
        // title "Rock/Roll: Live" with extension ogg gives "Rock_Roll_ Live.ogg". An existing file
        // of that name is overwritten.
        File file = new File(dir, title.replaceAll("[^\\w .-]", "_") + "." + extension);

        try (InputStream in = open(item, folder)) {
            copy(in, file);
        }

        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime == null ? "audio/mpeg" : mime);
        // For the three known types exactly one flag is true; any other type value sets all three
        // false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A file set before under the same name leaves a row behind; replace it.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
        Uri uri = resolver.insert(table, values);
        // On a failed insert the copied file stays on disk and the caller broadcasts ERROR.
        if (uri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /** The asset from the playlist's folder, or else the item's URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An empty folder uses the uri as the asset path itself; folder "tones" with uri
            // "bell.mp3" opens "tones/bell.mp3".
            return getAssets().open(folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        // A uri whose connection is not an HttpURLConnection throws ClassCastException, which
        // onHandleIntent catches.
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        int code = connection.getResponseCode();
        // Integer division keeps only 200 to 299: 304 gives 3 and 404 gives 4, both rejected. The
        // connection is dropped here because no stream is returned for the caller to close.
        if (code / 100 != 2) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    /** The extension of the uri's last path segment, or mp3 when it has none. */
    private static String extensionOf(String uri) {
        String path = Uri.parse(uri).getLastPathSegment();
        int dot = path == null ? -1 : path.lastIndexOf('.');
        String extension = dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.ROOT);
        // The last path segment excludes any query, so ".../track.MP3?x=1" gives "mp3"; a segment
        // with no dot, or "flac-live" after the dot, fails the one-to-five letters-or-digits check
        // and falls back to mp3.
        return extension.matches("[a-z0-9]{1,5}") ? extension : "mp3";
    }

    private static void copy(InputStream in, File file) throws IOException {
        // Set only after the loop ends without throwing; otherwise the partly written file is
        // deleted, which also removes any earlier file of that name since FileOutputStream already
        // truncated it.
        boolean copied = false;
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            copied = true;
        } finally {
            if (!copied) {
                file.delete();
            }
        }
    }
}
