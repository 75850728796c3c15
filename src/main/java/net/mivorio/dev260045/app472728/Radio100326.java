/*
 * Shows a list of radio tracks and drives their playback and downloads through two bound services:
 * AudioService plays the tracks and AudioCacheService tracks cached files. The playlist is either
 * built at once from resource arrays or requested from Radio100326_PlaylistManager, whose result
 * arrives as a local broadcast that replaces the activity's playlist and hands it on to
 * AudioService. onStart binds both services and registers the receivers; onStop saves state,
 * unbinds and unregisters them, so every service call and broadcast falls between those two
 * callbacks. Buttons, list taps and context-menu choices become intents sent to the services. A
 * chain of permission prompts guards setting a track as ringtone, notification or alarm sound. A
 * track-info dialog loads its metadata in a background task and shows the result.
 */
package net.mivorio.dev260045.app472728;

import android.Manifest;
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

import java.io.File;
import java.io.IOException;

/**
 * Presents a list of audio tracks for playback
 */
public class Radio100326 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Resource id of the app's name, resolved once in onCreate; -1 means not yet resolved. The
     * share paths pass it to AppInfo.getAppName when no track text is available.
     */
    int appLabelResId = -1;

    /**
     * Context-menu group ids. Each menu entry uses the group id as its action and the track index
     * as its item id, so onContextItemSelected reads the action from getGroupId and the track from
     * getItemId. The first three also serve as pendingRingtoneType values.
     */
    private static final int CONTEXT_MENU_RINGTONE              = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND    = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND           = 3;
    private static final int CONTEXT_MENU_SHARE                 = 4;
    private static final int CONTEXT_MENU_TRACK_INFO            = 6;
    /**
     * Further actions that onContextItemSelected handles: downloading, playback control and cache
     * cleanup for a single track.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY     = 11;
    private static final int CONTEXT_MENU_DOWNLOAD              = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD       = 13;
    private static final int CONTEXT_MENU_PLAY                  = 14;
    private static final int CONTEXT_MENU_STREAM                = 15;
    private static final int CONTEXT_MENU_PAUSE                 = 16;
    private static final int CONTEXT_MENU_STOP                  = 17;
    private static final int CONTEXT_MENU_REMOVE_FROM_QUEUE     = 18;
    private static final int CONTEXT_MENU_DELETE                = 19;

    /**
     * Ids for the managed dialogs. DIALOG_GETTING_TRACK_INFO shows a spinner while onPrepareDialog
     * starts the metadata fetch, and DIALOG_SHOW_TRACK_INFO shows the result that the trackInfo
     * fields hold.
     */
    private static final int DIALOG_SHOW_TRACK_INFO    = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Keeps the ringtone request alive across the settings screen and the permission prompts; -1
     * means nothing is pending. Each path that ends the request, by grant, refusal or cancel,
     * resets both fields.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * These equal CONTEXT_MENU_RINGTONE, _NOTIFICATION_SOUND and _ALARM_SOUND (1, 2, 3) because
     * requestRingtonePermission passes the menu id as the permission request code. For example,
     * the notification entry (2) comes back to onRequestPermissionsResult as
     * NOTIFICATION_FILE_SAVE_PERMISSION.
     */
    private static final int FILE_SAVE_PERMISSION_REQUEST        = 1;
    private static final int NOTIFICATION_FILE_SAVE_PERMISSION   = 2;
    private static final int ALARM_FILE_SAVE_PERMISSION          = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It is 50, so
     * it cannot collide with the permission codes 1 to 3.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST   = 50;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the same toast.
     */
    private Toast toast = null;

    /**
     * Background of the playback controls, taken from the toolbar swatch in onToolbarSwatchReady.
     */
    private int swatchColor;
    /**
     * Recomputed by applyThemeColors; tintColor colours the control buttons, the title and the
     * time text.
     */
    private int tintColor = -536870913;
    private int darkTintColor = -536870913;

    /**
     * audioService is set when the connection reports in. bindingPending is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still on
     * its way; onStop clears both flags.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindingPending = false;

    /**
     * Cache-service counterpart of the playback binding fields. cacheBinding marks a bind in
     * progress, so onStop also unbinds a connection that has not reported in yet.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheBinding;
    private CacheSession cacheClient;

    /**
     * Gate both the entries that onCreateItemContextMenu adds and the handling in
     * onContextItemSelected. The ringtone entry also needs hasCellularPhone.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * True pins the share action to the toolbar; false removes it from the options menu.
     */
    private boolean shareInMenu = true;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist. It is replaced by the service's own instance when both describe the
     * same list (onServiceConnected), and by the manager's result on load or expand.
     */
    private Playlist playlist;

    /**
     * Views are looked up lazily and re-looked up when null. onStop nulls seekBar and
     * trackTitleView, so the next update finds them again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even if the view is missing. It is saved in instance
     * state and compared with the no_track string when playback stops.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Phase of the pause blink: true means the next tick shows the time view.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created with the activity, so work that background tasks post through it runs on the main
     * thread.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Registered in onStart and unregistered in onStop; null means not registered, which is how
     * onStart avoids registering twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Started each time the cache service connects, and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Contents of the track-info dialog. They are saved in onSaveInstanceState and restored in
     * onCreate, so the dialog can be filled again after the activity is recreated.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; non-null only while the progress dialog waits. It is
     * saved as a parcelable, so a fetch that was interrupted by recreation starts again in
     * onPrepareDialog.
     */
    AudioItem pendingTrackInfoItem;
    private View trackInfoView;
    /**
     * Scroll offset of the description in the info dialog. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it.
     */
    int trackInfoScrollY;

    /**
     * refreshItem exists only after onCreateOptionsMenu. refreshSpinnerPending records a spinner
     * request made before then, and needRefreshAction decides whether the refresh item stays in
     * the menu.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinnerPending;
    private boolean needRefreshAction;

    /**
     * True when the track resource arrays call for the playlist manager. It selects the
     * load/expand path over the built-in playlist, and also gates the save in onStop and the
     * reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Autoplay requests. autoPlayTrackIndex comes from the AutoPlayTrack extra on a fresh start,
     * and is consumed by whichever of onServiceConnected or refreshPlaylistView first has both a
     * playlist and a service; -1 means none.
     */
    private boolean pendingAutoplay;
    private int autoPlayTrackIndex = -1;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in every onPause.
     */
    private boolean retainingInstance;

    /**
     * The metadata fetch in flight. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask infoTask;
    /**
     * isNewBadHtml compares a live stream's uri with this value. A stream whose uri equals it
     * skips the fetch and shows empty info. The value is saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Static, so all instances share one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Takes the service instance from the binder's reference; the null checks below cover
            // the case where that reference yields null.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;

            // Ensure the UI is in sync with the service.
            updatePlaybackUi();
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Starts the blinker.
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles the two playlists. If the service holds a non-empty playlist that
            // isSameAs this one, the activity adopts the service's instance so that both share one
            // current index and state. If the service holds nothing, it receives this playlist. A
            // different, non-empty service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    boolean samePlaylist = playlist.isSameAs(serviceList);
                    if (samePlaylist) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track index from the launch intent wins over pendingAutoplay. The early return
                // keeps track 0 from being started as well.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoplay = false;
                    return;
                }
                if (pendingAutoplay) {
                    playTrack(0);
                    pendingAutoplay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; bindingPending stays set until onStop.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Points the service at its shared cache file, then merges this activity's own cache
            // file into it. CacheSyncTask then reconciles the playlist's entries with the files on
            // disk.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio100326_cache.dat");

            // The task reaches the activity's fields through this reference instead of through the
            // outer class.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio100326.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheClient = null;
        }
    };

    // Toggles the time display while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time view. For example, when titleBlinkVisible is false the view
            // is hidden and the flag becomes true, so the next tick shows it again.
            if (timeCurrentView != null) {
                if (titleBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the position once a second. It reposts itself only while the service reports
     * isPlaying, so the chain ends by itself once playback stops or pauses. A position of -1 shows
     * as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent activities, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The shared static checker decides reachability for the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100326_activity_title);
    }

    private static String getEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Overridden with an empty body, so the superclass method does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Maps a RingtoneManager type to the label used in error toasts. Any other value throws, so
     * callers must pass TYPE_ALARM, TYPE_NOTIFICATION or TYPE_RINGTONE.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so the result is true;
     * from M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean settingsAllowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            settingsAllowed = Settings.System.canWrite(this);
        return settingsAllowed;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument.
     * Dismissing the dialog with back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * First step of the ringtone flow on devices that lack write-settings access. OK opens the
     * system screen for this package, and the answer comes back through onActivityResult with
     * WRITE_SETTINGS_PERMISSION_REQUEST; Cancel or dismissal drops the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this app's package, so the screen opens for
                                // this app.
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app472728"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, access is checked again rather than trusting
        // resultCode. If it is now granted and a request is pending, the flow moves on to the
        // storage permission; otherwise the request is dropped. super is called for every request
        // code.
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of the ringtone flow: WRITE_EXTERNAL_STORAGE. If the permission is missing, a
     * rationale dialog or a direct prompt asks for it, using the menu id as request code, and the
     * answer arrives in onRequestPermissionsResult. If it is already granted, the menu id maps
     * straight to a RingtoneManager type.
     */
    private void requestRingtonePermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRingtoneType at click time. The request
                                        // code is therefore the menu id stored when this step
                                        // began.
                                        ActivityCompat.requestPermissions(Radio100326.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // For example, a pending value of 3 (the alarm entry) starts TYPE_ALARM. Any other
            // value sets nothing, and the pending fields are cleared in both cases.
            switch (pendingRingtoneType) {
                case CONTEXT_MENU_RINGTONE:
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_MENU_ALARM_SOUND:
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case FILE_SAVE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_FILE_SAVE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_FILE_SAVE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset pending ringtone type and track index.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks run in this order, and the first failure shows a toast and returns: storage mounted,
     * playlist present, index valid, item not a live stream, and a cellular phone for the ringtone
     * type. The item, its folder and the type then go to SetRingtoneService, whose RINGTONE_SET
     * and ERROR broadcasts SetRingtoneReceiver is registered for.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        // Sanity check for external storage.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(Radio100326.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Sanity check for playlist.
        if (playlist == null) {
            Toast.makeText(Radio100326.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An index that isValidIndex rejects yields null, which the next check reports as an
        // unselectable item.
        AudioItem audioItem;
        if (playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.getItem(trackIndex);
        } else {
            audioItem = null;
        }

        // Sanity check for selected item.
        if (audioItem == null) {
            Toast.makeText(Radio100326.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Sanity check for valid item type.
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(Radio100326.this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Disallow ringtone for Wifi only devices.
        if (!hasCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(Radio100326.this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(Radio100326.this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE returns false, and
     * that hides or refuses the ringtone option.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(CONTEXT_MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasCellularPhone()) {
                contextMenu.add(CONTEXT_MENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(CONTEXT_MENU_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(CONTEXT_MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the service and sends its current index, or 0 when there is
        // no playlist, together with the player type.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist it moves the track itself. Otherwise only
            // the local index moves and the list is redrawn, so the highlight follows.
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches back
            // to SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the mode
            // counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Track entries carry the track index as item id; -1 means the item did not come from the
        // track context menu.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Stores the item and shows the progress dialog; onPrepareDialog then picks and starts
            // the matching metadata task.
            case CONTEXT_MENU_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            // Each sound type first needs write-settings access, then storage access; the chosen
            // branch starts the first step that is still missing.
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(CONTEXT_MENU_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, trackIndex);
                    }
                }
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;

            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(CONTEXT_MENU_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, trackIndex);
                    }
                }
                break;

            // Builds the share text from the track. When that text is empty it falls back to
            // listening_to with the app name; a missing playlist or item shows a toast instead. It
            // returns true right after starting the share chooser, and otherwise falls through to
            // the final return true.
            case CONTEXT_MENU_SHARE: {
                if (shareAllowed) {
                    int toastMessage = 0;
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String msg = formatNowPlayingText(audioItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppInfo.getAppName(Radio100326.this, appLabelResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            toastMessage = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        toastMessage = R.string.error_no_playlist;
                    }
                    if (toastMessage != 0) {
                        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }

            // Builds a play intent for the track and wraps it in a PendingIntent that goes to the
            // cache service with the download. The play intent carries the track index, player
            // type, playlist id, the manager's action prefix, an optional title, and a nested
            // PendingIntent for loading the saved playlist file.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // RequestCodes.next() supplies the request codes for both PendingIntents.
                        // Android treats PendingIntents with matching intents and request codes as
                        // the same one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app472728.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio100326_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio100326_PlaylistManager.createLoadIntent(this, "Radio100326_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent means the play intent cannot be handed on, so the
                        // user is told and the download is not started.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound service is called directly. Otherwise a DOWNLOAD intent carrying
                        // the same uri, autoplay flag and PendingIntent starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", true);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }

            case CONTEXT_MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Same split as above: a direct call when the service is bound, otherwise
                        // a DOWNLOAD intent with autoplay set to false.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                // Cancelling works only through a bound cache service; there is no intent
                // fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_STREAM:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_PAUSE: {
                // Acts only when this playlist is the service's and the chosen track is its
                // current one, so pausing a track that is not playing does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent playbackIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(playbackIntent);
                }
                break;
            }

            case CONTEXT_MENU_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent playbackIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(playbackIntent);
                }
                break;
            }

            case CONTEXT_MENU_REMOVE_FROM_QUEUE: {
                // For the service's current track, playback is stopped and its cached progress is
                // reset to 0. For any other track only the progress is reset, and only when the
                // cache service is bound. The list is redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean needsRefresh = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        needsRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        needsRefresh = true;
                    }
                    if (needsRefresh) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case CONTEXT_MENU_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deletes through the bound service, or through a DELETE intent when the
                        // service is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default: return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Access the LocalBroadcastManager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100326_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub is replaced by the radio controls. NO_ID keeps the id that the inflated
            // layout declares instead of overriding it.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);

            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be set, so each is looked up only if still null; this activity
        // handles all their clicks in onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);

        // Use setHasFixedSize(True) since we know the list item height.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        if (appLabelResId == -1) {
            appLabelResId = AppInfo.getAppNameResId(this);
        }

        // True when the info dialog was showing or a fetch was under way. A true value makes the
        // playlist load below ask for a maximum age of 0.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored item counts as pending, so the fetch is restarted when the dialog is
            // prepared again.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the title line straight away, before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so recreation after rotation does not replay the autoplay.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoplay = false;

        // When the manager is idle, an expandable playlist is requested through startPlaylistLoad
        // with a maximum age of 86400000 or 0, and the result comes via PlaylistManagerReceiver.
        // Otherwise the playlist is built at once from the resource arrays. When the manager is
        // busy, only the flags and spinner are restored and its broadcast supplies the playlist
        // later.
        if (!Radio100326_PlaylistManager.isLoading(this) && !Radio100326_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100326_track_types, R.array.Radio100326_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio100326/radio_playlist_472728_260045_100326";
                Playlist.PlaylistBuilder loaded = builder.addTracks(this, R.array.Radio100326_track_files,
                        R.array.Radio100326_track_titles,
                        R.array.Radio100326_track_descriptions,
                        R.array.Radio100326_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                // At this point both playlist and audioService are still null in a new instance,
                // so getPlaylistMode resolves to SEQUENTIAL.
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100326_track_types, R.array.Radio100326_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner request is remembered if the menu does not exist yet and is replayed in
            // onCreateOptionsMenu.
            if (Radio100326_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Setup ads for Activity.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means there is no swatch colour yet, so the tint is read from the toolbar theme.
        applyThemeColors(-1);
    }

    private void refreshPlaylistView() {
        // Called before onCreate has set up the list, this returns without changes.
        if (trackList == null) {
            return;
        }

        // The first call creates the adapter, with this activity as context, click listener and
        // menu listener; later calls only swap in the new playlist.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio100326));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls back to the first item that savePlaylistState recorded, or 0 when nothing
            // was saved.
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Do this after refreshing the track list, so we navigate to selected item.
        if (playlist != null && audioService != null) {
            // Autoplay runs only if the service is stopped, or is paused on a playlist that is not
            // the same as this one. For example, a service paused on this playlist keeps its
            // paused track and the request is simply dropped.
            if (autoPlayTrackIndex >= 0) {
                boolean playlistSwitched = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistSwitched)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                pendingAutoplay = false;
            } else if (pendingAutoplay) {
                boolean playlistSwitched = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistSwitched)) {
                    playTrack(0);
                }
                pendingAutoplay = false;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // The view is kept so that onPrepareDialog can fill it each time the dialog is
                // shown.
                trackInfoView = LayoutInflater.from(Radio100326.this)
                        .inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(Radio100326.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag keeps a dismissed dialog from being restored
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(Radio100326.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog creates a fresh one. Nothing happens if no task is running.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Managed dialogs pass through here on every show, so each display of the progress dialog
        // starts a new fetch and each display of the info dialog refills its fields.
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    // Live streams fetch station info with StreamInfoTask2 unless their uri equals
                    // lastBadHtml, in which case empty info is shown at once.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;

                            StreamInfoTask2 liveTask = new StreamInfoTask2(new Radio100326StreamInfoListener(this, audioItem));
                            infoTask = liveTask;
                            liveTask.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        // Other items use one callback for both task kinds: bundled assets are
                        // read through a file descriptor, and anything else goes through
                        // StreamInfoTask with the uri.
                        pendingTrackInfoItem = audioItem;

                        Radio100326TrackInfoCallback callback = new Radio100326TrackInfoCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String resPath = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The playlist folder is prefixed when it is not empty. For
                                // example, folder "f" and uri "x.mp3" give "f/x.mp3", while an
                                // empty or null folder leaves "x.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    resPath = folder + "/" + resPath;
                                }
                                assetTask.execute(getAssets().openFd(resPath));
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                infoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio100326ShowInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            StreamInfoTask remoteTask = new StreamInfoTask(callback);
                            infoTask = remoteTask;
                            remoteTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With no item, for instance when nothing was restored, an error runnable is
                    // posted instead.
                    if (handler != null) {
                        handler.post(new Radio100326ErrorRunnable(this));
                    }
                }
                break;

            case DIALOG_SHOW_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title falls back to the track_has_no_title string.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section follows the same rule: text present shows the heading,
                    // separator line and text; an empty or null value hides all three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so that the scroll is applied after the new text has been
                                // laid out; scrolling earlier could be clamped to the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Called by the info tasks and callbacks. It clears the fetch state at once and does the
     * dialog work in a handler post, so the progress dialog is removed before the info dialog is
     * shown.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo trackInfo) {
        infoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastTrackInfo = "";
                    // ShoutcastInfo.empty() is compared by reference. Only a real result adds the
                    // song line and listener statistics. For example, title "Station" and song
                    // "Tune" give "Station", a blank line, then "Tune".
                    if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
                        String endOfLine = System.getProperty("line.separator");

                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? audioItem.title + endOfLine + endOfLine + trackInfo.getSongTitle() : audioItem.title;
                        // A status of 0 picks the offline text and any other value picks online;
                        // the listener counts and the bitrate follow on separate lines.
                        shoutcastTrackInfo = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endOfLine +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + endOfLine +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + endOfLine +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + endOfLine +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcastTrackInfo;
                    // Artist, album and year are set empty, which hides those sections in
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // A new result starts at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    // True when the address differs from the last one that returned no track info.
    private boolean isNewBadHtml(String testUrl) {
        return testUrl != null && !testUrl.equals(lastBadHtml);
    }

    /**
     * The index is set on the playlist first, and the item is looked up through the adapter; with
     * no adapter or no item it returns with only the index changed.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling the view makes updatePlaybackUi look it up and set the title, because that
            // method sets the title only while trackTitleView is null.
            trackTitleView = null;

            // If the service isn't bound yet, bind it and wait for connection.
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the toolbar with its icon, or removed when shareInMenu is false.
        if (shareInMenu) {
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

        // The refresh item exists only when needRefreshAction is set. A spinner request made
        // before the menu existed is started now that the item is available.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerPending) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the superclass's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Saves the scroll position and player state before expanding, so that
            // refreshPlaylistView can restore them when the result arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The shuffle items leave handled false, so super.onOptionsItemSelected also sees
            // them.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // The repeat items count as handled only when a playlist exists; otherwise they also
            // go to super.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The service's now-playing text is preferred unless it equals the no_track string,
            // and remote items have their uri appended. For example, text "Song" and uri "u" give
            // listening_to("Song") + " u". Without a service track, the local current item is
            // formatted; an empty result falls back to the app name.
            case R.id.share: {
                String msg = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = formatNowPlayingText(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(Radio100326.this, appLabelResId));
                }
                Intent share_intent = new Intent(Intent.ACTION_SEND);
                share_intent.setType("text/plain");
                share_intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(share_intent);

                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default: break;
        }
        // Unhandled items return whatever super.onOptionsItemSelected reports.
        if (!handled) {
            boolean superInvoked = super.onOptionsItemSelected(item);
            if (superInvoked) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Named preferences holding the shuffle and repeat modes, separate from the per-activity
        // preferences used for the list position.
        return getSharedPreferences("net.mivorio.dev260045.app472728.AudioActivity", 0);
    }

    /**
     * Sets the mode on both this playlist and the service's playlist, which may be different
     * objects. The enum name is stored under PLAYLIST_MODE, and the toast shows only for a
     * non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, this playlist through its field. The enum
     * name goes under REPEAT_MODE, which getStoredRepeatMode reads back when a playlist is loaded
     * or expanded.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Creates the toast on first use and reuses it afterwards.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Registers with the manager, through its static setter, a playlist built with this folder, id
     * and modes but no tracks. The intent then carries the resource ids of the track arrays, the
     * file name and the save-after-expanding flag. The result arrives as a PLAYLIST_EXPANDED or
     * ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio100326.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio100326_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio100326.this);
        builder.folder = "Radio100326/radio_playlist_472728_260045_100326";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio100326_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100326_track_files);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100326_track_titles);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100326_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100326_track_types);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio100326_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        // No stored value gives OFF. valueOf throws for a name that is not a RepeatMode constant.
        String name = getAudioPreferences().getString("REPEAT_MODE", null);
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * The result is always null on entry, so the chain always runs: this playlist's mode, else the
     * service's mode, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;      // resolved below

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Without a menu item the request is only remembered; onCreateOptionsMenu starts the spinner
     * once the item exists.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinnerPending = false;
        } else {
            refreshSpinnerPending = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even when no item exists, so a stale request is not replayed by the next menu
        // creation.
        refreshSpinnerPending = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Persists the scroll position and player state each time the activity leaves the
        // foreground.
        savePlaylistState();

        // Not retained unless set again on pause.
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is in progress; onCreate treats its presence as a pending
        // track-info request.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed. An EXPANDED status runs the expansion again,
        // SAVED reloads the file with a maximum age of 86400000, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio100326_PlaylistManager.readStatus(Radio100326.this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a preference changed elsewhere applies on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to Service
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent("net.mivorio.dev260045.app472728.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each new connection re-runs the cache merge and the CacheSyncTask in cacheConnection.
        if (!cacheServiceBound) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this process
        // reach them.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472728.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Covers the outcomes that SetRingtoneService reports after startSetRingtone.
        if (ringtoneReceiver == null) {
            // Create a ringtone receiver
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app472728.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Receives the manager's load, save, expand and error results that drive the playlist
        // field.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472728.Radio100326.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app472728.Radio100326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app472728.Radio100326.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app472728.Radio100326.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app472728.Radio100326.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Update the user interface.
        updatePlaybackUi();
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers have already set playlist to newPlaylist, so the equals check asks whether the
        // service already holds that playlist; if it does, the index matching is skipped. A
        // service playlist that is not isSameAs the new one is left untouched, and the method
        // returns early.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                if (!oldPlaylist.equals(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old current index is kept if its item still matches what the service
                    // plays. Otherwise the service's item is searched in the new list, first as an
                    // item and then by uri. For example, an item found at index 6 becomes the new
                    // current index; if it is not found, the index is -1 and isValidIndex decides
                    // whether it is applied.
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's player state is copied, so the new list shows the same state as
                // the one it replaces.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only with a bound cache service, a non-empty name, and a file that exists at the
        // path the service builds from that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Runs in the background to reconcile cache entries with the files on disk and with network
     * policy, and returns true if any entry changed. onPostExecute then redraws the list, unless
     * the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio100326 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Caching permission decides whether downloaded files count; download permission
                // decides whether queued items start.
                boolean saveCache = NetworkState.isCachingAllowed();
                boolean saveQueue = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playlistOnTop = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When this playlist is not the service's, an empty item is used as the
                    // current item; the current-item checks below also require playlistOnTop, so
                    // nothing matches.
                    AudioItem currentItem = playlistOnTop ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = currentPlaylist.size();
                    // Stops early once onStop cancels the task.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uriString = audioItem.uri;
                        boolean audioItemIsCurrentItem = audioItem.isSameAs(currentItem);
                        if (activity.audioCacheService.containsItem(uriString)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
                            // Entries flagged as downloaded lose the flag if the file is gone or
                            // caching is not allowed. Unflagged entries in the DOWNLOADED state
                            // gain the flag when the file exists and caching is allowed; otherwise
                            // they drop back to NONE.
                            if (cacheItem.downloaded) {
                                if (!(saveCache && activity.isCachedFileAvailable(cacheItem.path))) {
                                    activity.audioCacheService.setDownloaded(uriString, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (saveCache && activity.isCachedFileAvailable(cacheItem.path)) {
                                    activity.audioCacheService.setDownloaded(uriString, true);
                                } else {
                                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start downloading only when downloads are allowed and
                            // the item is a downloadable file, not a live stream. Entries marked
                            // as playing or streaming that are not the service's current track are
                            // reset to STOPPED.
                            if (saveQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playlistOnTop || !audioItemIsCurrentItem)) {
                                activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }

                        // The service's current track takes its state from the service: STREAMING
                        // or PLAYING while it plays, PAUSED when paused. In any other state the
                        // entry is left as it is.
                        if (playlistOnTop && audioItemIsCurrentItem) {
                            // Update current item.
                            CacheItem.CacheState cacheState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                cacheState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(uriString, cacheState);
                            result = true;
                        }
                    }
                } else {
                    // Without a playback service only the downloaded-file reconciliation runs.
                    int trackCount = currentPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uriString = audioItem.uri;
                        if (activity.audioCacheService.containsItem(uriString)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
                            if (cacheItem.downloaded) {
                                if (saveCache && activity.isCachedFileAvailable(cacheItem.path)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(uriString, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (saveCache && activity.isCachedFileAvailable(cacheItem.path)) {
                                    activity.audioCacheService.setDownloaded(uriString, true);
                                } else {
                                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a boxed Boolean, so this cast matches what that method
            // produces.
            boolean receivedListChanged = (Boolean) result;
            if (!isCancelled() && receivedListChanged) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Update the user interface to reflect changes in state.
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's playlist.
            if (!isPlaylistActive()) return;

            if ("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name and is turned back into the constant with
                // valueOf.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);

                switch (playerState) {
                    // A new track is being prepared: the title comes from the service, the pause
                    // button shows, the blink stops and the progress resets to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Reset the progress bar and time.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // updatePlaybackUi also starts the one-second progress updater.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // After a stop the title is blanked, unless it already shows the no-track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // The blink begins; onStop stops it and the next connection starts it again if
                    // the service is still paused.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // The list is redrawn so that the rows reflect the new playback state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED".equals(action)) {
                // Change the progress bar's position.
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing. Without a seek bar
                    // only the time text changes.
                    int position = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, any other text is
                // blanked unless the title already shows no_track, which matches the Stopped case
                // above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);

            } else if ("net.mivorio.dev260045.app472728.broadcast.ERROR".equals(action)) {
                // An error message replaces the title line; a missing message leaves the title as
                // it was.
                String errorText = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472728.Radio100326.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when the service has no
                // playlist or holds one that is the same as the old local one, and in that case
                // the service is switched to the new list.
                boolean switchOnLoad = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                // Read before the reassignment, so the shuffle mode carries over from the previous
                // playlist; the repeat mode comes from the stored preference.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio100326_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // A loaded playlist is also written back through the manager's SAVE action.
                    savePlaylistToFile();
                    if (switchOnLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Starts the blinker.
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app472728.Radio100326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist, either for the first time or because it was destroyed.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app472728.Radio100326.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Reconcile received playlist with the one running in service.
                boolean switchOnExpand = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Same reconciliation as for a loaded playlist, without the file save and the UI
                // refresh. The spinner stops even when the manager has no playlist.
                Playlist newPlaylist = Radio100326_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (switchOnExpand) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();

            } else if ("net.mivorio.dev260045.app472728.Radio100326.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf turns the status name back into its constant. Only ERROR_EXPANDING
                    // needs action here, because it ends a refresh that started the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app472728.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves only when the manager is not already saving, so two saves do not overlap.
        if (playlistExpandable && !Radio100326_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        // Cancelling lets the background loop end at its next isCancelled check, and onPostExecute
        // skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound || bindingPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (cacheServiceBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBinding = false;
        }

        // Unregister BroadcastReceiver
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the view references makes the next update look the views up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();

        // The blinker is started again by onServiceConnected when the service is still paused.
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // -1 means no swatch colour, so the controls keep their background while the tint is still
        // recomputed.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomLayout != null) {
                bottomLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad again into the same layout as onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancel tasks so they don't retain reference to Activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;
        // Later code that checks for a null service finds none after destruction.
        audioService = null;

        super.onDestroy();
    }

    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        // -1 means no item is fully visible, for example when the list is empty; the value is then
        // stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }

        editor.putInt("listIndex", listIndex);
        if (playlist != null) {
            // Player state and current index are stored alongside the scroll position, in this
            // activity's own preferences.
            String playerStateName = playlist.playerState.name();
            editor.putString("playerState", playerStateName);
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, then appends the
     * URI for remote items. For example, title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)". Without a title the URI alone is used. A non-empty result is wrapped in the
     * listening_to string; an empty one is returned as it is.
     */
    private String formatNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            // The title, artist, album and year follow the Javadoc's example. Without a title,
            // only the uri is used.
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    title = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                nowPlayingText = title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        // An empty result is returned as "" so that callers can apply their app-name fallback.
        if (nowPlayingText.length() == 0) {
            return "";
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    private void savePlaylistToFile() {
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio100326.PlaylistManager.action.SAVE", null,
                Radio100326.this, Radio100326_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio100326_playlist.json");
        // The playlist reaches the manager through its static setter; the intent carries only the
        // file name.
        Radio100326_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager decides from the maximum age whether to use the saved file, and reports through
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long playlistAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio100326.PlaylistManager.action.LOAD", null,
                Radio100326.this, Radio100326_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio100326_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistAgeMillis);
        startService(intent);
    }

    private boolean isPlaylistActive() {
        // True only when the service exists and its playlist isSameAs this one; most UI updates
        // and broadcasts depend on it.
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                // The title is set only when the view reference is null, which happens after
                // onStop or playTrack.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String text;
                if (position != -1) {
                    text = TimeFormatter.format(position);
                } else {
                    text = "0:00";
                }
                setCurrentTimeText(text);

                // The progress updater runs one second later and then reposts itself while
                // playback continues.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // The buttons reflect whether the service is playing.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean started) {
        // Pause shows only when playback has started on this playlist. For example, started true
        // while the service plays another playlist still shows Play.
        boolean playlistActive = started && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playlistActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void setTrackTitle(String title) {
        // The text is recorded even if the view is missing, so it can be saved and restored later.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void applyThemeColors(int swatchTextColor) {
        // -1 reads the text colour from the toolbar theme. If that theme attribute is absent, the
        // previous tintColor stays.
        if (swatchTextColor == -1) {
            // Access Tint color from theme.
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            tintColor = swatchTextColor;
        }

        // Starts as tintColor and is refined from the toolbar theme; the views below use only
        // tintColor.
        darkTintColor = tintColor;
        // Access the dark tint color from the theme.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            darkTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), tintColor);
        }

        // Play, pause and stop are tinted with SRC_IN; the title and time views take the same
        // colour as text.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(tintColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(tintColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }
}
