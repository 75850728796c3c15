/*
 * Shows a playlist of audio tracks in a RecyclerView and turns taps, buttons and context-menu
 * picks into intents for AudioService (playback) and AudioCacheService (downloads). It binds to
 * both services in onStart and unbinds in onStop. The list comes either from resource arrays or,
 * when expandable, from Radio100306_PlaylistManager, whose local broadcasts replace the shown
 * playlist and hand it to the playback service. Playback state comes back through broadcasts and a
 * one-second position poll, which update the title, the elapsed time and the play/pause buttons.
 * Shuffle and repeat are applied to both playlists and stored in shared preferences. Track info,
 * ringtone setting, sharing and cache actions run from menus.
 */
package net.mivorio.dev260045.app472728;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import net.mivorio.dev260045.app472728.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the view click listener and the PlaylistAdapter item and context-menu
 * listener. That is why refreshList passes this three times when it creates the adapter, and why
 * all button and row callbacks work directly on the fields below.
 */
public class Radio100306 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown on screen. onServiceConnected and the playlist broadcasts can make this the
     * very object the service holds, so writing its index or modes may also change the service's
     * playlist.
     */
    private Playlist playlist;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * and registers one when the field is null, and onStop unregisters it and clears the field, so
     * a second start never registers a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The last text given to setTrackTitle. It is kept even when no title view exists and is saved
     * under StatusText. The state receivers compare it with the no_track string to decide whether
     * a stop should blank the title.
     */
    private String statusText;
    /**
     * Looked up lazily by setTrackTitle. onStop and playTrack set it back to null, and
     * updatePlaybackUi only copies the service's now-playing text while it is null, so that
     * refresh happens once per start or track change.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The context-menu group of the pending ringtone request (1 ringtone, 2 notification, 3 alarm)
     * and the track index it applies to, with -1 meaning none. Both values have to survive the
     * rationale dialog, the runtime permission prompt and the trip to the system settings page,
     * because each callback reads them back instead of getting them as arguments.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionSubcode = -1;

    /**
     * Resource id used to look up the station name for the share fallback text. onCreate fills it
     * from AppInfo while it is still -1.
     */
    int stationId = -1;
    private int toolbarColor;

    private PlaybackHelper cacheWorker;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheTask;
    /**
     * cacheBinding marks a bindService call that has been made, and cacheBound marks a live
     * connection. The disconnect callback clears only cacheBound, so onStop can still see the
     * binding flag and release the connection.
     */
    private boolean cacheBound;
    private boolean cacheBinding;

    /**
     * True while the track-info dialog (id 2) should show its contents. The dialog's OK and cancel
     * handlers clear it, onPrepareDialog fills the dialog only when it is set, and it is saved so
     * the dialog state survives recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info the progress dialog (id 3) is fetching. It is saved as a parcelable so a
     * recreated activity knows a fetch was under way. It is cleared when the fetch result arrives,
     * when the asset cannot be opened, or when the dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so that cancelling the progress dialog and onDestroy can cancel
     * it.
     */
    MetadataTask currentTask;
    /**
     * Compared by isNewHtml with a live stream's URI to decide whether to query it. Being
     * volatile, a write from any thread is visible to the main thread. It is saved and restored
     * under LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * The result of Playlist.isExpandable on the track type and file arrays. It selects the
     * manager-based load in onCreate, the snapshot save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks the next service connection or refreshList to start track 0. Both clear it after
     * acting, and a pending autoPlayTrack takes priority over it.
     */
    private boolean refreshPending;
    private boolean retainingInstance;

    /**
     * The refresh item whose action view shows progress. It is null before the menu is built or
     * when refresh is removed, and startRefreshAnimation then records progressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was asked for before the menu existed. onCreateOptionsMenu
     * starts the animation once the item is available. The flag is saved across recreation, so a
     * spinner requested just before a rotation still appears afterwards.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It follows playlistExpandable and is saved
     * across recreation.
     */
    private boolean needRefresh;

    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Created once by showToast and then reused, so rapid mode taps update one toast instead of
     * creating a new one per tap.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and texts. It keeps this initial value until applyToolbarColors
     * computes one from the theme or the swatch.
     */
    private int iconColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * Looked up only by resetProgress and cleared in onStop. The position code falls back to
     * updating just the time label whenever it is null.
     */
    private SeekBar seekBar;
    /**
     * serviceBinding marks a bindService call in flight and serviceBound a live connection.
     * onStart binds only when both are false, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, not on disconnect
     * or in onStop. For that reason callers test it for null rather than relying on serviceBound.
     */
    private AudioService audioService;

    /**
     * Feature switches for the context menu. Each one controls both adding its entry and acting on
     * it in onContextItemSelected, so turning one off disables that entry and its action together.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Phase of the pause blink. The next tick shows the time label when this is true and hides it
     * when false, then flips it.
     */
    private boolean toggleVisible = false;
    /**
     * Built in the activity's field initialiser, so it is tied to the main looper. Runnables
     * posted to it, such as dialog swaps after a fetch, run on the UI thread.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none.
     * onServiceConnected and refreshList each act on it once both a playlist and a service are
     * present, then reset it to -1 so it is not replayed.
     */
    private int autoPlayTrack = -1;

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Keeps the screen and the service working on one playlist. If the service already holds a
     * non-empty list that isSameAs this one, that object is adopted here and in the adapter. If
     * the service holds nothing, this list is handed over. A different non-empty list is left
     * playing untouched.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused session of this list gets the blinking time label straight away, without
            // waiting for a state broadcast.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist apl = audioService.getPlaylist();
                if (apl != null && apl.size() != 0) {
                    if (playlist.isSameAs(apl)) {
                        playlist = apl;
                        // Player type 3 matches the PLAYER_TYPE extra this class puts on its play
                        // and start intents. Turning autoplay off means the hand-over alone never
                        // starts playback.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter is switched to the adopted object so the rows and the
                        // service read the same playlist instance.
                        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                        if (a != null) a.setPlaylist(apl);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit start request wins over refreshPending and clears both flags, so one
                // connection never starts two tracks.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                    return;
                }
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            serviceBound = false;
        }
    };

    /**
     * Runs CacheSyncTask only after audioCacheService is stored, because the task's background
     * loop reads the cache service through its host. Each connect starts a new task, and onStop
     * cancels the running one.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio100306_cache.dat");

            cacheTask = new CacheSyncTask();
            // host must be set before execute, since doInBackground reads the playlist, the audio
            // service and the cache service through it.
            cacheTask.host = Radio100306.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheWorker = null;
        }
    };

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks do nothing until setCurrentTime has looked up the time label at least once.
            if (timeCurrentView != null) {
                if (toggleVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                toggleVisible = !toggleVisible;
            }
        }
    });

    /**
     * Polls the service and reschedules itself one second later only while isPlaying stays true,
     * so the loop ends on its own after a pause or stop. A position of -1 means none: the label
     * shows 0:00, and the bar gets -1 as it is.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // With a seek bar present, the next poll is posted on the bar; otherwise it is
                // posted on the time label. Both post to the UI thread's queue.
                if (seekBar != null) {
                    int p = audioService.getPosition();
                    if (p != -1) {
                        seekBar.setProgress(p);
                        setCurrentTime(TimeFormatter.format(p));
                    } else {
                        seekBar.setProgress(p);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int p = audioService.getPosition();
                if (p != -1) {
                    setCurrentTime(TimeFormatter.format(p));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        int titleId = R.string.Radio100306_activity_title;
        return getString(titleId);
    }

    /**
     * Stores the text in statusText before touching the view, so the saved state keeps the title
     * even when the layout has no track_title view.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Keeps the time view after its first lookup. The blink runnable and stopBlinking depend on
     * this cached reference and do nothing until it is set.
     */
    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) timeCurrentView.setText(time);
    }

    /**
     * With a title, any non-empty album, artist and year follow in brackets, comma-separated in
     * that order, and the URI comes after a space. Example: title "Song", artist "Band", year
     * "1999", no album gives "Song (Band, 1999)", then " " and the URI if there is one. Without a
     * title, only the URI is used. An empty description, as for a null item, gives an empty
     * string.
     */
    private String buildTrackText(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    if (haveAlbum) {
                        sb.append(album);
                        if (haveArtist) {
                            sb.append(", ");
                            sb.append(artist);
                        }
                        if (haveYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (haveArtist) {
                        sb.append(artist);
                        if (haveYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (haveYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                description = title;
                // Remote items get their URI appended after a space. Bundled items show only the
                // bracketed title.
                if (item.isRemote()) {
                    if (description.length() > 0) description = description + " ";
                    description = description + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    description = item.uri;
            }
        }
        // The empty case skips the listening_to wrapper, so callers can test for length zero and
        // substitute the station name.
        if (description.length() == 0) return "";
        int stringId = R.string.listening_to;
        return getString(stringId, description);
    }

    /**
     * Request codes 1 to 3 are the context-menu groups passed to requestPermissions, so each maps
     * back to one ringtone type and reuses the stored track index. The pending pair is cleared
     * after every result, including codes passed on to the superclass, and a denial just drops the
     * request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionSubcode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionSubcode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionSubcode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionCode = -1;
        pendingPermissionSubcode = -1;
    }

    /**
     * Only the three RingtoneManager types have names. Any other value throws
     * IllegalArgumentException, so callers must pass one of those constants.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(stringId);
    }

    /**
     * Set the given audio item as a ringtone, notification or alarm sound.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        String folder = "";
        // External storage must be mounted before anything else is tried. Each failure below ends
        // in a long toast naming the problem, and only the last path starts SetRingtoneService.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range index leaves the item null and leads to the could-not-get-item
                // toast rather than an exception.
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    // Live streams are refused for all three sound types, with the type named in
                    // the message.
                    if (item.type.isLiveStream()) {
                        String msg = getString(
                                R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs telephony. Notification and alarm sounds
                        // are still allowed on a device with no phone.
                        if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_ITEM", item);
                            // The service gets the item, the playlist's folder and the sound type
                            // as extras.
                            folder = playlist.folder;
                            i.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_FOLDER", folder);
                            i.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(i);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the request before any dialog or prompt, so the rationale's OK handler,
     * onRequestPermissionsResult and the settings return can all find it. With storage access
     * already granted, it acts at once and clears the pair. Otherwise it either shows the
     * rationale first or requests directly, using the group as request code.
     */
    private void setRingtoneWithPermission(int permissionCode, int itemIndex) {
        pendingPermissionCode = permissionCode;
        pendingPermissionSubcode = itemIndex;
        // Check if the app has access to write to external storage.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The stored code is read here, not the parameter, because
                                        // this listener runs later, after the dialog is answered.
                                        ActivityCompat.requestPermissions(Radio100306.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    }
                                    // Both decline paths forget the request, so no later
                                    // permission or settings callback acts on it.
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionCode = -1;
                                        pendingPermissionSubcode = -1;
                                        break;
                                    }
                                    default: {
                                        pendingPermissionCode = -1;
                                        pendingPermissionSubcode = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingPermissionSubcode = -1;
                            }
                        });
            } else {
                // No explanation needed here, just proceed with the request.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionCode);
            }
        } else {
            // Permission has already been granted.
            switch (permissionCode) {
                case 1: {
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingPermissionCode = -1;
            pendingPermissionSubcode = -1;
        }
    }

    /**
     * Play, pause and stop need a referenced service and do nothing without one. Prev and next go
     * to the service only when it is playing this list; otherwise they move the local playlist's
     * index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands the shown list to the service and starts the playlist's
                    // current index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", index);
                    intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    String eventName = buildEventName();
                    String title = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlaylistPlaying returns true only with a non-null audioService, so the service
                // calls here cannot hit null.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Only the playlist's current index moves and nothing is sent to the
                        // service; the adapter redraws to show the new position.
                        playlist.previous();
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) a.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) a.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL switches to SHUFFLE, and any other mode switches to
                // SEQUENTIAL. The toast states the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(
                            R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(
                            R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or
                // mode counts as OFF, so the first tap then selects ONE_TRACK.
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                if (playlist != null && playlist.repeatMode != null) mode = playlist.repeatMode;
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
                                R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(
                                R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(
                                R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Applies the mode to the service and to the shown list, then stores it under REPEAT_MODE.
     * getStoredRepeatMode reads it back when a loaded or expanded playlist arrives. commit writes
     * synchronously. Menu callers pass null text and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shuffle is written straight into both playlist objects rather than through a service setter,
     * then stored under PLAYLIST_MODE. getShuffleMode takes the mode from the playlists, not from
     * this key.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) playlist.shuffleMode = mode;
        Playlist srv = null;
        if (audioService != null) srv = audioService.getPlaylist();
        if (srv != null) srv.shuffleMode = mode;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The toast is created once with empty text and short duration, then its text is replaced on
     * each call. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored. Any other position starts
     * that track through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        String eventName = buildEventName();
        String title = getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id as the action code (6 track info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and the track position as its item id, which onContextItemSelected reads
     * back as the index. An invalid position adds nothing at all, not even a header.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, the same check setRingtone makes before it
            // starts the service.
            if (ringtoneEnabled) {
                if (isPhoneAvailable()) {
                    menu.add(
                            1,
                            position,
                            0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationSoundEnabled) {
                menu.add(
                        2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(
                        3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(
                        4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id and treats the item id as the track index. An item id of -1 goes
     * straight to the superclass. Every handled group returns true, even when it does nothing
     * because a switch is off or an item is missing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Track info only records the item and opens progress dialog 3. onPrepareDialog starts
            // the actual fetch for that item.
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        boolean islive = selected.type.isLiveStream();
                        pendingItem = selected;
                        showDialog(3);
                    }
                }
                return true;
            }
            // The ringtone groups first need the system write-settings permission and then the
            // storage permission. The group id doubles as the permission request code.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            }
            case 4: {
                if (shareEnabled) {
                    // When buildTrackText returns nothing, the share text falls back to
                    // listening_to with the station name looked up from stationId.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String trackText = buildTrackText(selected);
                            if (trackText.length() == 0) {
                                int id = stationId;
                                String stationName = AppInfo.getAppName(this, id);
                                trackText = getString(R.string.listening_to, stationName);
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            }
            case 11: {
                // Download and play once cached
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Two fresh request codes keep the play and load PendingIntents distinct.
                        // PendingIntent.getService hands back an existing one when the request
                        // code and intent match.
                        int id = RequestCodes.next();
                        Playlist list = playlist;
                        String title = selected.title;
                        Intent intent = new Intent(
                                "net.mivorio.dev260045.app472728.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", itemId);
                        intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                        if (list != null) {
                            String ownerName = list.id;
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_ID", ownerName);
                        }

                        String pref = Radio100306_PlaylistManager.getActionPrefix();
                        intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_MANAGER_PREFIX", pref);

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.TITLE", title);
                        }

                        // The play intent also carries a PendingIntent that loads the saved
                        // playlist file, together with the playlist id, the manager's action
                        // prefix and the title when there is one.
                        Intent load = Radio100306_PlaylistManager.createLoadIntent(this,
                                "Radio100306_playlist.json");
                        PendingIntent loadIntent =
                                PendingIntent.getService(this, RequestCodes.next(),
                                        load, 0);
                        String e = "net.mivorio.dev260045.app472728.extra.PLAYLIST_LOAD_INTENT";
                        intent.putExtra(e, loadIntent);

                        PendingIntent playIntent =
                                PendingIntent.getService(this, id, intent, 0);
                        // If no PendingIntent is obtained, an error toast is shown and no download
                        // is started.
                        if (playIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise the same request
                        // goes out as a DOWNLOAD intent with autoplay on and the play intent
                        // attached.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(selected.uri, false,
                                    true, playIntent);
                        } else {
                            Intent bi = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            bi.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", selected.uri);
                            bi.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", true);
                            bi.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY_INTENT", playIntent);
                            startService(bi);
                        }
                        String eventName = buildEventName();
                        String analyticsTitle = getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case 12: {
                // Download without playing
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Downloads without playing: a direct call when the cache service is
                        // bound, otherwise an intent with AUTOPLAY false. Live streams and items
                        // that cannot be downloaded are ignored.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selected.uri);
                            return true;
                        }
                        Intent intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", selected.uri);
                        intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }
            case 13: {
                // Cancelling needs a bound cache service. Unlike download and delete, there is no
                // intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                        return true;
                    }
                }
                return true;
            }
            // Both groups simply start the chosen track.
            case 14:
            case 15: {
                playTrack(itemId);
                String eventName = buildEventName();
                String title = getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Pause and stop act only when the chosen row is the current track of the list the
                // service is playing. Every other row is ignored.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case 18: {
                // Reset playback progress
                if (audioService != null && playlist != null) {
                    // For the service's current track, playback stops and the list redraws even
                    // without a cache service. For any other track, both the progress reset and
                    // the redraw need the cache service.
                    boolean needChange = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(itemId), 0);
                        }
                        needChange = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        needChange = true;
                    }
                    if (needChange) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                // Remove from cache
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selected.uri);
                            return true;
                        }
                        Intent intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra(
                                "net.mivorio.dev260045.app472728.extra.FROM_URI",
                                selected.uri);
                        startService(intent);
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    private boolean canWriteSettings() {
        // From Android 6.0, modifying system settings needs an explicit permission.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Stores the request, then shows a rationale. OK opens the system write-settings page for this
     * package with request code 50, where onActivityResult picks the stored request up again.
     * Cancel or back clears it.
     */
    private void requestWriteSettingsPermission(int permissionCode, int subcode) {
        pendingPermissionCode = permissionCode;
        pendingPermissionSubcode = subcode;
        showPermissionDialog(getString(
                R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Go to system settings to allow permissions.
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app472728"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionCode = -1;
                                pendingPermissionSubcode = -1;
                                break;
                            }
                            default: {
                                pendingPermissionCode = -1;
                                pendingPermissionSubcode = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionSubcode = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Write access is checked again on return, whatever result code came back. When it is
        // granted, the stored ringtone request goes on to the storage check; otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingPermissionSubcode != -1) {
                    setRingtoneWithPermission(pendingPermissionCode, pendingPermissionSubcode);
                }
            } else {
                pendingPermissionCode = -1;
                pendingPermissionSubcode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Cancelling
     * the dialog reaches cancelListener instead.
     */
    private void showPermissionDialog(final String msg,
                                      DialogInterface.OnClickListener okAndCancelClickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(msg).
                setPositiveButton(android.R.string.ok, okAndCancelClickListener).
                setNegativeButton(android.R.string.cancel, okAndCancelClickListener).
                setOnCancelListener(cancelListener).
                create();
        alertDialog.show();
    }

    /**
     * Lower-cases the word and appends a suffix: Radio gives radio_event.
     */
    private static String buildEventName() {
        return ("Radio".toLowerCase()) + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Publishes a playlist that has this screen's folder, id and modes, but no tracks added here,
     * as the shared playlist. It then asks Radio100306_PlaylistManager to expand it from the four
     * resource arrays and save the result. The refresh spinner runs until PLAYLIST_EXPANDED or an
     * expansion error stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio100306.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio100306_PlaylistManager.class);

        Playlist.PlaylistBuilder pe = new Playlist.PlaylistBuilder(this);
        pe.folder = "Radio100306/radio_playlist_472728_260045_100306";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.id = this.getClass().getName();
        Playlist playlist = pe.build();

        Radio100306_PlaylistManager.setSharedPlaylist(playlist);
        // Resource ids, not the array contents, travel in the intent along with the file name the
        // result is saved to.
        int fileNameResId = R.array.Radio100306_track_files;
        int titleNameResId = R.array.Radio100306_track_titles;
        int descriptionNameResId = R.array.Radio100306_track_descriptions;
        int typeNameResId = R.array.Radio100306_track_types;
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID", fileNameResId);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID", titleNameResId);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                descriptionNameResId);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                typeNameResId);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME",
                "Radio100306_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The preferences are opened by a fixed name rather than getPreferences, so REPEAT_MODE and
     * PLAYLIST_MODE are not tied to this activity's own preference file.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app472728.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Defaults to OFF when nothing is stored. valueOf throws on a stored name that matches no
     * RepeatMode constant.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Dialog 2 inflates the track-info view and keeps it in trackInfoView for onPrepareDialog to
     * fill. Its OK and cancel handlers clear showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog. Cancelling it while a fetch runs cancels the task and removes the dialog,
     * so the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            }
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every show, so dialog 2 is refilled from the trackInfo fields and dialog 3
        // starts a new fetch each time it appears.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // An empty title shows track_has_no_title. Each optional section (artist, album,
                // year, stream stats, description) shows its heading, line and text views only
                // when its value is non-empty, and is set to GONE otherwise so no blank gap
                // remains.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoTextView = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTextView != null) {
                        String title;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        trackInfoTextView.setText(title);
                    }
                    View cur1 = trackInfoView.findViewById(R.id.artist_heading);
                    View cur2 = trackInfoView.findViewById(R.id.artist_line);
                    TextView cur3 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (cur1 != null) cur1.setVisibility(View.VISIBLE);
                        if (cur2 != null) cur2.setVisibility(View.VISIBLE);
                        if (cur3 != null) {
                            cur3.setText(trackInfoArtist);
                            cur3.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (cur1 != null) cur1.setVisibility(View.GONE);
                        if (cur2 != null) cur2.setVisibility(View.GONE);
                        if (cur3 != null) cur3.setVisibility(View.GONE);
                    }
                    cur1 = trackInfoView.findViewById(R.id.album_heading);
                    cur2 = trackInfoView.findViewById(R.id.album_line);
                    cur3 = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (cur1 != null) cur1.setVisibility(View.VISIBLE);
                        if (cur2 != null) cur2.setVisibility(View.VISIBLE);
                        if (cur3 != null) {
                            cur3.setText(trackInfoAlbum);
                            cur3.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (cur1 != null) cur1.setVisibility(View.GONE);
                        if (cur2 != null) cur2.setVisibility(View.GONE);
                        if (cur3 != null) cur3.setVisibility(View.GONE);
                    }
                    cur1 = trackInfoView.findViewById(R.id.year_heading);
                    cur2 = trackInfoView.findViewById(R.id.year_line);
                    cur3 = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (cur1 != null) cur1.setVisibility(View.VISIBLE);
                        if (cur2 != null) cur2.setVisibility(View.VISIBLE);
                        if (cur3 != null) {
                            cur3.setText(trackInfoYear);
                            cur3.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (cur1 != null) cur1.setVisibility(View.GONE);
                        if (cur2 != null) cur2.setVisibility(View.GONE);
                        if (cur3 != null) cur3.setVisibility(View.GONE);
                    }
                    cur1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    cur2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    cur3 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (cur1 != null) cur1.setVisibility(View.VISIBLE);
                        if (cur2 != null) cur2.setVisibility(View.VISIBLE);
                        if (cur3 != null) {
                            cur3.setText(trackInfoShoutcast);
                            cur3.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (cur1 != null) cur1.setVisibility(View.GONE);
                        if (cur2 != null) cur2.setVisibility(View.GONE);
                        if (cur3 != null) cur3.setVisibility(View.GONE);
                    }
                    cur1 = trackInfoView.findViewById(R.id.description_heading);
                    cur2 = trackInfoView.findViewById(R.id.description_line);
                    cur3 = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (cur1 != null) cur1.setVisibility(View.VISIBLE);
                        if (cur2 != null) cur2.setVisibility(View.VISIBLE);
                        if (cur3 != null) {
                            cur3.setText(trackInfoDescription);
                            cur3.setVisibility(View.VISIBLE);
                            // The restore is posted so it runs after the new description has been
                            // laid out. trackInfoScrollY comes from the saved state, or is 0 after
                            // a fresh fetch.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (cur1 != null) cur1.setVisibility(View.GONE);
                        if (cur2 != null) cur2.setVisibility(View.GONE);
                        if (cur3 != null) cur3.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // A live stream is queried only when its URI differs from lastBadHtml.
                    // Otherwise it goes straight to the dialog with ShoutcastInfo.empty(), which
                    // fetchTrackInfo treats as no info.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            StreamInfoTask2 liveTask = new StreamInfoTask2(new StreamInfoListener(this, audioItem));
                            currentTask = liveTask;
                            liveTask.execute(audioItem.uri);
                        } else {
                            fetchTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        // Non-live items are read in one of two ways: bundled assets through a
                        // file descriptor, and other items by passing their URI to StreamInfoTask.
                        pendingItem = audioItem;
                        TrackInfoReceiver listener = new TrackInfoReceiver(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            currentTask = assetTask;
                            try {
                                String path = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder a/b and uri x.mp3 open a/b/x.mp3. A null or
                                // empty folder opens the uri as it is.
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(path);
                                assetTask.execute(descriptor);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // ShowTrackInfoTask for this item is posted to the handler instead
                                // of running a task.
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoTask(this, audioItem));
                                }
                            }
                        } else {
                            StreamInfoTask remoteTask = new StreamInfoTask(listener);
                            currentTask = remoteTask;
                            remoteTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With no pending item, for example after a restore, the progress dialog is
                    // removed on a later pass of the message loop, and the user is told.
                    if (handler != null) {
                        handler.post(new TrackInfoFailedTask(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml. When lastBadHtml is null, equals
     * returns false, so every URI counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty name. The cache service maps the name to a path,
     * which is then checked with File.exists. CacheSyncTask calls this from its background thread.
     */
    private boolean isCacheFileExisting(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Clears the fetch state at once, then on the handler closes dialog 3 and opens dialog 2.
     * Stream status and listener figures fill the stream section. Artist, album and year are
     * blanked, the item's own description fills the last section, and the scroll starts at the
     * top.
     */
    void fetchTrackInfo(final AudioItem audioItem, final ShoutcastInfo trackInfo) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String content = "";
                    if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // Example: an item titled Jazz whose stream reports the song Tune gets the
                        // title Jazz, two line separators, then Tune. Without a song title it
                        // keeps Jazz alone.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A status of 0 reads as offline and any other value as online. The lines
                        // follow in the order current and unique listeners, peak, maximum,
                        // bitrate.
                        content =
                                getString(trackInfo.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = content;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, in this activity's own preferences,
     * together with the playlist's player state and current index. refreshList scrolls back to
     * listIndex. It runs on every pause and before a manual refresh.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then restores the
     * saved scroll row. A pending start runs only when the service is stopped, or paused on a
     * different list. While it plays, or is paused on this list, the request is dropped. Without a
     * service the flags stay for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio100306));
        } else {
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean match = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(autoPlayTrack);
                    } else if (audioService.isPaused()) {
                        if (!match) {
                            playTrack(autoPlayTrack);
                        }
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    boolean match = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(0);
                    } else if (audioService.isPaused()) {
                        if (!match) {
                            playTrack(0);
                        }
                    }
                    refreshPending = false;
                }
            }
        }
    }

    /**
     * Cancels any running info fetch and drops the pending item and the service reference before
     * the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same container that onCreate fills.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list, restores dialog and title state, and then picks the
        // playlist source. If the playlist manager is already loading or expanding, playlist stays
        // null until its broadcast arrives. Otherwise an expandable list is loaded from the saved
        // file, and a plain list is built at once from the resource arrays.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100306_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The control bar stub is switched to radio_controls. With NO_ID as inflated id, the
            // inflated root keeps the id from its layout. A failed inflate hides the stub.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean hasTrackInfo = false;
        if (stationId == -1) stationId = AppInfo.getAppNameResId(this);
        // Restored values are read before the playlist choice below, because the load age depends
        // on showingTrackInfo and on whether a fetch was pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            hasTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        // Launch extras are read only on a fresh start, so a recreated activity does not replay
        // AutoPlayTrack.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification =
                    intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        if (!Radio100306_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio100306_track_types,
                            R.array.Radio100306_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMillis = 0;
                // One day
                if (!showingTrackInfo && !hasTrackInfo) maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable list is built synchronously from the four arrays, with repeat
                // OFF and the current shuffle mode, and shown at once. The stored REPEAT_MODE is
                // not applied on this path.
                Playlist.PlaylistBuilder pe = new Playlist.PlaylistBuilder(this);
                pe.folder = "Radio100306/radio_playlist_472728_260045_100306";
                Playlist.PlaylistBuilder tracks = pe.addTracks(this, R.array.Radio100306_track_files,
                        R.array.Radio100306_track_titles,
                        R.array.Radio100306_track_descriptions,
                        R.array.Radio100306_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = this.getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is worked out here. A
            // recreated activity keeps its restored flags instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio100306_track_types,
                        R.array.Radio100306_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio100306_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) rotation = display.getRotation();
        // -1 tells applyToolbarColors to take the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int swatchTextColor) {
        // A colour of -1 leaves the control bar background unchanged. The text colour is applied
        // either way, and -1 there again means the theme colour.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchTextColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced into the toolbar with its own icon, or removed entirely when
        // shareMenuEnabled is off.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh is possible. Keeping its reference lets
        // startRefreshAnimation expand it, and a spinner requested earlier starts here.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items, and repeat items when there is no playlist, leave handled false so the
        // superclass also sees them. Every other handled item is consumed here.
        boolean handled = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track: {
                // goto_current_track always just reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so the rebuilt list can scroll
                // back to it.
                savePlaylistPosition();
                expandPlaylist();
                String eventName = buildEventName();
                String title = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                String trackText = "";
                AudioItem selected;
                Intent sendIntent;
                // Prefers the service's now-playing text when it has a current track, ignoring the
                // no_track placeholder, and appends the URI for remote items. Without a service
                // track it describes the playlist's current item. The station name is the last
                // fallback.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, title);
                    }
                    selected = audioService.getCurrentItem();
                    if (selected != null && selected.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += selected.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        selected = playlist.getCurrentItem();
                        trackText = buildTrackText(selected);
                    }
                }
                if (trackText.length() == 0) {
                    int id2 = stationId;
                    String stationName = AppInfo.getAppName(this, id2);
                    trackText = getString(R.string.listening_to, stationName);
                }
                sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Takes the shown playlist's mode first, then the service's, and falls back to SEQUENTIAL only
     * when neither is present.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is read from the live dialog only while it is showing. Otherwise
        // TrackInfoScrollY is not written and restores as 0. The text fields are always written,
        // so the dialog can be rebuilt after recreation.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html",
                lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View w = trackInfoView.findViewById(R.id.scrollview);
                if (w != null) {
                    trackInfoScrollY = w.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable list, the manager's status decides: EXPANDED starts a new
        // expansion, SAVED a load with the one-day age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus rs = Radio100306_PlaylistManager.getStatus(this);
            if (rs == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (rs == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll row fresh for refreshList.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds both services and registers the three receivers, each only if not already done,
        // then refreshes the controls from whatever service is still referenced. The audio service
        // is bound with a START action and player type 3.
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "net.mivorio.dev260045.app472728.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBinding is set even while a bind is already pending. onStop clears both flags
            // after unbinding.
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app472728.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app472728.Radio100306.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio100306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio100306.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio100306.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio100306.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * True when a service is referenced and its playlist isSameAs the shown one, whether that
     * playback is playing, paused or stopped. Receivers and buttons use it to ignore sessions of
     * other lists.
     */
    private boolean isPlaylistPlaying() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist apl = audioService.getPlaylist();
            if (playlist.isSameAs(apl)) result = true;
        }
        return result;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Snapshot playlist state for retrieval by other activities.
        if (playlistExpandable
                && !Radio100306_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task is cancelled before the cache unbind. Its loop checks isCancelled on each
        // pass and stops early.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds a completed or still pending connection.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The view references are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        // Blinking starts again from the service connection on the next start.
        stopBlinking();
    }

    /**
     * Does nothing unless the service is playing this list. The title is copied only when
     * trackTitleView has been cleared, and the one-second poll starts while playback runs. Without
     * a current track the time shows 0:00, and the buttons are updated in both cases.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                    int p = audioService.getPosition();
                    if (p != -1) {
                        setCurrentTime(TimeFormatter.format(p));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setCurrentTime("0:00");
                }
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Play and pause swap visibility: pause shows only when playing and the service holds this
     * list, and play shows otherwise. Stop is left as it is.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlaylistPlaying();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The playlist's index is set even when nothing can play. The track starts only when the
     * adapter has an item at that index and a service is referenced. Without a bound connection,
     * the play intent is also used to bind. With one, the controls refresh at once.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = a != null ? (AudioItem) a.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also forces the label visible, so a blink that ended on its hidden phase does not
     * leave the time missing. Without the cached label, nothing is stopped.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The only place that looks up the seek bar. It resets the bar and the label to zero.
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist apl = audioService.getPlaylist();
            if (apl != null) {
                // When the service already holds the shown list, the new list is handed over with
                // only the player state copied. When the service holds a different list that is
                // not isSameAs the new one, the service is left alone.
                if (!apl.equals(playlist)) {
                    if (!apl.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept when it still points at the service's
                    // current item. Otherwise the item is looked up in the new list with indexOf,
                    // then indexOfUri. Example: the current item was at index 4 and now sits at 2,
                    // so the new list gets index 2.
                    int currentIndex = apl.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(apl.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentIndex = newPlaylist.indexOf(current);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new list's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores every broadcast while the service is playing another list. STATE_CHANGED drives the
     * buttons, the blink and the title. POSITION_CHANGED updates the time,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) return;
            if ("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.STATE");
                int playerType = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch(state) {
                    // Preparing already shows the pause button and zeroes the time before any
                    // audio is heard.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // A stop blanks the title unless it already reads no_track, so the
                        // placeholder survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the rows.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) a.notifyDataSetChanged();
            } else if ("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int p = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(p);
                    setCurrentTime(TimeFormatter.format(p));
                } else {
                    int p = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(p));
                }
            } else if ("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While stopped, a real text is blanked when the
                // current title is set and is not the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app472728.broadcast.ERROR".equals(action)) {
                String readableMessage = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.ERROR_MESSAGE");
                if (readableMessage != null) {
                    setTrackTitle(readableMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("net.mivorio.dev260045.app472728.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // autoPlay is decided against the old playlist, before it is replaced. A service
            // holding no playlist, or the one being replaced, is then moved to the new list.
            // Repeat is taken from the stored REPEAT_MODE, and the loaded list is saved straight
            // back.
            if ("net.mivorio.dev260045.app472728.Radio100306.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean autoPlay = false;
                if (audioService != null) {
                    Playlist apl = audioService.getPlaylist();
                    if (apl == null || apl.isSameAs(playlist)) autoPlay = true;
                }
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Radio100306_PlaylistManager.getSharedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (autoPlay) {
                        // autoPlay is true only after the audioService null check above, so this
                        // call cannot hit null.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app472728.Radio100306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved list could be loaded, an expansion from the resource arrays
                // follows.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app472728.Radio100306.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean autoPlay = false;
                if (audioService != null) {
                    Playlist apl = audioService.getPlaylist();
                    if (apl == null || apl.isSameAs(playlist)) autoPlay = true;
                }
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Radio100306_PlaylistManager.getSharedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Unlike the loaded case, nothing is saved here, because expandPlaylist
                    // already asked the manager to save after expanding.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner stops even when no shared playlist is available.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app472728.Radio100306.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("net.mivorio.dev260045.app472728.Radio100306.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String spl = intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS");
                if (spl != null) {
                    // valueOf throws on an unknown status name. Only an expansion error stops the
                    // spinner; save and load errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(spl);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Sends the file name and maxAgeInMillis to the manager. The answer comes back as
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR through PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio100306.PlaylistManager.action.LOAD",
                null,
                this,
                Radio100306_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME",
                "Radio100306_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio100306.PlaylistManager.action.SAVE",
                null,
                this,
                Radio100306_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME",
                "Radio100306_playlist.json");
        // The playlist goes through the manager's shared slot, not the intent, so it must be set
        // before the service starts.
        Radio100306_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view. When the menu is not built yet, it records
     * progressWhenReady so onCreateOptionsMenu can start it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if there is one, and always clears the pending request, so a later
     * menu build does not start a stale spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * A missing TelephonyManager counts as a phone. Only an explicit PHONE_TYPE_NONE reports none.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void applyToolbarColors(int textColor) {
        // With -1, the text colour comes from the toolbar theme, and iconColor keeps its old value
        // when the theme attribute is missing. The resulting colour tints the play, pause and stop
        // icons and both text views.
        if (textColor == -1) {
            int ttid =
                    ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (ttid != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, ttid));
                iconColor = textColor;
            }
        } else {
            iconColor = textColor;
        }
        accentColor = iconColor;
        int ttid =
                ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (ttid != 0) {
            accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, ttid), iconColor);
        }
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(iconColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(iconColor);
        }
        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist on a background thread. Downloaded
     * flags are checked against files on disk, and queued items start downloading when downloads
     * are allowed. With a service, the current item's status follows playback. It returns whether
     * any entry changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by the cache connection before execute. Every read in doInBackground goes through it
         * from the background thread.
         */
        Radio100306 host;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            // The playlist and service are read once, so replacing either on the host later does
            // not affect this run.
            Playlist playlist = host.playlist;
            AudioService audioService = host.audioService;
            if (playlist != null && host.audioCacheService != null) {
                boolean cacheEnabled = NetworkState.isCachingAllowed();
                boolean queueEnabled = NetworkState.isDownloadAllowed();
                int count;
                String uri;
                CacheItem item;
                CacheState status;
                AudioItem current;
                String path;
                if (audioService == null) {
                    count = playlist.size();
                    for (int j = 0; j < count && !isCancelled(); ++j) {
                        AudioItem a = playlist.getItem(j);
                        if (a == null) continue;
                        uri = a.uri;
                        if (host.audioCacheService.containsItem(uri)) {
                            item = host.audioCacheService.getItem(uri);
                            // An entry marked DOWNLOADED but not flagged gets the flag when
                            // caching is allowed and its file exists; otherwise its status drops
                            // to NONE. A flagged entry loses the flag when caching is off or its
                            // file is gone.
                            if (!item.downloaded) {
                                status = item.state;
                                if (status == CacheState.DOWNLOADED) {
                                    path = item.path;
                                    boolean fileExists =
                                            cacheEnabled &&
                                                    host.isCacheFileExisting(path);
                                    if (fileExists) {
                                        host.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        host.audioCacheService.setStatus(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            } else {
                                path = item.path;
                                boolean fileExists =
                                        cacheEnabled && host.isCacheFileExisting(path);
                                if (!fileExists) {
                                    host.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // The service's current item is used only when the service plays this list.
                    // Otherwise AudioItem.empty() is compared against each row instead.
                    boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (playlistIsPlaying) {
                        current = audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    count = playlist.size();
                    for (int j = 0; j < count && !isCancelled(); ++j) {
                        AudioItem a = playlist.getItem(j);
                        if (a == null) continue;
                        uri = a.uri;
                        boolean currentItem = a.isSameAs(current);
                        if (host.audioCacheService.containsItem(uri)) {
                            item = host.audioCacheService.getItem(uri);
                            if (!item.downloaded) {
                                status = item.state;
                                if (status == CacheState.DOWNLOADED) {
                                    path = item.path;
                                    boolean fileExists =
                                            cacheEnabled && host.isCacheFileExisting(path);
                                    if (fileExists) {
                                        host.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        host.audioCacheService.setStatus(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            } else {
                                path = item.path;
                                boolean fileExists =
                                        cacheEnabled && host.isCacheFileExisting(path);
                                if (!fileExists) {
                                    host.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            status =
                                    item.state;
                            // Queued entries start downloading only when downloads are allowed and
                            // the item is downloadable and not live. A PLAYING or STREAMING entry
                            // that is no longer the current item of this list is set to STOPPED.
                            if (queueEnabled && status == CacheState.QUEUED) {
                                if (a.isDownloadable() && !a.type.isLiveStream()) {
                                    host.audioCacheService.downloadFile(a.uri);
                                }
                            } else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
                                if (!playlistIsPlaying || !currentItem) {
                                    host.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current row's status follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused, and unchanged otherwise. This is set even
                        // for items without a cache entry.
                        if (playlistIsPlaying) {
                            if (currentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        host.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                    } else {
                                        host.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    host.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task skips the redraw. onStop cancels it, so the list is not touched
            // after the activity has stopped.
            if (!isCancelled()) {
                if (changed && host.recyclerView != null) {
                    RecyclerView.Adapter a = host.recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {}

    }

}
