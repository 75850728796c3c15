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
import android.support.v7.app.AlertDialog;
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
 * Screen class that receives clicks for its own control buttons and the row clicks and row
 * context-menu requests that PlaylistAdapter forwards to it.
 */
public class Radio100382
    extends MivorioActivity
implements
    View.OnClickListener
    , PlaylistAdapter.ItemClickListener
    , PlaylistAdapter.ContextMenuListener
{
    /**
     * Resource id of the app name, resolved in onCreate while still -1; the share paths use it for
     * their fallback "listening to" text when no track text can be built.
     */
    int defaultTitleResId = -1;
    /**
     * Ringtone request kept alive across permission dialogs, the system settings screen and
     * permission results. The type is 1 for ringtone, 2 for notification sound and 3 for alarm,
     * and it doubles as the permission request code; -1 means nothing is pending.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist position the pending ringtone request applies to; cleared back to -1 together with
     * pendingRequestType whenever the request ends or is dropped.
     */
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast with empty text and then reused, so each message is set on the
     * same Toast object rather than on a new one.
     */
    private Toast toast = null;
    private static boolean firstLaunch = true;
    /**
     * Colour applied by applyToolbarColor to the play, pause and stop icons and to the title and
     * time text.
     */
    private int iconColor = -536870913;
    /**
     * Result of tinting iconColor against the toolbar theme; recomputed on every applyToolbarColor
     * call.
     */
    private int tintedIconColor = -536870913;
    /**
     * Last body colour from onToolbarSwatchReady, painted as the background of the music controls.
     */
    private int toolbarColor;

    /**
     * True only between onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice and onStop still unbinds a bind that has not connected yet.
     */
    private boolean serviceBindPending = false;
    /**
     * Taken from the binder's service reference; stays null until the first connection, and
     * onDestroy sets it back to null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Same pair of flags as for the audio service, but for the cache service: bound once
     * connected, binding from the moment bindService is called.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheService audioCacheService;
    /**
     * Each receiver is created and registered with the local broadcast manager in onStart and
     * unregistered and set to null in onStop; the null test in onStart is what prevents a second
     * registration.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop, so a sync does not
     * outlive the screen's visible period.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Gate the matching context-menu entries both when the menu is built and when an entry is
     * selected; ringtone, notification and alarm start disabled, share starts enabled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationSoundMenuEnabled = false;
    private boolean alarmSoundMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned as an action or removed.
     */
    private boolean shareActionEnabled = true;

    /**
     * Looked up lazily by setCurrentTimeText; the blinker and the position updater both work
     * through it.
     */
    private TextView currentTimeView;
    /**
     * Next visibility the blinker applies; flipped on every tick.
     */
    private boolean timeTextVisible = false;

    /**
     * Only filled in by the Stopped state broadcast and set to null in onStop, so the seek-bar
     * branches run only after such a broadcast.
     */
    private SeekBar seekBar;

    /**
     * Doubles as a flag: updateNowPlaying only sets the title while this is null, so playTrack and
     * onStop clear it to make the next update write the title again.
     */
    private TextView trackTitleView;
    /**
     * Last title passed to setTrackTitle, kept even when the view is missing so it can be saved
     * and restored with the instance state.
     */
    private String statusText;

    /**
     * Created with the activity, so posted runnables run on the thread that built the screen; used
     * to move dialog work out of task callbacks and out of onPrepareDialog.
     */
    private final Handler handler = new Handler();

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Filled from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1; // default to no rotation detected
    /**
     * Autoplay request without a track index; onCreate sets it to false, and the consumers clear
     * it after use.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the "AutoPlayTrack" start extra; consumed once, either by
     * onServiceConnected or by refreshPlaylistView, and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * True when the resource arrays describe a playlist the manager has to load or expand; decides
     * whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Refresh item found in onCreateOptionsMenu; null when the menu has no refresh item yet or the
     * item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that arrived before the menu existed;
     * onCreateOptionsMenu honours it once refreshMenuItem is found.
     */
    private boolean refreshProgressPending;
    /**
     * Keeps the refresh item in the options menu; saved and restored with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheSession pendingLoader;

    // Playlist stuff:
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    // Track Info stuff:
    private View trackInfoView;
    /**
     * The trackInfo fields are written by fillTrackInfo, read by onPrepareDialog for dialog 2, and
     * carried through onSaveInstanceState and onCreate so a recreated screen shows the same info.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; saved as a parcelable so the
     * fetch restarts after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared against a live stream's uri by isDifferentFromLastBad; when they match the fetch is
     * skipped and empty stream info is shown.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be visible; the OK button and cancel clear it.
     */
    boolean showingTrackInfo;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Receives the audio service when binding completes, then syncs the playlist with the service
     * and runs any autoplay request that waited for the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Both services hand back a ServiceBinder whose reference yields the service object;
            // the null checks further down cover an empty reference.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Repaint title, time and buttons first; when the service sits paused on this playlist
            // the time text starts blinking.
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist()
            && audioService.getState() == AudioService.PlaybackState.Paused) {
                blinker.start();
            }

            // Three cases: the service has no tracks, so it receives this playlist; the service
            // holds the same list, so this screen adopts the service's instance and both share one
            // current index and state; otherwise the service keeps its other playlist untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist) ) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter must be pointed at the adopted instance too, or rows would keep
                    // showing the old object's current track.
                    final PlaylistAdapter playlistAdapter
                    = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit index wins over the plain autoplay flag, which starts at track 0;
                // both are cleared so a later reconnect does not restart playback.
                if (autoPlayTrackIndex >= 0) {
                    playTrack( autoPlayTrackIndex );
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack( 0 );
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, selects its cache file, merges this screen's own cache file into
     * it and then starts a CacheSyncTask, which runs only after both calls.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio100382_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio100382.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Toggles the time text each tick; started while playback is paused and stopped on play,
     * prepare, stop and onStop, where the text is made visible again because the last tick may
     * have hidden it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                    timeTextVisible ? View.VISIBLE : View.INVISIBLE
                );
                // The visibility is applied from the old value before flipping it, so with the
                // initial false the first tick hides the text and the next shows it.
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service once per second; it reposts itself only
     * while the service reports playing, so pausing or stopping ends the cycle.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the readout then shows "0:00"
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Posting through the view runs the next update on the UI thread one second
                    // later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the repost goes through
                // currentTimeView instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(positionUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Background pass that reconciles the cache entries of every playlist track with the files on
     * storage and with the service's playback state, returning whether any entry changed so the
     * list can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio100382 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean anyChanged = false;
            // The service and playlist are read once into locals, so the loop works on the objects
            // present when the task began.
            final AudioService playerService = activity.audioService;
            final Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Network and storage permissions are sampled once per run rather than per item.
                final boolean storageAvailable = NetworkState.isCachingAllowed();
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (playerService != null) {
                    // For another playlist AudioItem.empty() stands in as current item, so no row
                    // of this list counts as the one playing.
                    final boolean isThisPlaylist = currentPlaylist.isSameAs(playerService.getPlaylist());
                    final AudioItem currentItem = isThisPlaylist ? playerService.getCurrentItem() : AudioItem.empty();
                    final int size = currentPlaylist.size();
                    // isCancelled is checked on every item, so the cancel in onStop ends the loop
                    // at the next track.
                    for (int i = 0; i < size && ! isCancelled(); ++i) {
                        final AudioItem playlistItem = currentPlaylist.getItem(i);
                        if (playlistItem != null) {
                            final String itemUri = playlistItem.uri;
                            final boolean isCurrentItem = playlistItem.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(itemUri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                CacheItem.CacheState cacheState;
                                // An entry flagged as downloaded whose file is gone, or whose
                                // storage may not be used, loses the flag.
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isFileCached(cacheItem.path)) {
                                        ; // no-op
                                    } else {
                                        activity.audioCacheService.setDownloaded(itemUri, false);
                                        anyChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isFileCached(cacheItem.path)) {
                                        activity.audioCacheService.setDownloaded(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }
                                cacheState = cacheItem.state;
                                // Queued entries begin downloading only while downloads are
                                // allowed and only for downloadable tracks that are not live
                                // streams.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && ! playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(playlistItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                && (! isThisPlaylist || ! isCurrentItem)) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    anyChanged = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; any other service state leaves its status
                            // as it is.
                            if (isThisPlaylist && isCurrentItem) {
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                            itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(
                                            itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    anyChanged = true;
                                } else if (playerService.isPaused()) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    anyChanged = true;
                                }
                            }
                        }
                    } // for-each item
                } else { // audioService == null
                    final int size = currentPlaylist.size();
                    for (int i = 0; i < size && ! isCancelled(); ++i) {
                        final AudioItem playlistItem = currentPlaylist.getItem(i);
                        if (playlistItem != null) {
                            final String itemUri = playlistItem.uri;
                            if (activity.audioCacheService.containsItem(itemUri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isFileCached(cacheItem.path)) {
                                        ; // no-op
                                    } else {
                                        activity.audioCacheService.setDownloaded(itemUri, false);
                                        anyChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isFileCached(cacheItem.path)) {
                                        activity.audioCacheService.setDownloaded(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }
                            }
                        }
                    } // for-each item
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed because the untyped AsyncTask hands the result to onPostExecute as an Object.
            return new Boolean(anyChanged);
        }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean boolResult = (Boolean) result;
            // The adapter is redrawn only when the pass changed something and the list view still
            // exists.
            if (! isCancelled() && boolResult && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text. Example: title "Song", artist "A", album "B", year "1999" gives "Song
     * (A, B, 1999)". Album and year alone give "Song (B, 1999)", and a web uri follows after a
     * space. Without a title, the uri alone is used. A null item, or one with neither title nor
     * uri, yields an empty string.
     */
    private String getListeningToText(AudioItem item) {
        String status = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                status = itemTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    status += " (";
                    if (hasArtist) {
                        status += artist;
                        if (hasAlbum) {
                            status += ", " + album;
                        }
                        if (hasYear) {
                            status += ", " + year;
                        }
                    } else if (hasAlbum) {
                        status += album;
                        if (hasYear) {
                            status += ", " + year;
                        }
                    } else if (hasYear) {
                        status += year;
                    }
                    status += ")";
                }
                if (item.isRemote()) {
                    if (status.length() > 0) {
                        status += " ";
                    }
                    status += item.uri;
                }
            } else {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    status = item.uri;
                }
            }
        }
        // The assembled text goes into the listening_to string resource; an empty result stays
        // empty so callers can fall back to the app name.
        return status.length() > 0 ? getString(R.string.listening_to, status) : "";
    }

    /**
     * Storage-permission step of the ringtone chain: records the request, asks for
     * WRITE_EXTERNAL_STORAGE when missing (with an explanation dialog when the platform says one
     * should be shown), and otherwise sets the ringtone at once.
     */
    private void requestPermissionThenSetRingtone(final int type, final int index)
    {
        pendingRequestType = type;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE
            )) {
                final String message
                = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                    message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // pendingRequestType equals type here and serves as the request
                                // code, which lets onRequestPermissionsResult map the answer back
                                // to 1, 2 or 3.
                                ActivityCompat.requestPermissions(Radio100382.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            // Cancel and any other button end the chain by clearing the pending
                            // request.
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            // Maps the request type onto a RingtoneManager type; an unknown type sets nothing, and
            // the pending request is cleared in every case.
            switch (type) {
            case 1: setRingtone(index, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setRingtone(index, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setRingtone(index, RingtoneManager.TYPE_ALARM); break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * From API 23 changing system settings needs a grant from the settings screen, checked with
     * Settings.System.canWrite; older versions have no such check, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Settings step of the ringtone chain: records the request and offers to open the system page
     * for modifying settings; onActivityResult picks the chain up again under request code 50.
     */
    private void requestWriteSettingsThenSetRingtone(
        final int type, final int index
    ){
        pendingRequestType = type;
        pendingItemIndex = index;
        final String message
        = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
            message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        final Intent intent
                        = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Targets this app's own package, so the settings page opens on its entry.
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app472728"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }

    /**
     * Both buttons share one listener that switches on the button id; the cancel listener handles
     * dismissal by back press or touch outside.
     */
    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener
    ){
        final AlertDialog dialog
        = new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create();
        dialog.show();
    }

    /**
     * Null or empty messages are ignored, so callers may pass an optional message unchecked.
     */
    private void showToast(String message)
    {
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
     * Asks the playlist manager service to load the saved playlist file; a cached copy counts only
     * within maxAgeMillis, and the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast. Example: onCreate passes 86400000, which is 24 x 60 x 60 x 1000 ms, one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent(
            "net.mivorio.dev260045.app472728.Radio100382.PlaylistManager.action.LOAD", null, this,
            Radio100382_PlaylistManager.class);
        intent.putExtra(
            "net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME",
            "Radio100382_playlist.json");
        intent.putExtra(
            "net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * Finishes a metadata fetch: clears the task and pending item, then on the handler removes the
     * progress dialog, fills the info fields, resets the scroll and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // Dialog 3 is removed rather than dismissed, so the next fetch creates a new
                    // progress dialog with fresh listeners.
                    removeDialog(3);
                    fillTrackInfo(item, shoutcastInfo);
                    // A new result starts at the top; only a restored dialog keeps its saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * ShoutcastInfo.empty() is compared by identity; for it, or for null, only the item title is
     * used. With stream info, the server title follows after a blank line, and five lines list
     * status, current and unique listeners, peak, maximum and bitrate. A nonzero status
     * counts as online. Artist, album and year are always emptied, which hides those sections in
     * the dialog.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String shoutcastLines = "";
        if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
            trackInfoTitle = item.title;
        } else {
            final String br = System.getProperty("line.separator");
            final int curListeners = shoutcastInfo.currentListeners;
            final int uniqueListeners = shoutcastInfo.uniqueListeners;
            final int peakListeners = shoutcastInfo.peakListeners;
            final int maxListeners = shoutcastInfo.maxListeners;
            final int bitrate = shoutcastInfo.bitrate;
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + br + br + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            shoutcastLines = getString( (shoutcastInfo.status != 0
                ? R.string.metadata_status_online : R.string.metadata_status_offline) )
                + br + getString(R.string.metadata_current_listeners, curListeners, uniqueListeners)
                + br + getString(R.string.metadata_peak_listeners, peakListeners)
                + br + getString(R.string.metadata_max_listeners, maxListeners)
                + br + getString(R.string.metadata_bitrate, bitrate);
        }
        trackInfoShoutcast = shoutcastLines;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Looks the view up on first use; with no time view in the layout the call changes nothing.
     */
    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when playback is running and the service
     * holds this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean showPauseButton
            = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks the index as current, resolves the row through the adapter, hands this playlist to the
     * service and sends a play intent with TRACK_INDEX. Without an adapter item or a connected
     * service only the current index changes.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;

        final PlaylistAdapter playlistAdapter
            = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(
                audioService.getPlayAction(),
                null, this, audioService.getClass()
            );
            intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next updateNowPlaying writes the new track's title.
            trackTitleView = null;
            // The play intent doubles as the bind intent when the service is not bound yet;
            // otherwise the screen is repainted right away.
            if (! serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Converts the given string into a file path through the cache service and checks that the
     * file exists; false without a cache service or for a null or empty argument.
     */
    private boolean isFileCached( String uri )
    {
        if (audioCacheService != null && uri != null && uri.length() > 0) {
            final File file = new File( audioCacheService.getPath(uri) );
            return file.exists();
        }
        return false;
    }

    /**
     * Stores the text first, so the title survives in statusText even when the view is not in the
     * layout.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView =
                (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE; the row scroll position and player state go to
     * getPreferences instead.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("net.mivorio.dev260045.app472728.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Picks the shuffle mode from this playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private static Playlist.RepeatMode getRepeatModeDefault()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Reads REPEAT_MODE and falls back to OFF when nothing is stored; a stored value must be a
     * RepeatMode constant name, since valueOf rejects any other text.
     */
    private Playlist.RepeatMode getStoredRepeatMode()
    {
        final SharedPreferences prefs = getPlayerPreferences();
        final String stored = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return stored != null ? Playlist.RepeatMode.valueOf(stored) : getRepeatModeDefault();
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, which may be the same object,
     * stores it with a synchronous commit and shows the optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(
                    "PLAYLIST_MODE", mode.name() );
                prefsEdit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the service and on this playlist, stores it under REPEAT_MODE and shows the
     * optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(
                    "REPEAT_MODE", mode.name());
                prefsEdit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Hands a freshly loaded playlist to the service unless the service is busy with an unrelated
     * list. When the service holds another object for the same list, the loaded copy takes over
     * its current track and player state. Example: service index -1, current item X at row 6 of
     * the loaded list, so row 6 becomes current.
     */
    private void applyLoadedPlaylist(Playlist loadedPlaylist)
    {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service already holds this screen's own object, the index lookup is
                // skipped and only the player state is copied.
                if (! servicePlaylist.equals(playlist)) {
                    if (! servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the loaded playlist:
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it still points at the item being
                    // played; otherwise the item is searched by equality, then by uri, and -1
                    // leaves the loaded list's index untouched.
                    if (index == -1
                    || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state, so rows show playing or paused on the correct track
                // after the swap.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Names the ringtone type for messages; only the three RingtoneManager types are accepted, any
     * other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Last step of the ringtone chain. It checks in order that external storage is mounted, a
     * playlist exists, the index resolves to an item, the item is not a live stream, and a phone
     * is present when a call ringtone is requested, then hands item, folder and type to
     * SetRingtoneService.
     */
    private void setRingtone(int index, int type) {
        final String state
            = Environment.getExternalStorageState();
        if (! Environment.MEDIA_MOUNTED.equals( state ) ) {
            final String typeName = getRingtoneTypeName(type);
            String message
                = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this,message,Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            final int resId = R.string.error_no_playlist;
            Toast.makeText(Radio100382.this, resId, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item == null) {
                final int resId = R.string.error_could_not_get_selected_item;
                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
            } else if (item.type.isLiveStream()) {
                final String typeName = getRingtoneTypeName(type);
                String message = getString(R.string.unable_to_set_live_stream, typeName);
                Toast.makeText(this,message,Toast.LENGTH_LONG).show();
            } else if (! hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE ) {
                final int msgResId = R.string.unable_to_set_ringtone_on_wifi;
                Toast.makeText(Radio100382.this, msgResId, Toast.LENGTH_LONG).show();
            } else {
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator, or, before the menu exists,
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a later menu build does not show
     * stale progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /**
     * "Radio".toLowerCase() gives "radio", so the result is "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resource arrays through the playlist manager: an empty playlist
     * with folder, mode and id is handed over, the EXPAND intent names the four resource arrays
     * and the file to save to, and refresh progress shows until the expanded or error broadcast
     * arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
            "net.mivorio.dev260045.app472728.Radio100382.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio100382_PlaylistManager.class
        );
        final Playlist.PlaylistBuilder builder
        = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio100382/radio_playlist_472728_260045_100382";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        // Repeat starts OFF here; PlaylistManagerReceiver applies the stored repeat mode when the
        // expanded list arrives.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio100382_PlaylistManager.setCurrentPlaylist( builder.build() );
        intent.putExtra(
            "net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio100382_track_files);
        intent.putExtra(
            "net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio100382_track_titles);
        intent.putExtra(
            "net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio100382_track_descriptions);
        intent.putExtra(
            "net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio100382_track_types);
        intent.putExtra(
            "net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME",
            "Radio100382_playlist.json");
        intent.putExtra(
            "net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Attaches an adapter on first use and later only swaps its playlist, restores the saved
     * scroll row, then runs a pending autoplay request when the service exists.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) {
           return;
        }
        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_radio100382
                ));
        } else {
            final PlaylistAdapter playlistAdapter
            = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // listIndex is the first fully visible row saved by savePlaybackState, 0 when nothing is
        // stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            boolean isSamePlaylist = false;
            if (autoPlayTrackIndex >= 0) {
                // An index for autoplay was provided:
                isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist; a service playing anything, or paused
                // on this list, is left alone.
                if (audioService.isStopped()
                || audioService.isPaused() && ! isSamePlaylist) {
                    playTrack( autoPlayTrackIndex );
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // No index for autoplay, but autoPlayPending TRUE:
                isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                || audioService.isPaused() && ! isSamePlaylist) {
                    playTrack( 0 );
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, and, with a playlist,
     * its player state and current track, all in one synchronous commit; nothing is saved before
     * the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            final SharedPreferences prefs
                = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor prefsEdit
                    = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", index);
                    if (playlist != null) {
                        prefsEdit.putString(
                            "playerState", playlist.playerState.name());
                        prefsEdit.putInt(
                            "currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists, a playlist is loaded and both describe the same list;
     * most UI updates from the service are gated on this.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null // service created?
            && playlist != null // playlist loaded?
            && playlist.isSameAs( audioService.getPlaylist() ) );
    }

    /**
     * A device without a TelephonyManager counts as having phone service; otherwise a phone type
     * other than NONE is required.
     */
    private boolean hasPhoneService() {
        final TelephonyManager tm
            = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
    }

    /**
     * False for null and for the same text as lastBadHtml.
     */
    private boolean isDifferentFromLastBad(String html) {
        return (html != null && ! html.equals(lastBadHtml));
    }

    /**
     * Repaints the title, time and buttons from the service, but only while it plays this
     * playlist; the title is written only when trackTitleView is null, and the position updater is
     * scheduled while playing.
     */
    private void updateNowPlaying()
    {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle( audioService.getNowPlayingText() );
                }
                int position = audioService.getPosition();
                setCurrentTimeText(
                    position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(positionUpdater, 1000L);
                }
            } else { // no track is playing
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager through its static slot before starting the SAVE
     * intent, since the intent itself carries only the file name.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent(
            "net.mivorio.dev260045.app472728.Radio100382.PlaylistManager.action.SAVE", null,
            this, Radio100382_PlaylistManager.class
        );
        intent.putExtra(
            "net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME",
            "Radio100382_playlist.json");
        Radio100382_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, which the adapter may report for rows no longer bound, are ignored.
        if (position < 0) { return; }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the row position;
     * onContextItemSelected decodes both. The track info entry appears only for a real item, and
     * the ringtone entry additionally needs phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || ! playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0,
                R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(1, position, 0,
                R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundMenuEnabled) {
            menu.add(2, position, 0,
                R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundMenuEnabled) {
            menu.add(3, position, 0,
                R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0,
                R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100382_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Classes of the parent screen, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the settings screen opened by requestWriteSettingsThenSetRingtone. If the
     * grant now holds, the chain continues at the storage-permission step; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(
        int requestCode, int resultCode, Intent data
    ){
        if (requestCode == 50) {
           if (canWriteSettings()) {
               if (pendingRequestType != -1 && pendingItemIndex != -1) {
                   requestPermissionThenSetRingtone( pendingRequestType, pendingItemIndex );
               }
           } else {
               pendingRequestType = -1;
               pendingItemIndex = -1;
           }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control clicks. Play, pause and stop go to the service as intents; previous and next
     * go to the service only while it plays this playlist, otherwise they move this playlist's
     * index and redraw the rows; shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
            case R.id.play:
                // The service is handed this playlist before playing, and play resumes at the
                // current index, or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent
                        = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0) );
                    intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass()
                    ));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass()
                    ));
                }
                break;
            // Moving the index locally keeps the highlighted row in step when another playlist is
            // playing or the service is idle.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                        audioService.getPreviousAction(),
                        null, this, audioService.getClass()
                    ));
                } else if (playlist != null) {
                   playlist.previous();
                   RecyclerView.Adapter adapter = recyclerView.getAdapter();
                   if (adapter != null) { adapter.notifyDataSetChanged(); }
                } else {
                   Toast.makeText(this,
                       R.string.error_no_playlist,
                       Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                        audioService.getNextAction(),
                        null, this, audioService.getClass()
                    ));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                } else {
                    Toast.makeText(this,
                       R.string.error_no_playlist,
                       Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Any mode other than SEQUENTIAL counts as on, so the click turns shuffle off.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
                // cycle starts from the OFF default.
                switch ( playlist != null ? playlist.repeatMode : getRepeatModeDefault() ) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                break;
            }
        }
    }

    /**
     * Dispatches context actions by group id, with the row position as item id. Groups whose
     * conditions fail break to the final return true, so the event is still consumed; only item id
     * -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
        // Only stores the item and opens progress dialog 3; onPrepareDialog then starts the fetch
        // suited to the item type.
        case 6: // track info
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    pendingTrackItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        // The ringtone chain first needs the system-settings grant, then the storage permission;
        // each step records type and index so the later steps can resume.
        case 1: // ringtone
            if (ringtoneMenuEnabled) {
                if (canWriteSettings() ) {
                    requestPermissionThenSetRingtone(
                        1, index
                    );
                } else {
                    requestWriteSettingsThenSetRingtone(
                        1, index
                    );
                }
                return true;
            }
            break;
        case 2: // notification sound
            if (notificationSoundMenuEnabled) {
                if (canWriteSettings() ) {
                    requestPermissionThenSetRingtone(
                        2, index
                    );
                } else {
                    requestWriteSettingsThenSetRingtone(
                        2, index
                    );
                }
                return true;
            }
            break;
        case 3: // alarm sound
            if (alarmSoundMenuEnabled) {
                if (canWriteSettings() ) {
                    requestPermissionThenSetRingtone(
                        3, index
                    );
                } else {
                    requestWriteSettingsThenSetRingtone(
                        3, index
                    );
                }
                return true;
            }
            break;
        // A share intent is built only for a real item; when the item gives no text, the app name
        // is used instead.
        case 4: // share
            if (shareMenuEnabled) {
                Intent intent = null;
                if (playlist != null)  {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        String listeningToText
                        = getListeningToText(selectedItem);
                        if (listeningToText.length() == 0) {
                            listeningToText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleResId));
                        }
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningToText);
                    } else {
                        final int resId = R.string.error_could_not_get_selected_item;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }
                } else {
                    final int resId = R.string.error_no_playlist;
                    Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
            }
            break;

        // Downloads a track and plays it afterwards. The play request is packed into a
        // PendingIntent for the cache service to fire, and it carries another PendingIntent that
        // reloads the playlist file. Each PendingIntent gets its own request code from
        // RequestCodes.next, since PendingIntents with equal intents and equal codes would match
        // one another.
        case 11: // download, then play
        {
            if (playlist == null) {
                break;
            }
            final AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null
            && selectedItem.isDownloadable()
            && !selectedItem.type.isLiveStream()) {
                final int requestCode = RequestCodes.next();
                final Playlist pl = playlist;
                final String selectedItemTitle = selectedItem.title;
                final Intent intent
                = new Intent(
                    "net.mivorio.dev260045.app472728.audio.action.PLAY",
                    null, this, AudioService.class
                );
                intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX",
                    index);
                intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE",
                    3);
                if (pl != null) {
                    intent.putExtra(
                        "net.mivorio.dev260045.app472728.extra.PLAYLIST_ID",
                        pl.id);
                }
                intent.putExtra(
                    "net.mivorio.dev260045.app472728.extra.PLAYLIST_MANAGER_PREFIX",
                    Radio100382_PlaylistManager.getActionPrefix());
                if (selectedItemTitle != null && ! selectedItemTitle.isEmpty() ) {
                    intent.putExtra("net.mivorio.dev260045.app472728.extra.TITLE", selectedItemTitle);
                }
                Intent loadIntent = Radio100382_PlaylistManager
                    .createLoadIntent(this, "Radio100382_playlist.json");
                intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this,
                        RequestCodes.next(), loadIntent, 0
                ));
                final PendingIntent playIntent
                = PendingIntent.getService(this, requestCode, intent, 0);
                // Without a PendingIntent the download is not started, and the user is told the
                // service could not be started.
                if (playIntent == null) {
                    Toast.makeText( this,
                        R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
                    return true;
                }
                // A bound cache service is called directly; otherwise the same request goes out as
                // a DOWNLOAD intent carrying the uri and the autoplay PendingIntent.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(
                        selectedItem.uri, false, true, playIntent);
                } else {
                    final Intent downloadIntent
                    = new Intent(
                        "net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class
                    );
                    downloadIntent.putExtra(
                        "net.mivorio.dev260045.app472728.extra.FROM_URI",
                        selectedItem.uri);
                    downloadIntent.putExtra(
                        "net.mivorio.dev260045.app472728.extra.AUTOPLAY", true);
                    downloadIntent.putExtra(
                        "net.mivorio.dev260045.app472728.extra.AUTOPLAY_INTENT", playIntent);
                    startService(downloadIntent);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
        }
        break;
        // Same as group 11 without the play request: a direct call when bound, otherwise a
        // DOWNLOAD intent with AUTOPLAY false.
        case 12: // download
        {
            if (playlist == null) {
                break;
            }
            final AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null && selectedItem.isDownloadable()
            && ! selectedItem.type.isLiveStream()) {
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(selectedItem.uri);
                    return true;
                }
                final Intent intent
                = new Intent(
                    "net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class
                );
                intent.putExtra(
                    "net.mivorio.dev260045.app472728.extra.FROM_URI", selectedItem.uri);
                intent.putExtra(
                    "net.mivorio.dev260045.app472728.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            }
        }
        break;
        // Cancelling needs the bound cache service; without one the event is consumed with no
        // effect.
        case 13:
        {
            if (playlist != null && audioCacheService != null) {
                final AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
                    audioCacheService.cancelDownload(selectedItem.uri);
                    return true;
                }
            }
        }
        break;
        case 14:
        case 15:
            playTrack( index );
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        // Pause and stop apply only when the service holds this playlist and the row is its
        // current track.
        case 16: // pause
            if (audioService != null && playlist != null) {
                final boolean isPlayingThis
                    = playlist.isSameAs(audioService.getPlaylist());
                if (isPlayingThis && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass()
                    );
                    startService(pauseIntent);
                    return true;
                }
            }
            break;
        case 17: // stop
            if (audioService != null && playlist != null) {
                final boolean isPlayingThis
                    = playlist.isSameAs(audioService.getPlaylist());
                if (isPlayingThis && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass()
                    );
                    startService(stopIntent);
                    return true;
                }
            }
            break;
        // Resets a track's stored progress to 0; for the track that is playing, playback is
        // stopped first. The rows are redrawn when something changed.
        case 18:
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(index), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        // Deletes the cached file, directly when the cache service is bound, otherwise through a
        // DELETE intent.
        case 19: // delete downloaded file
        {
            if (playlist != null) {
                final AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(selectedItem.uri);
                        return true;
                    }
                    final Intent intent
                    = new Intent(
                        "net.mivorio.dev260045.app472728.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class
                    );
                    intent.putExtra(
                        "net.mivorio.dev260045.app472728.extra.FROM_URI", selectedItem.uri);
                    startService(intent);
                    return true;
                }
            }
        }
        break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    } // onContextItemSelected

    /**
     * Sets up the controls and list, restores track-info and title state, takes the autoplay index
     * on a fresh start, and then either asks the manager for the playlist, builds a static one, or
     * waits for a manager already at work.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100382_activity_title);

        final ViewStub viewStub
            = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The controls layout is inflated into the stub; with View.NO_ID the inflated view
            // keeps the id from its own layout.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            final View layoutView = viewStub.inflate();
            if (layoutView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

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

        // The layout must contain the recycler, since the following calls use it unchecked.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleResId == -1) {
            defaultTitleResId = AppInfo.getAppNameResId(this);
        }

        // True when the restored state had the info dialog open or a fetch in progress; such a
        // restore loads the playlist with a max age of 0.
        boolean trackInfoPending;

        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title text is written back at once, before any service state arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle( statusText );
            }
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =  savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        final Intent startIntent = getIntent();
        // The autoplay index is read only on a fresh start, so recreating the screen does not
        // replay the track.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded through it and the refresh
        // action is kept; otherwise a static playlist is built from the four resource arrays and
        // shown immediately.
        if (! Radio100382_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Radio100382_track_types,
                R.array.Radio100382_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist( (! showingTrackInfo && ! trackInfoPending) ? 86400000L : 0L);
            } else { // static track list:
                Playlist.PlaylistBuilder builder
                = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio100382/radio_playlist_472728_260045_100382";
                builder = builder.addTracks(
                    this,
                    R.array.Radio100382_track_files,
                    R.array.Radio100382_track_titles,
                    R.array.Radio100382_track_descriptions,
                    R.array.Radio100382_track_types
                );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // When the manager is already loading or expanding, its broadcast will deliver the
            // playlist; here only the refresh action is set up and progress is shown for an
            // expansion.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio100382_track_types,
                    R.array.Radio100382_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio100382_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout
            = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor read the icon colour from the toolbar theme.
        applyToolbarColor( -1 );
    } // onCreate

    /**
     * Managed dialogs: each id is created once here and prepared in onPrepareDialog every time it
     * is shown. Id 2 is the info result, id 3 the progress dialog that starts a fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
        case 2: // track info
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            trackInfoView = LayoutInflater.from(this)
                .inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
        case 3: // getting track info
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running fetch and removes the dialog, so
            // a later request starts with a fresh one.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Pins share as an action when enabled, keeps refresh only when the playlist needs it, and
     * shows progress on refresh when a request was deferred before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        final LinearLayout contentAdLayout
             = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * The fetch is cancelled so its callback does not reach a destroyed screen; the service
     * reference is released as well.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options that set handled return true; the shuffle items and unknown ids leave it false and
     * return the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            handled = true;
            Toast.makeText(this,
                R.string.no_current_track,
                Toast.LENGTH_LONG).show();
            break;
        // The scroll position is saved first, so the list can return to it once the expanded
        // playlist is shown.
        case R.id.refresh:
            handled = true;
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        // Prefers the service's now-playing text, ignoring the no_track placeholder, and adds the
        // uri of a remote item; without a current service track the playlist's current item is
        // used; empty text falls back to the app name.
        case R.id.share:
        {
            handled = true;
            String text = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null
                 && title.length() > 0
                 && ! title.equals(getString(R.string.no_track)) ) {
                    text = getString( R.string.listening_to, title );
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                text = getListeningToText(currentItem);
            }
            if (text.length() == 0) {
                text = getString( R.string.listening_to,
                    AppInfo.getAppName(this, defaultTitleResId) );
            }
            final Intent intent
                = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra( android.content.Intent.EXTRA_TEXT, text);
            startActivity(intent);
            break;
        }
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            handled = true;
            if (audioService != null) {
                startService(new Intent(
                    audioService.getStopAction(),
                    null, this, audioService.getClass()
                ));
            }
            break;
        default:
            break;
        }
        if (! handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves scroll and player state on each pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or, for dialog 3, starts the metadata fetch for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled when the dialog is not meant to be shown or its view has not been
            // inflated yet.
            if (! showingTrackInfo || trackInfoView == null) { return; }

            TextView textView;
            View label;
            View divider;

            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(R.string.track_has_no_title);
                }
            }

            // Each section's heading, divider and text are shown only when its text is non-empty,
            // otherwise all three are hidden.
            label = (View) trackInfoView.findViewById(R.id.artist_heading);
            divider = (View) trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (label != null) { label.setVisibility(View.VISIBLE); }
                if (divider != null) { divider.setVisibility(View.VISIBLE); }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (label != null) { label.setVisibility(View.GONE); }
                if (divider != null) { divider.setVisibility(View.GONE); }
                if (textView != null) { textView.setVisibility(View.GONE); }
            }

            label = (View) trackInfoView.findViewById(R.id.album_heading);
            divider = (View) trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (label != null) { label.setVisibility(View.VISIBLE); }
                if (divider != null) { divider.setVisibility(View.VISIBLE); }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (label != null) { label.setVisibility(View.GONE); }
                if (divider != null) { divider.setVisibility(View.GONE); }
                if (textView != null) { textView.setVisibility(View.GONE); }
            }

            label = (View) trackInfoView.findViewById(R.id.year_heading);
            divider = (View) trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (label != null) { label.setVisibility(View.VISIBLE); }
                if (divider != null) { divider.setVisibility(View.VISIBLE); }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (label != null) { label.setVisibility(View.GONE); }
                if (divider != null) { divider.setVisibility(View.GONE); }
                if (textView != null) { textView.setVisibility(View.GONE); }
            }

            label = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
            divider = (View) trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (label != null) { label.setVisibility(View.VISIBLE); }
                if (divider != null) { divider.setVisibility(View.VISIBLE); }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (label != null) { label.setVisibility(View.GONE); }
                if (divider != null) { divider.setVisibility(View.GONE); }
                if (textView != null) { textView.setVisibility(View.GONE); }
            }

            label = (View) trackInfoView.findViewById(R.id.description_heading);
            divider = (View) trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (label != null) { label.setVisibility(View.VISIBLE); }
                if (divider != null) { divider.setVisibility(View.VISIBLE); }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scroll =
                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // scrolling earlier would find nothing to scroll.
                        scroll.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (label != null) { label.setVisibility(View.GONE); }
                if (divider != null) { divider.setVisibility(View.GONE); }
                if (textView != null) { textView.setVisibility(View.GONE); }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            // With no pending item, the progress dialog removes itself and the user is told. The
            // removal is posted so it happens after this prepare call returns.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Radio100382ErrorRunnable(this));
                }
                return;
            }
            // Live streams are fetched with StreamInfoTask2, unless the uri equals lastBadHtml, in
            // which case missing info is shown at once. Asset paths get the playlist folder as a
            // prefix, and an IOException while opening one also shows missing info.
            if (item.type.isLiveStream()) {
                if (isDifferentFromLastBad(item.uri)) {
                    pendingTrackItem = item;
                    // The listener receives the item so the result can be shown for it when the
                    // task finishes.
                    StreamInfoTask2 infoTask = new StreamInfoTask2(new Radio100382StreamInfoListener(this, item));
                    trackInfoTask = infoTask;
                    infoTask.execute(new String[]{item.uri});
                } else { // show dialog with MISSING_INFO:
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
            } else { // audio_file:
                pendingTrackItem = item;
                // One callback serves both the asset task and the stream task below.
                final Radio100382TrackInfoCallback listener = new Radio100382TrackInfoCallback(this, item);
                if (item.isAsset()) { // asset file:
                    AssetInfoTask infoTask = new AssetInfoTask(listener);
                    trackInfoTask = infoTask;
                    try {
                        String assetFileName = item.uri;
                        if (playlist != null && playlist.folder != null && ! "".equals(playlist.folder)) {
                            assetFileName = playlist.folder + "/" + assetFileName;
                        }
                        AssetFileDescriptor fileDescriptor
                            = getAssets().openFd(assetFileName);
                        infoTask.execute( new AssetFileDescriptor[]{fileDescriptor} );
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Radio100382ShowInfoRunnable(this, item));
                        }
                    }
                } else { // other file:
                    // Files that are neither assets nor live streams are read from their uri with
                    // StreamInfoTask.
                    StreamInfoTask infoTask = new StreamInfoTask(listener);
                    trackInfoTask = infoTask;
                    infoTask.execute(new String[]{item.uri});
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are ringtone types from requestPermissionThenSetRingtone; a grant sets
     * the recorded item, and any answer, granted or not, ends the pending request.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults
    ) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return to the screen an expandable playlist is refreshed: an EXPANDED status triggers a
     * new expansion, SAVED a load accepting a file up to one day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus
                = Radio100382_PlaylistManager.loadStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Saves the info dialog's state and scroll offset, taken only while the dialog is showing,
     * along with refresh flags and the title text, for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        View scrollView = null;
        if (showingTrackInfo && trackInfoView != null) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent and the cache service, registers the three local
     * receivers, and repaints from the service; the flags keep repeated onStart calls from binding
     * or registering twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! serviceBindPending) {
            serviceBindPending = true;
            final Intent intent = new Intent(
                "net.mivorio.dev260045.app472728.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheServiceBound) {
            cacheServiceBinding = true;
            bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The filter covers state, now-playing text, position, track change and error broadcasts
        // from the audio service.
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app472728.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.Radio100382.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio100382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio100382.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio100382.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio100382.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Repaints right away; with the service not yet connected this changes nothing, and
        // onServiceConnected repaints again.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved when the screen stops, unless the manager is already
        // saving or expanding.
        if (playlistExpandable && ! Radio100382_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task is cancelled before the cache service is unbound, so its loop stops
        // reading cache entries.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still pending, and the flags are reset so the next onStart
        // binds again.
        if (serviceBound || serviceBindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(audioCacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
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
        // Cleared so views are looked up again, and updateNowPlaying writes the title anew after a
        // restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
        // The blinker is started again by onServiceConnected when the service is still paused.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * -1 means take the icon colour from the toolbar theme's text colour, leaving it unchanged
     * when no theme is set; any other value is used as given. The colour is then tinted against
     * the theme and applied to the control icons and texts.
     */
    private void applyToolbarColor(int defaultIconColor)
    {
        if (defaultIconColor == -1) {
            final int toolbarTheme
                = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                defaultIconColor = ThemeUtils.getTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme)
                );
                iconColor = defaultIconColor;
            }
        } else {
            iconColor = defaultIconColor;
        }
        tintedIconColor = iconColor;
        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintedIconColor = ThemeUtils.getTintColor(
                ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    } // applyToolbarColor

    /**
     * A body colour of -1 leaves the controls' background as it is; the header text colour always
     * goes on to applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int bodyColor, int headerTextColor)
    {
        if (bodyColor != -1) {
            toolbarColor = bodyColor;
            final LinearLayout musicControls
                = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor( headerTextColor );
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the ringtone service's broadcasts and tests which of its two actions arrived.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (! "net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET"
            .equals(action)) {
                "net.mivorio.dev260045.app472728.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: adopts a loaded or expanded playlist, starts an
     * expansion when nothing could be loaded, and ends refresh progress on expansion results.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app472728.Radio100382.PlaylistManager.broadcast.PLAYLIST_LOADED"
            .equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds the one this screen showed until now.
                boolean isSamePlaylist = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));
                // The stored repeat mode and the current shuffle mode are read before the swap and
                // applied to the new list, so they carry over.
                final Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                final Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Radio100382_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded list is written back at once through the manager.
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinker.start();
                    }
                }
            } else if ("net.mivorio.dev260045.app472728.Radio100382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            .equals(action)) {
                // No saved file to load, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app472728.Radio100382.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            .equals(action)) {
                // Same steps as for a loaded playlist, except saving, which the expand request
                // itself asked the manager to do.
                boolean isSamePlaylist = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                final Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Radio100382_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("net.mivorio.dev260045.app472728.Radio100382.PlaylistManager.broadcast.PLAYLIST_SAVED"
            .equals(action)) {
                ;
            } else if ("net.mivorio.dev260045.app472728.Radio100382.PlaylistManager.broadcast.ERROR"
            .equals(action)) {
                final String statusName = intent.getStringExtra(
                    "net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status
                    = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    // ERROR_EXPANDING hides the refresh progress and then falls through to the
                    // break; loading and saving errors change nothing here.
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the audio service's broadcasts to title, time, seek bar, buttons and blinker;
     * broadcasts arriving while the service plays another playlist are ignored.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (! isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED"
            .equals(action)) {
                final String stateName
                    = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.STATE");
                intent.getIntExtra(
                    "net.mivorio.dev260045.app472728.extra.PLAYER_TYPE",
                    0
                );
                // The state name must match an AudioService.PlaybackState constant, since valueOf
                // rejects other text.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                // Preparing shows the pause button, stops the blinker and resets position and time
                // to zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // Stopped resets position and buttons and blanks the title, unless it already
                // shows the no_track text.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null
                         && ! statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updateNowPlaying();
                    updatePlayPauseButtons(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Paused restores the play button and starts the blinking time text.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                default:
                    break;
                }
                // Rows are redrawn after any state change so the playing row's marking follows the
                // service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED"
            .equals(action)) {
                if (seekBar != null) {
                    final int seekPos = intent.getIntExtra(
                        "net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos) );
                } else {
                    final int seekPos = intent.getIntExtra(
                        "net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPos) );
                }
            } else if ("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED"
            .equals(action)) {
                String message = intent.getStringExtra(
                    "net.mivorio.dev260045.app472728.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string; a text arriving while the service is
                // stopped blanks the title instead, unless the title already shows no_track.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null
                    && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null
                    && ! statusText.equals(getString(R.string.no_track))) {
                    message = "";
                }
                setTrackTitle(message);
            } else if ("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED"
            .equals(action)) {
                ;
            } else if ("net.mivorio.dev260045.app472728.broadcast.ERROR"
            .equals(action)) {
                // Error messages replace the title text; an error without a message leaves the
                // title as it is.
                String message = intent.getStringExtra(
                    "net.mivorio.dev260045.app472728.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle( message );
                }
            }
        }
    }
}
