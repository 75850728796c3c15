/*
 * Runs a radio screen that lists a playlist in a RecyclerView and drives playback through a bound
 * AudioService, with downloads and cache state handled by a bound AudioCacheService. The playlist
 * is built straight from resource arrays, or, when it is expandable, loaded, expanded and saved by
 * Radio100318_PlaylistManager; requests go out as startService intents and results come back as
 * local broadcasts to PlaylistManagerReceiver. onStart binds both services and registers three
 * receivers, and onStop saves, unbinds and unregisters them, so the two must stay paired. The
 * shared `playlist` field is handed to the service with setPlaylist whenever it is replaced, and
 * isPlaylistPlaying gates most control updates to this playlist.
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

// Class that defines and implements the activity
public class Radio100318 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to retry a
     * ringtone request held in pendingRequestCode and pendingRingtoneType.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog id for the track info dialog; it is built in onCreateDialog, filled in
     * onPrepareDialog and shown once the progress dialog's fetch finishes.
     */
    private final static int DIALOG_TRACK_INFO_ID = 2;
    /**
     * Managed dialog id for the indeterminate progress dialog; preparing it is what starts the
     * metadata fetch for pendingItem.
     */
    private final static int DIALOG_PROGRESS_ID = 3;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable is its only
     * user here.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Obtained in onCreate; all three receivers are registered on it in onStart and unregistered
     * in onStop, so it must exist before the first onStart.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Non-null exactly while registered: onStart creates and registers it only when null, and
     * onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Follows the same null-means-unregistered rule as ringtoneReceiver, tied to the
     * onStart/onStop pair.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Follows the same null-means-unregistered rule; while registered it updates controls only for
     * broadcasts about this activity's playlist.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Track index to play once playback is possible, or -1 for none; read from the launching
     * intent only on a fresh create, and reset to -1 by whichever of onServiceConnected or
     * refreshPlaylistView consumes it first.
     */
    private int autoPlayTrack = -1;

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions sent by SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app472728.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Dispatches the five PlaylistManager broadcasts: LOADED adopts and re-saves the playlist,
     * NOT_LOADED starts an expansion, EXPANDED adopts it and stops the refresh spinner, and ERROR
     * stops the spinner only for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean playlistLoaded = "net.mivorio.dev260045.app472728.Radio100318.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean playlistExpanded = "net.mivorio.dev260045.app472728.Radio100318.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
            boolean playlistSaved = "net.mivorio.dev260045.app472728.Radio100318.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
            boolean playlistNotLoaded = "net.mivorio.dev260045.app472728.Radio100318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
            boolean error = "net.mivorio.dev260045.app472728.Radio100318.PlaylistManager.broadcast.ERROR".equals(action);

            // syncServicePlaylist is computed before `playlist` is replaced because it compares
            // the service's playlist with the old one; for example, a service holding no playlist
            // yields true, so the new list is handed over below.
            if (playlistLoaded) {
                // Check whether service is playing a saved playlist
                boolean syncServicePlaylist =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // Repeat and shuffle are read from the current playlist, or from preferences and
                // defaults, before the swap so the user's choices survive a reload.
                Playlist.RepeatMode repeat = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                // The manager passes its result through a static slot rather than the intent; null
                // leaves the screen unchanged.
                Playlist newPlaylist = Radio100318_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    // Repeat mode must be set on the new list before it reaches
                    // AudioService.setPlaylist, which happens inside mergeWithServicePlaylist and
                    // again below.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat; // This must be done before we call
                    // AudioService.setPlaylist()
                    playlist.shuffleMode = shuffle;

                    // Carries the service's current track index and player state into the new list
                    // when the service is playing the same playlist, then hands the list to the
                    // service.
                    mergeWithServicePlaylist(playlist);

                    // Swaps the adapter's data and scrolls back to the saved list position; it may
                    // also start a pending auto-play track.
                    refreshPlaylistView();

                    // A freshly loaded list is written back through the manager, so the saved file
                    // is refreshed after every load.
                    savePlaylist();

                    // Tell AudioService there's a new playlist but don't change tracks
                    if (syncServicePlaylist) {
                        // playerType is set to 3 on every hand-over, matching the PLAYER_TYPE
                        // extra this activity puts in its start and play intents.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refresh the UI with AudioService's current position, track name, etc. and set the buttons correctly
                    refreshPlaybackUi();

                    // A paused track blinks its time label
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Restarts the paused-state blink, which onStop turns off.
                        startBlinking();
                    }
                }
            } else if (playlistNotLoaded) {
                // Expand playlist
                reloadPlaylist();
            } else if (playlistExpanded) {
                // Check whether service is playing a saved playlist
                boolean syncServicePlaylist =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeat = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                // Expansion fills the skeleton that reloadPlaylist stored in the same static slot,
                // so this reads back the expanded list.
                Playlist newPlaylist = Radio100318_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat; // This must be done before we call
                    // AudioService.setPlaylist()
                    playlist.shuffleMode = shuffle;

                    // The expansion request asks the manager to save afterwards, and this branch
                    // does not call savePlaylist itself.
                    mergeWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Tell AudioService there's a new playlist but don't change tracks
                    if (syncServicePlaylist) {
                        // Hands the list over again only when the service had no playlist or was
                        // already playing this one, so another screen's playback is not displaced.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when no playlist came back, so the spinner started by reloadPlaylist
                // always stops once expansion ends.
                stopRefreshAnimation();
            } else if (playlistSaved) {

            } else if (error) {
                // The STATUS extra holds a PlaylistStatus enum name; a null extra skips handling,
                // and an unknown name makes valueOf throw IllegalArgumentException.
                String errorStatus = intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS");

                if (errorStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        // Only expansion errors stop the spinner, because only reloadPlaylist
                        // starts it.
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Class for broadcast listener that handles AudioService broadcast intents such as
    //	- STATE_CHANGED,
    //	- NOW_PLAYING_TEXT_CHANGED,
    //	- POSITION_CHANGED,
    //	- TRACK_CHANGED and
    //	- ERROR
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service is playing this activity's playlist, so
         * another screen's playback never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Make sure the intent is from the AudioService that's playing this
            // activity's playlist.
            if (! isPlaylistPlaying())
                return;

            // The STATE extra must be a PlaybackState name; a missing extra or unknown name makes
            // valueOf throw.
            if ("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 0);

                // Handle state change to Preparing, Playing, Paused and Stopped
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and zeroes the seek bar and time label
                    // before any position broadcast arrives.
                    case Preparing: {
                        // Set the track title to whatever AudioService says it is
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());

                        // Set the play/pause buttons to play state and turn off blinking
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // Set the progress and time labels to zero
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setTimeText("0:00");

                        break;
                    }
                    // Stopped clears the title only when it does not already show the no-track
                    // text, leaving that message visible.
                    case Stopped: {
                        // Reset progress and time to zero
                        resetProgress();

                        // Reset the play/pause button states and turn off blinking
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Reset the track title to empty only if it hasn't already been set to something else
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                            setTitleText("");

                        break;
                    }
                    // Playing re-reads the title and position from the service and restarts the
                    // one-second progress ticks.
                    case Playing: {
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        // Stop blinking the current time label
                        stopBlinking();

                        break;
                    }
                    // Paused keeps the play button visible and blinks the time label until
                    // playback resumes or stops.
                    case Paused: {
                        // Set the play/pause buttons to pause state and turn on blinking
                        updatePlayPauseButtons(false);

                        startBlinking();

                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Rows show per-track state, so every state change redraws the list; recyclerView
                // is dereferenced without a check and must have been found in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED".equals(action)) {
                // The same SEEK_POSITION value drives both the seek bar and the time label;
                // without a seek bar only the label is updated.
                if (progressBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes the no-track string; while the service is
                // stopped, real text is blanked unless the title already shows no-track, e.g.
                // "Song A" while stopped becomes "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }

                setTitleText(nowPlayingText);
            } else if ("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev260045.app472728.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTitleText(errorMessage);
            }
        }
    }

    /**
     * The running metadata fetch; cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when a result is shown.
     */
    MetadataTask metadataTask;
    /**
     * Item whose info is being fetched; saved under "GettingTrackInfo" so a restart restores it
     * and treats the info dialog as being restored.
     */
    AudioItem pendingItem;
    /**
     * Compared in isNewTrack and saved under "LastBad7Html"; volatile makes writes from other
     * threads visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState, restored by a posted
     * scrollTo in onPrepareDialog, and reset to 0 for each newly shown dialog.
     */
    int trackInfoScrollY;

    /**
     * True while the info dialog is open; cleared by its OK button or cancel, saved across
     * restarts, and forces a zero max age when onCreate loads the playlist.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The trackInfo strings fill the info dialog; a null or empty value hides that section with
     * its heading and divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    /**
     * Holds the multi-line stream server status built by setTrackInfo, or an empty string for
     * ordinary tracks.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoYear;

    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu replays startRefreshAnimation while it is true.
     */
    private boolean startProgressWhenReady;
    /**
     * The menu's refresh item, or null while the menu is unbuilt or the refresh entry has been
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps its refresh entry; it is set only for expandable playlists
     * and saved across restarts.
     */
    private boolean needRefreshAction;

    /**
     * Set only inside cacheConnection; while null, the context-menu download actions fall back to
     * sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * On connect, switches the cache service to its data file, merges this screen's cache file,
     * and only then starts CacheSyncTask, so the sync sees merged entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the LocalService instance from the IBinder wrapper
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // changeFile must run before loadAndMerge so the merged entries land in the file set
            // here.
            audioCacheService.changeFile("audio_cache.dat");

            String cacheDatFilename = "Radio100318_cache.dat";
            audioCacheService.loadAndMerge(cacheDatFilename);

            // The task reads this activity's fields from a background thread through the activity
            // reference; onStop cancels it.
            syncTask = new CacheSyncTask();
            syncTask.activity = Radio100318.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is reset here; audioCacheService keeps its last value.
            cacheBound = false;
            serviceLoader = null;
        }
    };

    // Class for interacting with the main interface of the service.
    private AudioService audioService;
    /**
     * Together with serviceStarting, decides binding: onStart binds only when both are false, and
     * onStop unbinds when either is true, because a requested bind must be released even before it
     * connects.
     */
    private boolean serviceBound = false;    // True if bound to service
    /**
     * Set just before bindService in onStart and playTrack, so a second bind is not requested
     * while the first is pending.
     */
    private boolean serviceStarting = false; // True while we're binding to the service

    /**
     * On connect, refreshes the controls, reconciles playlists with the service, then plays a
     * requested track if one is pending.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the LocalService instance from the IBinder wrapper
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // audioService is kept after a disconnect and cleared only in onDestroy, so callers
            // check isPlaylistPlaying or null rather than serviceBound.
            serviceBound = true;

            refreshPlaybackUi();

            // A paused track blinks its time label
            if (audioService != null && isPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist == null || audioService == null) {
                return;
            }

            // A non-empty service playlist that isSameAs ours is adopted so activity, adapter and
            // service share one object; a different one is left playing untouched, and an empty or
            // missing one is replaced with ours.
            Playlist playlist2 = audioService.getPlaylist();
            if (playlist2 != null && playlist2.size() != 0) {
                if (playlist.isSameAs(playlist2)) {
                    playlist = playlist2;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter =
                            (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playlist2);
                }
            } else {
                // The service had no usable playlist, so it receives ours with auto-play turned
                // off, which prepares it without starting a track.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            }

            // An explicit track index wins over autoPlayPending; both are cleared so the request
            // fires only once.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
                return;
            }

            // Starts from the first track when auto-play was requested without a specific index.
            if (autoPlayPending) {
                playTrack(0);
                autoPlayPending = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Request to start track 0 once possible; onCreate sets it to false and the service connection
     * or refreshPlaylistView clears it once used.
     */
    private boolean autoPlayPending;
    /**
     * True when Playlist.isExpandable accepts the resource arrays; it selects the load/expand path
     * and enables saving in onStop and reloading in onRestart, and it is saved across restarts.
     */
    private boolean playlistExpandable;

    /**
     * -1 until onCreate fills it; passed to AppInfo.getAppName when sharing text needs the app
     * name.
     */
    int accentColor = -1;

    private boolean isRetaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's playlist; null until built from resources or adopted from the manager, and
     * shared with the adapter and often with AudioService.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession serviceLoader;

    /**
     * Context-menu group (1, 2 or 3) of a ringtone request waiting on a permission step, or -1; it
     * also serves as the permission request code.
     */
    private int pendingRequestCode = -1;
    /**
     * Track position paired with pendingRequestCode, despite its name, or -1; both reset together
     * once the request finishes, is denied or is cancelled.
     */
    private int pendingRingtoneType = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These flags gate both the context-menu entries and their handlers; the three sound options
     * start off and sharing starts on.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * View references are found lazily; titleText and progressBar are set to null in onStop, and
     * titleText also in playTrack, so the next use looks them up again.
     */
    private TextView titleText;
    private ImageButton playButton, pauseButton, stopButton;
    private SeekBar progressBar;
    private TextView timeText;

    /**
     * Display rotation read in onCreate, or -1 if no display was available.
     */
    int rotation = -1;
    private int toolbarColor;

    /**
     * Play hands the playlist to the service and plays its current index; pause and stop send the
     * service's own actions; previous and next go through the service only when it plays this
     * playlist, otherwise they move the local index.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int viewId = v.getId();

        // Play always re-sends the playlist first, so it also takes the service over from another
        // screen's playlist.
        if (viewId == R.id.play) {
            // Replay current playlist
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // Action strings and class come from the service instance, so the intent always
                // matches the service implementation that is bound.
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio100318.this, audioService.getClass());
                // Falls back to track 0 when there is no playlist.
                intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            // Pause and stop are sent whenever a service is connected, even if it is playing
            // another playlist.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Radio100318.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio100318.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Radio100318.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Not playing this playlist: only the highlighted index moves, e.g. from 3 to 2,
                // and the list is redrawn; playback is not started.
                playlist.previous();
                android.support.v7.widget.RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Radio100318.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                android.support.v7.widget.RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
            // switches to SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, persisting each step and
            // showing a toast.
            Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    // Whether a track URI differs from the last one whose info page could not be read
    private boolean isNewTrack(String trackTitle) {
        // A null title is never new, and a URI equal to lastBadHtml is not new either, so
        // onPrepareDialog shows empty stream info for it instead of fetching again.
        return (trackTitle != null && ! trackTitle.equals(lastBadHtml));
    }

    /**
     * Entry point for finished stream metadata; it clears the fetch state immediately, then posts
     * the dialog work to the handler so it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingItem = null;

        // handler is final and created with the activity, so this check always passes.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed progress dialog, so the next showDialog
                    // rebuilds it through onCreateDialog.
                    removeDialog(DIALOG_PROGRESS_ID);

                    setTrackInfo(item, info);

                    // A new dialog starts scrolled to the top; only a restored dialog keeps its
                    // saved scroll.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);

                    isNewTrack(item.uri);
                }
            });
        }
    }

    // Fill the track info dialog fields from the item and its Shoutcast status, if any
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Sets every trackInfo field that onPrepareDialog reads; artist, album and year are
        // blanked because stream info carries none of them.
        String shoutcastText;

        // Compares by reference, so only the very object returned by ShoutcastInfo.empty() counts
        // as having no info.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            // A current song title goes under the item title after a blank line, e.g. "Station A",
            // blank line, "Tune B".
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title +
                        lineSeparator + lineSeparator +
                        info.getSongTitle();
            } else
                trackInfoTitle = item.title;
            // Builds five lines: online or offline from a nonzero status, current and unique
            // listeners, peak, maximum and bitrate.
            shoutcastText = getString((info.status != 0) ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                    lineSeparator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    lineSeparator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    lineSeparator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) +
                    lineSeparator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description is always the item's own, whatever the stream info says.
        trackInfoDescription = item.description;
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a fresh expansion: a skeleton playlist with folder, modes and id goes into the
     * manager's static slot, then an EXPAND intent names the resource arrays to expand into it.
     */
    private void reloadPlaylist() {
        // Uses the application context, so the request does not hold this activity.
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio100318.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio100318_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

        // Asset folder shared with the resource-built playlist in onCreate; both must stay
        // identical, and onPrepareDialog prefixes asset paths with it.
        playlistBuilder.folder =
                "Radio100318/radio_playlist_" +
                        "472728" +
                        "_" + "260045" +
                        "_" + "100318";

        // Repeat is OFF in the skeleton, but the EXPANDED handler re-applies the user's repeat
        // mode on adoption.
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;

        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;

        // Same id as the resource-built list in onCreate, so both forms identify this screen's
        // playlist.
        playlistBuilder.id = getClass().getName();

        // Must be stored before startService so the manager finds the skeleton when it handles
        // EXPAND.
        Radio100318_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());

        // The four array ids must stay in step with the arrays passed to addTracks and
        // isExpandable in onCreate.
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100318_track_files);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100318_track_titles);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100318_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100318_track_types);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio100318_playlist.json");
        // The manager saves the expanded list itself, to the file named just above.
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING broadcast.
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved JSON if it is no older than maxAge milliseconds; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio100318.PlaylistManager.action.LOAD",
                null, Radio100318.this, Radio100318_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME",
                "Radio100318_playlist.json");
        // Callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0.
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache sync, unbinds both services,
     * unregisters all three receivers and drops view references.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is still saving or expanding, so a save request does
        // not overlap its work.
        if (playlistExpandable && ! Radio100318_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync loops check isCancelled between tracks, so cancelling here stops the task
        // before it touches an unbound cache service.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // When we stop the activity, we need to unbind from the service
        if (serviceBound || serviceStarting) {
            // Unbinding also covers a bind requested in onStart or playTrack that has not
            // connected yet.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // cacheBound already holds bindService's return value, so a successful bind request is
        // released even before it connects.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // A null titleText lets refreshPlaybackUi set the title again after the next start.
        titleText = null;

        progressBar = null;

        // The spinner is restored from manager state in onCreate or onRestart, not from this flag.
        stopRefreshAnimation();

        // Blinking starts again from the service connection on the next start.
        stopBlinking();
    }

    /**
     * With the refresh item available the action view expands at once; otherwise the request is
     * remembered for onCreateOptionsMenu, e.g. while expansion is still running during onCreate.
     */
    private void startRefreshAnimation() {
        boolean waitForActionBar;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            waitForActionBar = false;
        } else {
            waitForActionBar = true;
        }

        // Start the refresh animation once the action item exists
        startProgressWhenReady = waitForActionBar;
    }

    /**
     * Also clears any pending request, so a menu built later does not start the spinner.
     */
    private void stopRefreshAnimation() {
        if(refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this playlist; then it syncs the title, time label,
     * tick loop and play/pause buttons.
     */
    private void refreshPlaybackUi() {
        if(audioService != null && isPlaylistPlaying()) {
            // Without a current track only the label is zeroed; the buttons are still updated
            // below.
            if(audioService.hasCurrentTrack()) {
                // The title is written only when the view reference was dropped, e.g. after onStop
                // or playTrack.
                if (titleText == null)
                    setTitleText(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                // -1 means no known position and shows "0:00"; e.g. 75000 is formatted by
                // TimeFormatter.
                String strPos = (position != -1) ? TimeFormatter.format(position) : "0:00";
                setTimeText(strPos);

                // progressRunnable re-posts itself every second while playing, so one post here
                // starts the loop.
                if(audioService.isPlaying()) {
                    if(timeText != null)
                        timeText.postDelayed(progressRunnable, 1000);
                }
            } else
                setTimeText("0:00");

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves by stashing the current playlist in the manager's static slot, then sending SAVE with
     * the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio100318.PlaylistManager.action.SAVE", null,
                Radio100318.this, Radio100318_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME",
                "Radio100318_playlist.json");

        // Must be stored before startService so the manager finds this list when it handles SAVE.
        Radio100318_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    private CacheSyncTask syncTask;

    /**
     * True only with a connected service whose playlist isSameAs ours; a null `playlist` or
     * service gives false.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    // Hand the new playlist to the service, keeping the service's current track and state
    private void mergeWithServicePlaylist(Playlist newPlaylist) {
        // Callers assign `playlist` before calling, so the equals check tests whether the service
        // already holds this very object; if it holds a same-identity copy, its current track is
        // located in the new list, and if it holds an unrelated playlist nothing changes.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                if (!serviceList.equals(playlist)) {
                    // An unrelated service playlist returns early, so the service is not handed
                    // this one.
                    if (!serviceList.isSameAs(newPlaylist))
                        return;

                    // Keeps the service's index when it still points at the service's current
                    // item; otherwise the item is looked up in the new list, first by item and
                    // then by URI.
                    int trackIndex = serviceList.getCurrentIndex();

                    // If service's current track is not newPlaylist's current
                    // track, find the one in newPlaylist that is the service's
                    // current track.
                    if (trackIndex == -1 || ! AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();

                        if (serviceTrack != null) {
                            // Example: the service plays item X at index 2 of its copy, and X sits
                            // at index 5 of the new list, so 5 is chosen.
                            trackIndex = newPlaylist.indexOf(serviceTrack);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(serviceTrack.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // If we have a current track index, set it in newPlaylist
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }

                // The service's playback state is copied so savePlaybackState records the real
                // state.
                newPlaylist.playerState = audioService.getState();
            }

            // Runs also when the service had no playlist, so a first list is always handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Both buttons share one listener that tells them apart by `which`; dismissing the dialog goes
     * to the cancel listener instead.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The first argument is the context-menu group (1 ringtone, 2 notification, 3 alarm) and also
     * the permission request code; the second is the track position, passed to setAudioAs as the
     * item index.
     */
    private void requestAndSetAudioAs(int selectedId, int ringtoneType) {
        // Stored first so every permission outcome can resume or reset the same request.
        pendingRequestCode = selectedId;
        pendingRingtoneType = ringtoneType;

        // Request write external storage permission?
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog requests the permission only on OK; cancel or back clears
                // the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Request the missing permission WRITE_EXTERNAL_STORAGE
                                        ActivityCompat.requestPermissions(Radio100318.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Reset pending request code
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Reset pending request code
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // Request the missing permission WRITE_EXTERNAL_STORAGE
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        selectedId);
            }

            // onRequestPermissionsResult finishes the request under the same code; the pending
            // fields stay set until then.
            return;
        }

        // Example: group 2 with track position 4 calls setAudioAs(4, TYPE_NOTIFICATION).
        switch (selectedId) {
            case 1: {
                setAudioAs(ringtoneType, RingtoneManager.TYPE_RINGTONE);

                break;
            }

            case 2: {
                setAudioAs(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);

                break;
            }

            case 3: {
                setAudioAs(ringtoneType, RingtoneManager.TYPE_ALARM);

                break;
            }

            default: {
                break;
            }
        }

        // Reset pending request code
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * `id` is the playlist index; after checks for mounted storage, a valid non-stream item and
     * telephony for ringtones, SetRingtoneService receives the item, its folder and the sound
     * type.
     */
    private void setAudioAs(int id, int ringtoneType) {
        // Check to see whether there's any external storage
        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

            return;
        }

        // An invalid index gives a null item and the could-not-get-item toast.
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(id) ?
                    playlist.getItem(id) : null;

            if (item != null) {
                // Live streams cannot become sounds, and the toast names the requested sound type.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // A ringtone can't be set on a Wi-Fi-only tablet
                if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Set ringtone in background service
                Intent intent = new Intent(this, SetRingtoneService.class);

                intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                // Results come back as RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
                startService(intent);
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts.
     */
    private String getSoundTypeName(int ringtoneType) {
        int id;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            // Any other type throws; the callers pass only the three constants above.
            default: {
                // Invalid ringtone type
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(id);
    }

    /**
     * Applies the mode to the service and to our playlist and persists it as the enum name, so
     * getCurrentRepeatMode can recover it when there is no playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String s) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if(playlist != null)
            playlist.repeatMode = mode;

        // commit writes synchronously on the UI thread.
        SharedPreferences preferences = getAppPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                // Stored as the enum name; getCurrentRepeatMode parses it back with valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * Sets the mode on our playlist and on the service's playlist, which can be a different
     * object, then persists it under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String s) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        // The service's list gets the mode even when it belongs to another playlist.
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }

        SharedPreferences preferences = getAppPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * Takes the mode from our playlist, then from the service, and otherwise defaults to
     * SEQUENTIAL; stored preferences are not consulted.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if(shuffleMode == null) {
            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Falls back from the playlist's mode to the stored "REPEAT_MODE" name and then to OFF.
     */
    private Playlist.RepeatMode getCurrentRepeatMode() {
        if (playlist != null && playlist.repeatMode != null)
            return playlist.repeatMode;

        SharedPreferences preferences = getAppPreferences();
        String name = (preferences != null) ? preferences.getString("REPEAT_MODE", null) : null;

        // An unknown stored name makes valueOf throw IllegalArgumentException.
        return (name != null) ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    private void setTitleText(String s) {
        // statusText is kept even when the view cannot be found, so onSaveInstanceState still
        // saves the title.
        statusText = s;

        if(titleText == null) {
            titleText = (TextView)findViewById(R.id.track_title);
            if(titleText == null)
                return;
        }

        titleText.setText(s);
    }

    private SharedPreferences getAppPreferences() {
        // A shared preferences file holding the repeat and shuffle modes, separate from
        // getPreferences used for the list position.
        SharedPreferences preferences = getSharedPreferences("net.mivorio.dev260045.app472728.AudioActivity", Context.MODE_PRIVATE);

        return preferences;
    }

    /**
     * Each run toggles the time label between visible and invisible; blinkVisible carries the
     * phase between runs.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(timeText != null) {
                timeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Each start call goes to the BlinkTimer, and stopBlinking halts it.
     */
    private void startBlinking() {
        if (blinkRunner != null)
            blinkRunner.start();
    }

    /**
     * Needs a found time label; the label is forced visible so a stop mid-blink never leaves it
     * hidden.
     */
    private void stopBlinking() {
        if (blinkRunner != null && timeText != null) {
            blinkRunner.stop();
            timeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar lazily, since onStop drops the reference.
     */
    private void resetProgress() {
        if (progressBar == null)
            progressBar = (SeekBar)findViewById(R.id.seekbar);

        if (progressBar != null)
            progressBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Shows pause only when playing and the service plays this playlist; e.g. the service playing
     * another screen's list leaves play visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * A missing time view makes the call do nothing.
     */
    private void setTimeText(String s) {
        if(timeText == null) {
            timeText = (TextView)findViewById(R.id.time_current);
            if(timeText == null)
                return;
        }

        timeText.setText(s);
    }

    /**
     * Updates the seek bar and time label from the service and re-posts itself after 1000 ms while
     * playing, so the loop ends once playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(progressBar != null) {
                    // -1 means no position; the label shows "0:00".
                    int position = audioService.getPosition();
                    if(position != -1) {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // The loop is posted on whichever view exists, so it stops with no seek bar
                    // and no label.
                    if(audioService.isPlaying())
                        progressBar.postDelayed(progressRunnable, 1000);
                } else {
                    int position = audioService.getPosition();
                    if(position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");

                    if(audioService.isPlaying())
                        timeText.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Last title text; compared with the no-track string and saved under "StatusText".
     */
    private String statusText;

    /**
     * A color of -1 leaves the controls background unchanged; text tinting is always reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(textColor);
    }

    /**
     * textColor -1 means use the toolbar theme's text color; the resolved color tints the play,
     * pause and stop icons and the title and time labels.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            themeColor = textColor;
        }

        // this.textColor keeps the unadjusted color unless the theme supplies a tint variant.
        this.textColor = themeColor;

        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            this.textColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), themeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null)
            textView.setTextColor(themeColor);

        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null)
            textView.setTextColor(themeColor);

        imageView = (ImageView)findViewById(R.id.stop);
        if(imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    private int themeColor = -1 ^ 0x20000000;
    private int textColor = -1 ^ 0x20000000;

    /**
     * The title used for analytics is the activity title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100318_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the write-settings screen the pending ringtone request is retried when
     * permission is now granted; it may still ask for storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // Check permission again
            if (canWriteSettings()) {
                // Got permission
                boolean rintRequestCode = pendingRequestCode != -1 &&
                        pendingRingtoneType != -1;

                // Retries only when both pending values survived, i.e. the dialog was not
                // cancelled in between.
                if (rintRequestCode)
                    requestAndSetAudioAs(pendingRequestCode, pendingRingtoneType);
            } else {
                // Did not get permission so reset pending properties used for
                // requesting WRITE_SETTINGS permission
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean blinkVisible = false;

    /**
     * Saves the list position and playback state every time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the list position and current track so we can have them
        // when we come back.
        savePlaybackState();

        isRetaining = false;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the player state name
     * and current index in activity-private preferences.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            // -1 means no row is fully visible, so 0 is stored.
            int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(trackIndex == -1)
                trackIndex = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences == null)
                return;

            SharedPreferences.Editor editor = preferences.edit();
            if(editor == null)
                return;

            editor.putInt("listIndex", trackIndex);

            if(playlist != null) {
                // refreshPlaylistView reads only "listIndex" back.
                editor.putString("playerState", playlist.playerState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }

            editor.commit();
        }
    }

    /**
     * Delegates to the shared static checker with "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Cancels any metadata fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Codes 1, 2 and 3 are the context-menu groups used as request codes; a grant finishes
     * setAudioAs with the stored track position, and a denial only clears the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Example: code 3 granted with pendingRingtoneType 7 sets track 7 as the alarm sound.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            // Any other code goes to the superclass, and the pending request is still cleared
            // below.
            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);
                break;
            }
        }

        // Reset pending request code
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * From API 23 writing system settings needs Settings.System.canWrite; older versions always
     * return true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;

        if(Build.VERSION.SDK_INT >= 23) {
            // Check to see if we can write to Settings
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    /**
     * Stores the pending request, then offers the system write-settings screen; onActivityResult
     * retries the request when the user returns.
     */
    private void requestWriteSettingsPermission(int selectedId, int ringtoneType) {
        // Save pending request code so that we can call this again if the user
        // grants us permission to write settings
        pendingRequestCode = selectedId;
        pendingRingtoneType = ringtoneType;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings page for this app's package.
                                intent.setData(Uri.parse("package:" + "net.mivorio.dev260045.app472728"));

                                // The result comes back under REQUEST_WRITE_SETTINGS.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Reset pending request code
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Reset pending request code
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Reports no telephony only when the phone type is PHONE_TYPE_NONE; a missing TelephonyManager
     * counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reuses one Toast, so rapid mode toggles replace the text instead of queueing messages.
     */
    private void showToast(CharSequence text) {
        if(text == null || text.length() == 0)
            return;

        if(toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if(toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private Toast toast = null;

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Inflates the controls, finds the views, restores saved state, then builds or requests the
     * playlist depending on expandability and on what the manager is already doing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers receivers.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100318_activity_title);

        // The ViewStub is swapped for the radio control layout; if inflation yields nothing, the
        // stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // Change the layout file before inflating it
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 equals View.NO_ID, so the inflated root keeps the id from its own layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Only play, pause and stop get this activity as click listener here.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Get a handle to the RecyclerView.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a LinearLayoutManager
        layoutManager = new LinearLayoutManager(this);
        // recyclerView, found just above, is later used without null checks, so the layout must
        // contain R.id.recycler.
        recyclerView.setLayoutManager(layoutManager);

        if(accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        // True if track info was showing or being fetched before a restart
        boolean restoringTrackInfo;

        // A restart restores dialog text, title, spinner flags and expandability saved by
        // onSaveInstanceState.
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch in progress counts as restoring track info even if the dialog itself was not
            // open.
            if (pendingItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Restores the title text after a restart.
            if(statusText != null)
                setTitleText(statusText);

            // Replayed by onCreateOptionsMenu, so a spinner running before rotation starts again.
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();

        // Read only on a fresh launch, so a rotation does not restart the requested track.
        if (intent != null && savedInstanceState == null) {
            // Index of a track to start playing as soon as we're bound to the service, or -1
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Only autoPlayTrack can request playback from the launching intent.
        autoPlayPending = false;

        // If the manager is idle, the playlist is loaded or built now; if it is busy, its result
        // will arrive by broadcast.
        if(!Radio100318_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100318_track_types, R.array.Radio100318_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;

                // Reload the saved playlist unless it's older than a day; while track info is
                // showing, always reload it.
                long maxAge = (! showingTrackInfo && ! restoringTrackInfo) ? 86400000L : 0L;

                // Example: first launch gives a 86400000 ms limit, while a restart with the info
                // dialog gives 0.
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the same folder and id as reloadPlaylist.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

                playlistBuilder.folder =
                        "Radio100318/radio_playlist_" +
                                "472728" +
                                "_" + "260045" +
                                "_" + "100318";

                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this,
                        R.array.Radio100318_track_files,
                        R.array.Radio100318_track_titles,
                        R.array.Radio100318_track_descriptions,
                        R.array.Radio100318_track_types);

                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;

                // Starts with the mode from getPlaylistMode; with no playlist yet, that comes from
                // the service or defaults to SEQUENTIAL.
                Playlist.ShuffleMode savedMode = getPlaylistMode();

                resourceBuilder.shuffleMode = savedMode;
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;

                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();

                // The adapter is created here for resource-built playlists; expandable ones get it
                // when the manager's broadcast arrives.
                refreshPlaylistView();
            }
        } else {
            // After a restart the saved flags are kept instead of being recomputed.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100318_track_types, R.array.Radio100318_track_files);

                needRefreshAction = playlistExpandable;
            }

            // A running expansion restarts the spinner; the EXPANDED broadcast stops it.
            if(Radio100318_PlaylistManager.isExpanding(this))
                startRefreshAnimation(); // Playlist is being loaded/expanded
        }

        // Set settings for audio playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad
        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);

        // getSystemService's result is cast and dereferenced without a check.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if(display != null)
            rotation = display.getRotation();

        // Applies theme colors until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds managed dialogs once per id; onPrepareDialog fills them on each showDialog.
        switch(id) {
            case DIALOG_TRACK_INFO_ID: {
                LayoutInflater inflater = LayoutInflater.from(this);

                // trackInfoView is reused by onPrepareDialog and onSaveInstanceState to reach the
                // text and scroll views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Both OK and cancel clear showingTrackInfo, so a restart does not reopen a
                // dismissed dialog.
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DIALOG_PROGRESS_ID: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                // Cancelling stops the fetch and removes the dialog; with no task running, the
                // dialog is only dismissed.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;

                            pendingItem = null;

                            removeDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                });

                return dialog;
            }
        }

        // Unknown ids go to the superclass.
        return super.onCreateDialog(id);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For the info dialog each section is shown only when its string is non-empty; for the
        // progress dialog, preparing starts the fetch for pendingItem.
        if (id == DIALOG_TRACK_INFO_ID) {
            // If the view was not built or the dialog is not flagged as showing, the old contents
            // stay.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the no-title string instead.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Artist, album, year, status and description each toggle a heading, a divider
                // line and a text view together.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                // Only the description section restores scroll, since it is the one long enough to
                // scroll.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position the dialog had before
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_PROGRESS_ID) {
            // Stream items fetch server status, assets read tags from the APK, and other items are
            // read from their URI; each path stores its task in metadataTask so it can be
            // cancelled.
            final AudioItem item = pendingItem;

            if (item != null) {
                // For a stream URI that already failed, the empty-info dialog is shown without a
                // network fetch.
                if (item.type.isLiveStream()) {
                    if (isNewTrack(item.uri)) {
                        pendingItem = item;

                        // The listener receives the activity and item and takes care of the
                        // result.
                        StreamInfoTask2 shoutcastTask = new StreamInfoTask2(new Radio100318StreamInfoListener(this, item));
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                // pendingItem stays set while fetching, so onSaveInstanceState can save it.
                pendingItem = item;

                // The callback may run off the UI thread, so it clears state and posts the dialog
                // work to the handler.
                TrackInfoCallback metadataCallback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        metadataTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS_ID);

                                    // Falls back to the item title when the tags have none, e.g.
                                    // an empty tag title keeps "Track 1".
                                    trackInfoTitle = (info != null && info.title != null && info.title.length() > 0) ? info.title : item.title;
                                    trackInfoArtist = (info != null) ? info.artist : "";
                                    trackInfoAlbum = (info != null) ? info.album : "";
                                    trackInfoYear = (info != null) ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;

                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO_ID);
                                }
                            });
                        }
                    }
                };

                // Assets are opened from the playlist folder; e.g. folder
                // "Radio100318/radio_playlist_472728_260045_100318" and uri "a.mp3" give that
                // folder plus "/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
                    metadataTask = assetTask;

                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A null or empty folder uses the uri alone as the asset path.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        // When the asset cannot be opened, the fetch state is cleared and a posted
                        // runnable takes over.
                        e.printStackTrace();

                        metadataTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Radio100318ShowInfoRunnable(this, item));
                        }
                    }
                    return;
                }

                // Non-asset, non-stream items have their metadata read from the URI.
                StreamInfoTask urlTask = new StreamInfoTask(metadataCallback);
                metadataTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }

            // With no item there is nothing to fetch. The progress dialog is removed in a posted
            // runnable rather than inside this prepare call, and the user is told.
            if (handler != null) {
                handler.post(new Radio100318ErrorRunnable(this));
            }
        }
    }

    /**
     * Share is pinned to the action bar when enabled; the refresh entry stays only for expandable
     * playlists, and a spinner requested earlier starts once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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

        // refreshItem is captured here, and startRefreshAnimation relies on it.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Calls the superclass's three-argument overload with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, linearLayout);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the adapter once, otherwise swaps its playlist, scrolls to the saved row, and starts
     * a pending auto-play when the service is idle.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            // This activity serves as the click and context-menu listener for every row.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio100318));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll back to the list position saved in onPause()
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to row 0 when nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Without a service, auto-play waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !samePlaylist); e.g. a service paused on
                // this same playlist is left paused, and the request is dropped.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // With no pending request nothing else happens.
                if (!autoPlayPending)
                    return;

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }

            // Clears the request whether or not a track started.
            autoPlayPending = false;
        }
    }

    /**
     * Sets the index, checks the row via the adapter, hands the playlist to the service and starts
     * playing; if the service is not yet bound, the UI refresh waits for onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView is used without a check; a null item from the adapter means an invalid
        // index and nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ?
                (AudioItem) adapter.getItem(trackIndex) : null;
        if (item == null || audioService == null)
            return;

        // Set service to the proper playlist and track and start playing
        audioService.setPlaylist(playlist);
        // Auto-play is disabled because the PLAY intent below starts the track explicitly.
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        // TRACK_INDEX tells the service which track of the handed-over playlist to start.
        Intent startIntent = new Intent(audioService.getPlayAction(),
                null, Radio100318.this,
                audioService.getClass());
        startIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", trackIndex);

        startService(startIntent);

        // Forces refreshPlaybackUi to write the new track's title.
        titleText = null;

        // The same start intent is used to bind, and the connection callback refreshes the UI.
        if (! serviceBound) {
            serviceStarting = true;

            bindService(startIntent,
                    playbackConnection, Context.BIND_AUTO_CREATE);
            return;
        }

        refreshPlaybackUi();
    }

    /**
     * For expandable playlists, a restart refreshes ads and picks up manager results finished
     * while stopped: EXPANDED re-expands, and SAVED reloads with a one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio100318_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
                return;
            }

            // Any other status leaves the current list in place.
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the dialog text, fetch item, scroll, spinner flags, expandability and title under the
     * keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only a fetch in progress is saved; its presence makes onCreate treat the info dialog as
        // being restored.
        if(pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read only while the dialog is showing; otherwise the previous
        // value is not written.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Both spinner flags are saved so onCreateOptionsMenu can restore the menu after
        // recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Flags the configuration change; onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        isRetaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the playback and cache services if needed, registers the three local receivers, then
     * refreshes the controls from any already connected service.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Reads the player type from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to Service if not already bound and not starting
        if (! serviceBound && ! serviceStarting) {
            // Flagged before bindService so playTrack does not bind a second time while this one
            // is pending.
            serviceStarting = true;

            // START action with player type 3, the same type this activity sets on the service
            // everywhere.
            Intent intent = new Intent(
                    "net.mivorio.dev260045.app472728.audio.action.START",
                    null, Radio100318.this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheBound) {
            // Stores bindService's return value, so a failed bind leaves cacheBound false and the
            // next start tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for the five AudioService broadcasts; AudioServiceReceiver drops them unless
        // this playlist is playing.
        if(audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472728.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if(ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app472728.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Listens for all five PlaylistManager results; PlaylistManagerReceiver does the adopting
        // and saving.
        if(playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472728.Radio100318.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app472728.Radio100318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app472728.Radio100318.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app472728.Radio100318.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app472728.Radio100318.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Covers a service still connected from before, since onServiceConnected may not fire
        // again.
        refreshPlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout; the ViewStub filled in onCreate lives inside it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Handle options menu actions
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; unhandled ones go to the superclass, and the repeat entries
        // count as handled only with a playlist.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;
            }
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
            // Only shows a no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }
            // The share text is built from the service's now-playing title plus a remote URI, else
            // from the playlist's current item, else from the app name.
            case R.id.share: {
                String shareText = "";

                // The service's title is used only when it is real text, not the no-track string.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                        // Use the title returned by AudioService
                        shareText = getString(R.string.listening_to, title);
                    }

                    // If we also have a URL, add it
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";

                        shareText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Make the title ourselves from the playlist
                    shareText = buildListeningText(playlist.getCurrentItem());
                }

                // Empty text falls back to naming the app through the listening_to string.
                if (shareText.length() == 0) {
                    // Make text that just names this app
                    String label = AppInfo.getAppName(this, accentColor);
                    shareText = getString(R.string.listening_to, label);
                }

                // An ACTION_SEND text intent without a chooser.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                handled = true;
                break;
            }
            // Stops whatever the service plays, even another screen's playlist.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio100318.this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            // Saves the scroll position first, then re-expands the playlist, which shows the
            // spinner until the manager answers.
            case R.id.refresh: {
                // Save the list position and current track so we can have them
                // when we come back.
                savePlaybackState();

                // Expand the playlist again
                reloadPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
        }

        if(handled) {
            return true;
        } else {
            if(super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return false;
    }

    // Build text message to share to other apps the user is currently listening to this track
    private String buildListeningText(AudioItem track) {
        // Builds "title (artist, album, year)" from whichever parts exist, appends a remote URI,
        // and wraps the result in the listening_to string; an empty result returns "".
        String shareText = "";

        // Make the title ourselves from the playlist
        if (track != null) {
            // A missing title falls back to the URI alone.
            String title = track.title;

            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";

                    if (haveArtist) {
                        title += artist;

                        if (haveAlbum) {
                            title += ", ";
                            title += album;
                        }

                        if (haveYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (haveAlbum) {
                        title += album;

                        if (haveYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Add URI if we have it
                if (track.isRemote()) {
                    // A remote track's URI follows the text after a space.
                    if (title.length() > 0)
                        title += " ";

                    title += track.uri;
                }

                shareText = title;
            } else if (track.uri != null && track.uri.length() > 0) {
                shareText = track.uri;
            }
        }

        // Returns "" rather than a wrapped empty string, so callers can test length and fall back.
        if (shareText.length() == 0)
            return "";

        return getString(R.string.listening_to, shareText);
    }

    /**
     * Context-menu items use the group for the action and the item id for the track position;
     * groups 1 to 3 set sounds, 4 shares, 6 shows info, and 11 to 19 handle download, playback and
     * cache actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // -1 means no position, so the superclass handles it.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        switch(groupId) {
            // Sound groups first need write-settings access; only with it does the
            // storage-permission step run.
            case 1: {
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestAndSetAudioAs(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }

                break;
            }

            case 2: {
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestAndSetAudioAs(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }

                break;
            }

            case 3: {
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestAndSetAudioAs(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }

                break;
            }

            // Shares one track; empty text falls back to naming the app.
            case 4: {
                if (canShare) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);

                        if (item2 != null) {
                            String title = buildListeningText(item2);

                            if (title.length() == 0) {
                                // Make text that just names this app
                                String label = AppInfo.getAppName(this, accentColor);
                                title = getString(R.string.listening_to, label);
                            }

                            shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }

                break;
            }

            // Storing pendingItem before showDialog makes onPrepareDialog start the fetch.
            case 6: {
                if (playlist != null) {
                    // Show track info
                    AudioItem item2 = playlist.getItem(itemId);

                    if (item2 != null) {
                        item2.type.isLiveStream();

                        pendingItem = item2;
                        showDialog(DIALOG_PROGRESS_ID);
                    }
                }

                break;
            }

            // Downloads the track, then plays it when the download finishes, through a
            // PendingIntent for a PLAY intent to AudioService.
            case 11: {
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Only downloadable, non-stream items qualify; anything else does nothing.
                    if(audioItem != null && audioItem.isDownloadable() &&
                            ! audioItem.type.isLiveStream()) {
                        // Play when downloaded
                        int requestCode = RequestCodes.next();
                        // The playlist id, manager prefix and title travel in the intent so the
                        // service can identify what to play.
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("net.mivorio.dev260045.app472728.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio100318_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TITLE", title);

                        // A second PendingIntent, with its own request code from RequestCodes.next
                        // so the two stay distinct, carries the load intent for the saved playlist
                        // file.
                        Intent loadIntent = Radio100318_PlaylistManager.buildLoadIntent(this, "Radio100318_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // With flags 0, a null result shows an error toast and stops here.
                        PendingIntent autoplay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(autoplay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // Talks to the bound cache service directly; otherwise a DOWNLOAD intent
                        // with the autoplay extras goes to AudioCacheService.
                        if(audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri,
                                    false, true, autoplay);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", true);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY_INTENT", autoplay);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                break;
            }

            // Same download paths without autoplay.
            case 12: {	// Download
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null && audioItem.isDownloadable() &&
                            ! audioItem.type.isLiveStream()) {
                        if(audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;
            }

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if(playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }

            // Both groups play the selected track.
            case 14:
            case 15: {
                // Play track
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            // Pauses only if the selected row is the current track of this playlist in the
            // service.
            case 16: {
                if(audioService != null && playlist != null &&
                        (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId))) {
                    // Pause
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent startIntent = new Intent(audioService.getPauseAction(), null, Radio100318.this, audioService.getClass());
                    startService(startIntent);
                }

                break;
            }

            // Stops only if the selected row is the current track of this playlist in the service.
            case 17: {
                if(audioService != null && playlist != null &&
                        (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId))) {
                    // Stop
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent startIntent = new Intent(audioService.getStopAction(), null, Radio100318.this, audioService.getClass());
                    startService(startIntent);
                }

                break;
            }

            // Resets a track's saved progress to 0, first stopping playback if it is the current
            // track here; the list is redrawn only when something changed.
            case 18: {
                if(audioService != null && playlist != null) {
                    boolean removed = false;

                    // Without the cache service only playback stops, yet the list is still
                    // redrawn.
                    if(playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.stopPlayback();
                        if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        removed = true;
                    } else if(audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        removed = true;
                    }

                    if(removed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;
            }

            // Deletes the cached file directly or through a DELETE intent to AudioCacheService.
            case 19: {
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        if(audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;
            }

            // Unknown groups go to the superclass; all others return true.
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    // Called when an item in a RecyclerView is selected.
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // Called when the context menu of a list item is built.
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Menu item ids are track positions, which onContextItemSelected reads back as itemId.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);

            if (track != null) {
                menu.setHeaderTitle(track.title);
                // Track info appears only for a row with a track; ringtone additionally needs
                // telephony.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canSetRingtone && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (canSetNotificationSound)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (canSetAlarmSound)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (canShare)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * True only when the cache service maps the path to a file that exists on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0 &&
                new File(audioCacheService.getPath(path)).exists();
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the task reads this activity's fields from its
         * background thread.
         */
        Radio100318 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // With the playback service available, the loop also syncs play states; without it
            // only downloaded flags are reconciled with disk.
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null) {
                // Both network flags are read once per run.
                boolean storageAvailable = NetworkState.isCachingAllowed();
                boolean canDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist, tracks are compared with AudioItem.empty() rather than
                    // the service's item.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    // The cancel check between tracks lets onStop end the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track == null)
                            continue;

                        String uri = track.uri;
                        boolean isCurrent = track.isSameAs(currentItem);

                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // A flagged download whose file is gone, or unreachable because
                            // caching is not allowed, loses its flag; a DOWNLOADED state without
                            // the flag gains the flag or drops to NONE.
                            if (cacheItem.downloaded) {
                                if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.path))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.path)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // state comes from cacheItem as it was fetched, before any setStatus
                            // above.
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads resume once downloads are allowed.
                            if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(track.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isCurrent)) {
                                // Leftover PLAYING or STREAMING states on tracks that are not
                                // current become STOPPED.
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track gets STREAMING or PLAYING while playing and PAUSED
                        // while paused; any other state leaves it unchanged.
                        if (playingThisPlaylist && isCurrent) {
                            CacheItem.CacheState newState;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused())
                                    continue;

                                newState = CacheItem.CacheState.PAUSED;
                            }

                            activity.audioCacheService.setStatus(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a playback service only downloaded flags are reconciled; tracks
                    // missing from the cache are skipped.
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track == null)
                            continue;

                        String uri = track.uri;
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            if (cacheItem.downloaded) {
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.path))
                                    continue;

                                activity.audioCacheService.setDownloaded(uri, false);
                            } else {
                                // Unflagged entries are touched only when their state is
                                // DOWNLOADED.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.path)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }

                            // Counts as a change for every cached entry reaching this point.
                            changed = true;
                        }
                    }
                }
            }

            // The boolean tells onPostExecute whether to redraw the list.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // Redraws only when not cancelled, something changed and the list view exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
