/*
 * Shows one radio playlist, plays it through a bound AudioService, and keeps the controls, time
 * text and list rows in step with that service's local broadcasts. onCreate either builds the
 * playlist at once from resource arrays or asks Radio100290_PlaylistManager to load or expand it;
 * the reply reaches PlaylistManagerReceiver, which adopts the manager's playlist and hands it to
 * the service. onStart binds the audio and cache services and registers three local receivers, and
 * onStop undoes each of those steps. When the cache service connects, CacheSyncTask compares every
 * track's cache record with the files on disk and with the service's playback on a worker thread.
 * A context menu offers track info through a progress dialog and a MetadataTask, sharing, and
 * setting a track as a sound once the needed permissions are granted.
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

import net.mivorio.dev260045.app472728.AudioService.PlaybackState;
import net.mivorio.dev260045.app472728.CacheItem.CacheState;
import net.mivorio.dev260045.app472728.Playlist.AdvanceReason;
import net.mivorio.dev260045.app472728.Playlist.PlaylistBuilder;
import net.mivorio.dev260045.app472728.Playlist.PlaylistSource;
import net.mivorio.dev260045.app472728.Playlist.RepeatMode;
import net.mivorio.dev260045.app472728.Playlist.ShuffleMode;

/**
 * Besides its own button clicks, the screen receives the playlist adapter's row clicks and
 * context-menu requests; refreshList passes this activity three times to the PlaylistAdapter
 * constructor to wire those callbacks.
 */
public class Radio100290 extends MivorioActivity
                                 implements View.OnClickListener,
                                            PlaylistAdapter.ItemClickListener,
                                            PlaylistAdapter.ContextMenuListener {
    private LocalBroadcastManager broadcastManager;
    /**
     * The item whose track info is being fetched. The Track info context entry sets it before
     * showDialog(3), onPrepareDialog reads it to choose a metadata task, and showTrackInfo, the
     * progress dialog's cancel and onDestroy clear it. It is saved as a parcelable, and a restored
     * value forces a fresh playlist load in onCreate.
     */
    AudioItem pendingItem;
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy. The service connects
     * asynchronously some time after onStart, so almost every playback path checks this for null
     * before using it.
     */
    private AudioService audioService = null;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Raw MetadataTask, as the base class's own doc describes, holding whichever of
     * StreamInfoTask2, AssetInfoTask or StreamInfoTask is running, so the progress dialog's cancel
     * listener and onDestroy can cancel it through one field.
     */
    MetadataTask infoTask;
    /**
     * These strings are the content of the track info dialog. onPrepareDialog shows a section,
     * with its heading and divider, only when its string is non-empty, and all of them are saved
     * and restored with the instance state so the dialog can be filled again after recreation.
     */
    String trackInfoTitle;
    /**
     * The last text passed to setTrackTitle, saved as StatusText. The Stopped case and the
     * now-playing handler compare it with the no_track string to decide whether a stopped player
     * should blank the title.
     */
    private String statusText;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Compared by differsFromLastBad with a live stream's uri; when they match, onPrepareDialog
     * skips the network fetch and shows the item with an empty ShoutcastInfo. It is saved and
     * restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to show; set by showTrackInfo before showDialog(2)
     * and cleared by the dialog's OK and cancel listeners. A restored true value also makes
     * onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info view. onSaveInstanceState captures it from the live scroll
     * view while the dialog shows, and onPrepareDialog reapplies it with a posted scrollTo;
     * showTrackInfo resets it to 0 for a new item.
     */
    int     trackInfoScrollY;
    /**
     * Starts at -1 and is filled in onCreate from AppInfo.getAppNameResId(this). It is then passed
     * to AppInfo.getAppName whenever share text falls back to the app name.
     */
    int     accentColor = -1;
    private int     toolbarColor;

    protected RecyclerView recyclerView;
    /**
     * The refresh menu item, kept only when needRefresh is true and null otherwise. The refresh
     * animation helpers check it and, while it is null, record the request in
     * startProgressWhenReady instead.
     */
    private MenuItem refreshItem;
    protected LinearLayoutManager layoutManager;

    /**
     * A new task is made on each cache-service connection; onStop cancels it and drops the
     * reference so a stale scan does not keep running after the screen stops.
     */
    private CacheSyncTask cacheTask;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver    ringtoneReceiver;
    /**
     * Records that a refresh animation was requested before the menu item existed;
     * onCreateOptionsMenu starts the animation once it finds the item, and the flag is saved with
     * the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It follows playlistExpandable, because only
     * a playlist rebuilt through the manager can be refreshed.
     */
    private boolean needRefresh;
    private boolean retaining;

    private SeekBar seekBar;

    /**
     * Shared by every instance. Its isReachable ignores the flavour argument and looks for the
     * first class name from activity_000_classes that the package manager knows as an activity of
     * this app.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * A pending sound request. permissionRequestCode holds 1, 2 or 3 for ringtone, notification or
     * alarm and pendingTrackIndex the playlist row; both are -1 when nothing waits. Together they
     * carry the request through the rationale dialog, the system permission prompt and the
     * write-settings screen.
     */
    private int     permissionRequestCode = -1;
    private int     pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so repeated mode changes replace the text of one toast
     * instead of creating a new toast each time.
     */
    private Toast toast = null;
    
    /**
     * Starting values for the icon and tint colours; applyColorTheme replaces both in onCreate and
     * whenever a swatch colour arrives.
     */
    private int iconColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    
    /**
     * serviceBinding is set when bindService is issued and serviceBound when the connection
     * arrives. onStart binds only when both are false and onStop unbinds when either is true, so
     * each bind is matched by one unbind even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    
    /**
     * Which context-menu entries are offered and acted on. As initialised only sharing is enabled,
     * so the ringtone, notification and alarm entries are not added and their handlers do nothing
     * while these stay false.
     */
    private boolean ringtoneAllowed  = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    private CacheSession bindTask;
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;

    /**
     * Flipped on every blinker tick, so the time text alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkOn       = false;
    /**
     * Made by the no-argument constructor on the thread that creates the activity, the main
     * thread, so runnables posted from metadata callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Set from Playlist.isExpandable over the track type and file arrays. It chooses between
     * loading or expanding through the playlist manager and building the playlist directly, and it
     * decides whether onStop saves the playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayTrack comes from the AutoPlayTrack extra on a fresh start, and playFirstTrack asks
     * for row 0. Whichever is set plays once both the service and the playlist are present, from
     * onServiceConnected or refreshList, and is then reset so it plays only once.
     */
    private boolean playFirstTrack;
    private int autoPlayTrack = -1;
    /**
     * The playlist shown in the list. The manager's instance replaces it after a load or expand,
     * and the service's own instance replaces it when onServiceConnected finds the two to be the
     * same.
     */
    private Playlist playlist;

    /**
     * Each tick flips the current time view. It is started when the service reports Paused and
     * stopped on Preparing, Playing, Stopped and in onStop, where the view is made visible again
     * so it is not left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /** The receiver for messages from the SetRingtone service. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app472728.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /** The receiver for messages from the PlaylistManager service. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String     action    = intent.getAction();

            // A load finished. forcePlay is worked out before playlist is replaced: it is true
            // when the service has no playlist or holds one the same as the old local playlist,
            // meaning the new instance should be handed to the service.
            if ("net.mivorio.dev260045.app472728.Radio100290.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean        forcePlay = (audioService != null &&
                                            (audioService.getPlaylist() == null ||
                                             audioService.getPlaylist().isSameAs(playlist)));
                RepeatMode     repeatMode       = getStoredRepeatMode();
                ShuffleMode    shuffleMode      = getShuffleMode();
                // The manager publishes its result through a static getter rather than in the
                // intent; a null result leaves the screen, the service and the list unchanged.
                Playlist       int_playlist = Radio100290_PlaylistManager.getCurrentPlaylist();

                if (int_playlist != null) {
                    playlist = int_playlist;
                    // Repeat is taken from the stored REPEAT_MODE and shuffle from getShuffleMode
                    // on every load, so modes stored in the file are not used.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // setNowPlayingPlaylist moves the service's current position into the new
                    // instance, refreshList shows it, and savePlaylist writes it back to the file
                    // with the repeat and shuffle modes just applied.
                    setNowPlayingPlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    // audioService is non-null here because forcePlay requires it. Every path in
                    // this screen that hands a playlist to the service also sets playerType to 3.
                    if (forcePlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    // After the UI sync, a service that is paused on this screen's playlist
                    // restarts the blinking time text, as onServiceConnected does.
                    if (audioService != null &&
                        isPlayingPlaylist() &&
                        audioService.getState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app472728.Radio100290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist was fresh enough, so the playlist is rebuilt from the
                // resource arrays; that reply arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app472728.Radio100290.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that nothing is saved here, because the expand
                // request itself asked the manager to save, and the refresh animation ends even
                // when no playlist came back.
                boolean        forcePlay = (audioService != null &&
                                            (audioService.getPlaylist() == null ||
                                             audioService.getPlaylist().isSameAs(playlist)));
                RepeatMode     repeatMode       = getStoredRepeatMode();
                ShuffleMode    shuffleMode      = getShuffleMode();
                Playlist       int_playlist = Radio100290_PlaylistManager.getCurrentPlaylist();

                if (int_playlist != null) {
                    playlist = int_playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setNowPlayingPlaylist(playlist);
                    refreshList();
                    if (forcePlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                endRefreshAnimation();
            } else if ("net.mivorio.dev260045.app472728.Radio100290.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app472728.Radio100290.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is turned back into a PlaylistStatus with valueOf, which throws
                // IllegalArgumentException for a name that is not one of its constants. Only an
                // expand failure has an effect here: it ends the refresh animation.
                String statusStr = intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        endRefreshAnimation();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /** The receiver for messages from the AudioCacheService service. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** The receiver for messages from the AudioService service. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every playback broadcast is ignored unless the service is playing a playlist the
            // same as this screen's, so playback started elsewhere does not move these controls.
            if (false == isPlayingPlaylist()) {
                return;
            }
            
            if ("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 0);
                PlaybackState state     = PlaybackState.valueOf(stateName);

                switch (state) {
                // A new track is loading: the title comes from the service, the pause button is
                // shown, the blinking stops with the time visible, and the seek bar and time text
                // go back to 0:00.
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

                // syncPlaybackUi sets the time and schedules progressUpdater one second later
                // because the service is playing, which keeps the time text moving.
                case Playing:
                    syncPlaybackUi();
                    updatePlayPauseButtons(true);

                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                // The play button returns and the time text starts blinking until the next
                // Preparing, Playing or Stopped state, or onStop.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;

                // onStop clears the seekBar field, so it is looked up again here before being
                // reset to 0.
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

                    // The title is blanked only when it shows something other than the no_track
                    // text, so that placeholder stays in place after a stop.
                    if (null != statusText &&
                        ! statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }
                
                // Rows are redrawn after every state change so the adapter can draw them against
                // the service's new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION, default 0, drives both the seek bar and the formatted time
                    // text; without a seek bar only the text changes.
                    int range = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(range);
                    setCurrentTimeText(TimeFormatter.format(range));
                } else {
                    int range = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(range));
                }
            } else if ("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track string. While the service is
                // stopped, a non-empty text becomes an empty title unless the title already reads
                // no_track: for example, a title of Song, a new text of Other and state Stopped
                // give an empty title.
                String status = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.NOW_PLAYING_TEXT");

                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else if (null != audioService) {
                    PlaybackState state = audioService.getState();
                    if (state == PlaybackState.Stopped &&
                        statusText != null &&
                        ! statusText.equals(getString(R.string.no_track))) {
                        status = "";
                    }
                }
                
                setTrackTitle(status);
            } else if ("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app472728.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the track title; a missing one leaves the
                // title as it was.
                String error = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and the service is read from its
            // serviceReference; later steps still check audioService for null before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            syncPlaybackUi();

            if (audioService != null &&
                isPlayingPlaylist() &&
                audioService.getState() == PlaybackState.Paused) {
                if (null != blinker) {
                    blinker.start();
                }
            }
            
            // The two playlists are reconciled. An empty or missing service playlist receives this
            // screen's playlist with autoplay off. A service playlist the same as this one is
            // kept, and this screen and the adapter adopt that instance so both share its current
            // index. A different playlist is left playing.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter plAdapt = 
                                           (PlaylistAdapter) recyclerView.getAdapter();
                        if (plAdapt != null) {
                            plAdapt.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A pending AutoPlayTrack row takes precedence over playFirstTrack. Both are
                // cleared, so a later connection, such as after onStop and onStart, does not start
                // playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                } 
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is pointed at the shared audio_cache.dat, and this screen's
            // Radio100290_cache.dat is merged into it before CacheSyncTask compares the entries
            // with the playlist.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio100290_cache.dat");

            // A fresh task is made for each connection; an AsyncTask runs only once, and the
            // previous one was cancelled in onStop.
            cacheTask = new CacheSyncTask();
            cacheTask.radio = Radio100290.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            bindTask = null;
        }
    };

    /**
     * Shows the service position once a second and reposts itself only while the service reports
     * playing, so pausing or stopping ends the loop. A position of -1 shows 0:00 instead of a
     * formatted time, and without a seek bar only the time text is updated.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (null != audioService) {
                if (seekBar != null) {
                    int range = audioService.getPosition();
                    if (range != -1) {
                        seekBar.setProgress(range);
                        setCurrentTimeText(TimeFormatter.format(range));
                    } else {
                        seekBar.setProgress(range);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int range = audioService.getPosition();
                    if (range != -1) {
                        setCurrentTimeText(TimeFormatter.format(range));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Raw AsyncTask whose result is a Boolean telling whether any cache record changed. It reaches
     * the activity through radio, and it checks isCancelled between tracks so the cancel in onStop
     * ends the scan early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio100290 radio;
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so the adapter is refreshed there, and only
            // when the task was not cancelled and changed at least one record.
            Boolean updated = (Boolean) result;
            
            if (! isCancelled() && updated && null != radio.recyclerView) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist and service references are read once into locals, so the loop works
            // with the same pair even if the activity replaces its fields meanwhile.
            boolean     updated  = false;
            Playlist     playlist     = radio.playlist;
            AudioService audioService = radio.audioService;

            if (null != playlist && null != radio.audioCacheService) {
                // canCacheOnWifi comes from NetworkState.isCachingAllowed, true when the audio
                // cache directory exists or can be made and is writable. canDownloadOnMobile comes
                // from isDownloadAllowed, true when the active network is connected. NetworkState
                // answers false to both while it has no context.
                boolean canCacheOnWifi     = NetworkState.isCachingAllowed();
                boolean canDownloadOnMobile = NetworkState.isDownloadAllowed();
                
                // With a service the scan also updates each track's playback state; without one
                // only the downloaded flags are checked.
                if (null != audioService) {
                    boolean        playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // curItem is the empty item when the service plays another playlist. The later
                    // checks also test playingPlaylist, so that case never marks a track as
                    // playing, paused or streaming.
                    AudioItem curItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int   cnt = playlist.size();

                    for (int i = 0; i < cnt && ! isCancelled(); ++i) {
                        AudioItem     item    = playlist.getItem(i);
                        if (null != item) {
                            String          trackURI = item.uri;
                            boolean         equal    = item.isSameAs(curItem);

                            if (radio.audioCacheService.containsItem(trackURI)) {
                                CacheItem cacheItem    = radio.audioCacheService.getItem(trackURI);

                                // For example, a record marked downloaded whose file has been
                                // deleted, or any downloaded record while caching is not allowed,
                                // loses its downloaded flag.
                                if (cacheItem.downloaded) {
                                    boolean exists = false;

                                    // The file is marked as downloaded
                                    if (canCacheOnWifi) {
                                        if (null != radio.audioCacheService) {
                                            if (cacheItem.path != null &&
                                                cacheItem.path.length() > 0) {
                                                String fname = 
                                                     radio.audioCacheService.getPath(cacheItem.path);
                                                
                                                if (new File(fname).exists()) {
                                                    exists = true;
                                                }
                                            }
                                        }
                                    }

                                    if (! exists) {
                                        // Either the file is gone or caching is not allowed, so drop the flag
                                        radio.audioCacheService.setDownloaded(trackURI, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // A record in the DOWNLOADED state but without the flag is put
                                    // right in both directions: the flag is set when its file
                                    // exists, and the state goes back to NONE when it does not.
                                    boolean exists  = false;

                                    if (canCacheOnWifi) {
                                        if (null != radio.audioCacheService) {
                                            if (cacheItem.path != null &&
                                                cacheItem.path.length() > 0) {
                                                String fname = 
                                                       radio.audioCacheService.getPath(cacheItem.path);

                                                if (new File(fname).exists()) {
                                                    exists = true;
                                                }
                                            }
                                        }
                                    }

                                    if (exists) {
                                        radio.audioCacheService.setDownloaded(trackURI, true);
                                        updated = true;
                                    } else {
                                        radio.audioCacheService.setStatus(trackURI, 
                                                                          CacheState.NONE);
                                        updated = true;
                                    }
                                } 

                                // cState is read from the cacheItem fetched at the start of this
                                // track. A QUEUED track starts downloading when the network
                                // allows, unless it is not downloadable or is a live stream. A
                                // PLAYING or STREAMING mark on any track that is not the service's
                                // current one becomes STOPPED.
                                CacheState cState = cacheItem.state;
                                if (canDownloadOnMobile &&
                                    cState == CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        radio.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (cState == CacheState.PLAYING ||
                                           cState == CacheState.STREAMING) {
                                    if (! playingPlaylist || ! equal) {
                                        radio.audioCacheService.setStatus(trackURI, 
                                                                          CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays and PAUSED while paused. This runs whether or not the track
                            // had a cache record, and a stopped service marks nothing.
                            if (playingPlaylist && equal) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(trackURI, 
                                                                          CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setStatus(trackURI, 
                                                                          CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(trackURI, 
                                                                      CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-flag repair runs, with the same rules
                    // as the branch above.
                    int   cnt = playlist.size();

                    for (int i = 0; i < cnt && ! isCancelled(); ++i) {
                        AudioItem     item    = playlist.getItem(i);
                        if (null != item) {
                            String          trackURI = item.uri;

                            if (radio.audioCacheService.containsItem(trackURI)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(trackURI);

                                if (cacheItem.downloaded) {
                                    // The file is marked as downloaded
                                    boolean exists = false;

                                    if (canCacheOnWifi) {
                                        if (null != radio.audioCacheService) {
                                            if (cacheItem.path != null &&
                                                cacheItem.path.length() > 0) {
                                                String fname = radio.audioCacheService.getPath(cacheItem.path);

                                                if (new File(fname).exists()) {
                                                    exists = true;
                                                }
                                            }
                                        }
                                    }

                                    if (! exists) {
                                        // Either the file is gone or caching is not allowed, so drop the flag
                                        radio.audioCacheService.setDownloaded(trackURI, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean exists  = false;

                                    if (canCacheOnWifi) {
                                        if (null != radio.audioCacheService) {
                                            if (cacheItem.path != null &&
                                                cacheItem.path.length() > 0) {
                                                String fname = radio.audioCacheService.getPath(cacheItem.path);

                                                if (new File(fname).exists()) {
                                                    exists = true;
                                                }
                                            }
                                        }
                                    }

                                    if (exists) {
                                        radio.audioCacheService.setDownloaded(trackURI, true);
                                        updated = true;
                                    } else {
                                        radio.audioCacheService.setStatus(trackURI, 
                                                                          CacheState.NONE);
                                        updated = true;
                                    }
                                } 
                            }
                        }
                    }
                }
            }
            
            return (new Boolean(updated));
        }    
    }

    /**
     * Builds the share text for one item. Example: title "T", artist "A", album "B" gives "T (A,
     * B)". With only an album it gives "T (B)", and with artist and year "Y" it gives "T (A, Y)".
     * A shareable item then gets " " and its uri appended. A non-empty result is passed through the
     * listening_to string; an empty one, as for a null item, gives an empty string.
     */
    private String formatItemLabel(AudioItem item) {
        String label = "";
        
        if (null != item) {
            label = item.title;
            String artist = item.artist;
            String album  = item.album;
            String year   = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum  = album  != null && album.length()  > 0;
            boolean hasYear   = year   != null && year.length()   > 0;

            // Without a title the uri, or an empty string, stands alone, and neither the details
            // in parentheses nor the uri suffix are added.
            if (label == null || label.length() == 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    label = item.uri;
                } else {
                    label = "";
                }
            } else {
                // Further cases: title T with only year Y gives T (Y), and title T with album B
                // and year Y gives T (B, Y).
                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";

                    if (hasArtist) {
                        label += artist;

                        if (hasAlbum) {
                            label += ", " + album;
                        }

                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasAlbum) {
                        label += album;

                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasYear) {
                        label += year;
                    } 
                    label += ")";
                }

                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    
                    label += item.uri;
                }
            }
        }
        
        if (label.length() == 0) {
            return "";
        }
        // Callers turn an empty result into listening_to around the app name.
        return (getString(R.string.listening_to, label));
    }

    /**
     * The request is stored first so that the rationale dialog and onRequestPermissionsResult can
     * finish it. Without WRITE_EXTERNAL_STORAGE it either explains and then asks, or asks at once,
     * using the type as request code so that onRequestPermissionsResult's cases 1 to 3 match. With
     * the permission it maps 1, 2 and 3 to ringtone, notification and alarm, sets the sound at
     * once and clears the pending request.
     */
    private void setSoundWithPermission(int type, 
                                        int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex     = trackIndex;
        
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, 
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE) 
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialog, int id) {
                                             switch (id) {
                                             case DialogInterface.BUTTON_POSITIVE:
                                                 // permissionRequestCode is read when the button is
                                                 // pressed and still holds the type stored above.
                                                 ActivityCompat.requestPermissions(Radio100290.this,
                                                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                                                                    permissionRequestCode);
                                                 break;
                                                 
                                             // Cancel, or any other button, drops the pending
                                             // request, as dismissing the dialog does.
                                             case DialogInterface.BUTTON_NEGATIVE:
                                             default:
                                                 permissionRequestCode = -1;
                                                 pendingTrackIndex     = -1;
                                                 break;
                                             }
                                         }
                                     }, new DialogInterface.OnCancelListener() {
                                             @Override
                                             public void onCancel(DialogInterface dialogInterface) {
                                                 permissionRequestCode = -1;
                                                 pendingTrackIndex     = -1;
                                             }
                                         });
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                                                  type);
            }
        } else {
            switch (type) {
            case 1:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            permissionRequestCode = -1;
            pendingTrackIndex     = -1;
        }
    }

    /**
     * Asks the playlist manager to load "Radio100290_playlist.json" no older than maxAgeMillisecs.
     * This screen passes 0 or 86,400,000 (24 hours). The reply comes as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio100290.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Radio100290_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio100290_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * One click listener serves both buttons and tells them apart by the button id; dismissing
     * with back goes to the cancel listener instead.
     */
    private void showPermissionDialog(String msg,
                                       DialogInterface.OnClickListener clickListener,
                                       DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog;

        dialog = new AlertDialog.Builder(this).
            setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).
            setNegativeButton(android.R.string.cancel, clickListener).
            setOnCancelListener(cancelListener).
            create();

        dialog.show();
    }

    /**
     * Receives the result of a metadata fetch. infoTask and pendingItem are cleared at once, and
     * the dialog work is posted to the handler so that it runs on the main thread whichever thread
     * made the call.
     */
    void showTrackInfo(AudioItem item,
                               ShoutcastInfo info) {
        final AudioItem     pending = item;
        final ShoutcastInfo spi     = info;

        infoTask    = null;
        pendingItem = null;

        if (null != handler) {
            handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The progress dialog, id 3, is removed rather than dismissed, so the next
                        // showDialog(3) builds it afresh through onCreateDialog.
                        removeDialog(3);

                        // Shoutcast data counts only when spi is not null and is not the very
                        // ShoutcastInfo.empty() instance; the comparison is by reference.
                        boolean hasShoutcastInfo = 
                                    (null != spi && spi != ShoutcastInfo.empty());

                        String separator = 
                                System.getProperty("line.separator");

                        if (hasShoutcastInfo) {
                            String title = spi.getSongTitle();
                            String spiInfo = "";

                            // Example: item title Station and song title Song give Station, two
                            // line separators, then Song. An empty song title leaves the item
                            // title on its own.
                            if (title.length() > 0) {
                                trackInfoTitle = pending.title + separator + separator + title;
                            } else {
                                trackInfoTitle = pending.title;
                            }

                            // A status of 0 reads as offline and any other value as online. The
                            // current and unique listener counts, peak, maximum and bitrate
                            // follow, each on a line of its own.
                            spiInfo =
                                getString(spi.status != 0 ? 
                                                  R.string.metadata_status_online : 
                                                  R.string.metadata_status_offline);

                            spiInfo += separator;

                            spiInfo +=
                                getString(R.string.metadata_current_listeners, 
                                          spi.currentListeners, spi.uniqueListeners);
                            spiInfo += separator;
                            spiInfo +=
                                getString(R.string.metadata_peak_listeners, 
                                          spi.peakListeners);
                            spiInfo += separator;
                            spiInfo +=
                                getString(R.string.metadata_max_listeners,
                                          spi.maxListeners);
                            spiInfo += separator;
                            spiInfo +=
                                getString(R.string.metadata_bitrate,
                                          spi.bitrate);
                            trackInfoShoutcast    = spiInfo;
                        } else {
                            trackInfoTitle        = pending.title;
                            trackInfoShoutcast    = "";
                        }

                        // Artist, album and year are blanked so that values from an earlier tag
                        // fetch do not appear for this item.
                        trackInfoArtist       = "";
                        trackInfoAlbum        = "";
                        trackInfoYear         = "";
                        trackInfoDescription  = pending.description;

                        // The scroll goes back to the top, and showingTrackInfo must be set before
                        // showDialog(2), because onPrepareDialog fills the view only while it is
                        // true.
                        trackInfoScrollY = 0;
                        showingTrackInfo  = true;

                        showDialog(2);
                        differsFromLastBad(pending.uri);
                    }
                });
        }
    }

    /**
     * True for a non-null filename that differs from lastBadHtml. A null filename gives false, so
     * an item with no uri is shown without a fetch.
     */
    private boolean differsFromLastBad(String filename) {
        boolean differs = (filename != null &&
                           !filename.equals(lastBadHtml));

        return (differs);
    }

    /**
     * Hands newPlaylist to the service while keeping playback where it is. If the service holds a
     * playlist that is neither this screen's current object nor the same as newPlaylist, nothing
     * happens. Otherwise the service's index is moved across and its player state copied. Example:
     * the service plays row 4 of an old instance, and that item now sits at row 6, so
     * newPlaylist's index becomes 6. A service with no playlist simply receives newPlaylist.
     */
    private void setNowPlayingPlaylist(Playlist newPlaylist) {
        if (null != audioService && null != newPlaylist) {
            Playlist current = audioService.getPlaylist();

            if (null != current) {
                if (! current.equals(playlist)) {
                    if (! current.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = current.getCurrentIndex();
                    // The old index is trusted only when it points at the item the service reports
                    // as current; otherwise the item is searched with indexOf and then by its uri.
                    if (index == -1 ||
                        ! AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        // Locate the service's current item in the new playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (null != item) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that isValidIndex rejects, such as -1 when nothing was found,
                    // leaves newPlaylist's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The mode goes to both this screen's playlist and the service's playlist, then is stored as
     * PLAYLIST_MODE in the shared AudioActivity preferences. A null or empty toastText, as the
     * menu entries pass, shows nothing.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText) {
        if (null != playlist) {
            playlist.shuffleMode = mode;
        }

        Playlist int_playlist = null;
        if (null != audioService) {
            int_playlist = audioService.getPlaylist();
        }

        if (int_playlist != null) {
            int_playlist.shuffleMode = mode;
        }

        SharedPreferences prefs  = getAppPreferences();
        if (null != prefs) {
            SharedPreferences.Editor ed = prefs.edit();
            if (null != ed) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service is told through setRepeatMode while the local playlist field is set directly.
     * The name goes to REPEAT_MODE, which getStoredRepeatMode reads back on every playlist load.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }

        if (null != playlist) {
            playlist.repeatMode = mode;
        }
        
        SharedPreferences prefs  = getAppPreferences();
        if (null != prefs) {
            SharedPreferences.Editor ed = prefs.edit();
            if (null != ed) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The pause button is shown only while the service plays this screen's playlist; in every
     * other case play is shown, whatever showPause says. A button field still null is looked up
     * again first.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        showPause = showPause && isPlayingPlaylist();
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On OK it opens the system write-settings screen for this package with request code 50.
     * onActivityResult then retries setSoundWithPermission with the stored type and row, which
     * goes on to the storage permission check.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex     = trackIndex;
        
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int id) {
                                     switch (id) {
                                     case DialogInterface.BUTTON_POSITIVE:
                                         Intent intent = 
                                             new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                         intent.setData(Uri.parse("package:net.mivorio.dev260045.app472728"));
                                         startActivityForResult(intent, 50);
                                         break;
                                         
                                     case DialogInterface.BUTTON_NEGATIVE:
                                     default:
                                         permissionRequestCode = -1;
                                         pendingTrackIndex     = -1;
                                         break;
                                     }
                                 }
                             }, new DialogInterface.OnCancelListener() {
                                     @Override
                                     public void onCancel(DialogInterface dialogInterface) {
                                         permissionRequestCode = -1;
                                         pendingTrackIndex     = -1;
                                     }
                                 });
    }

    /**
     * A null or empty message shows nothing.
     */
    private void showToast(String msg) {
        if (null != msg && msg.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (null != toast) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (null == currentTimeView) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * A negative index is ignored; any other row plays through playTrack.
     */
    @Override
    public void onItemClick(final int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries its action as the group id and the playlist row as the item id, which
     * onContextItemSelected reads back. Group 6 is track info, 1 ringtone, 2 notification sound, 3
     * alarm sound and 4 share. The ringtone entry also needs a phone radio, and a row without an
     * item gets the generic header title.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu,
                                        int index) {
        if (null != playlist && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if (ringtoneAllowed) {
                if (hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100290_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * MivorioActivity.ParentChecker searches these class names for an Up target.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Checked when the toolbar is set up and again on each Up press.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. If writing is now allowed and a request
     * is still pending, it is retried, which continues with the storage permission check;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent intent) {
        switch (requestCode) {
        case 50:
            if (true == canWriteSettings()) {
                if (permissionRequestCode != -1 &&
                    pendingTrackIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex     = -1;
            }
            break;

        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (null == v) {
            return;
        }

        int id = v.getId();

        // Play hands this screen's playlist to the service and starts the service's play action at
        // the playlist's current index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent i = new Intent(audioService.getPlayAction(),
                                      null,
                                      this,
                                      audioService.getClass());
                int currentItem = playlist != null ? playlist.getCurrentIndex() : 0;
                i.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", currentItem);
                i.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);

                startService(i);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            } 
        } else if (id == R.id.pause) {
            if (null != audioService) {
                Intent intent = new Intent(audioService.getPauseAction(),
                                           null,
                                           this,
                                           audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (null != audioService) {
                Intent intent = new Intent(audioService.getStopAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service is not playing this playlist, previous and next only move the
            // local current index and redraw the list; nothing starts playing.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            } else {
                if (null != playlist) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            } else {
                if (null != playlist) {
                    playlist.next(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE: anything other than SEQUENTIAL becomes
            // SEQUENTIAL, and a toast names the new state.
            ShuffleMode mode    = getShuffleMode();
            String   toastMessage = null;

            if (mode == ShuffleMode.SEQUENTIAL) {
                mode = ShuffleMode.SHUFFLE;
                toastMessage = getString(R.string.audio_shuffle_is_on);
            } else {
                mode = ShuffleMode.SEQUENTIAL;
                toastMessage = getString(R.string.audio_shuffle_is_off);
            }

            setShuffleMode(mode, toastMessage);
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. No playlist, or a null mode,
            // starts from OFF, and any other mode returns without changing anything.
            RepeatMode mode           = (playlist != null && playlist.repeatMode != null) ?
                                            playlist.repeatMode : RepeatMode.OFF;
            String   toastMessage = null;

            switch (mode) {
            case OFF:
                mode         = RepeatMode.ONE_TRACK;
                toastMessage = getString(R.string.repeating_current_song);
                break;

            case ONE_TRACK:
                mode         = RepeatMode.ALL_TRACKS;
                toastMessage = getString(R.string.repeating_all_songs);
                break;
                
            case ALL_TRACKS:
                mode         = RepeatMode.OFF;
                toastMessage = getString(R.string.repeat_is_off);
                break;

            default:
                return;
            }

            setRepeatMode(mode, toastMessage);
        }
    }

    /**
     * The item id carries the playlist row and the group id the action, as set in
     * onCreateItemContextMenu; an id of -1 goes to the superclass. Groups 11 to 19 act on a row's
     * download, playback and cache record.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int     trackIndex    = -1;
        boolean refreshNeeded = false;

        trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return (super.onContextItemSelected(item));
        }
           
        switch (item.getGroupId()) {
        // With write-settings already granted it goes straight to the storage check; otherwise the
        // user is first sent to the write-settings screen.
        case 1:  // Ringtone
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    setSoundWithPermission(1, trackIndex);
                } else {
                    requestWriteSettingsPermission(1, trackIndex);
                }
            }
            break;
                    
        case 2:  // Notification
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    setSoundWithPermission(2, trackIndex);
                } else {
                    requestWriteSettingsPermission(2, trackIndex);
                }
            }
            break;
                    
        case 3:  // Alarm
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    setSoundWithPermission(3, trackIndex);
                } else {
                    requestWriteSettingsPermission(3, trackIndex);
                }
            }
            break;

        case 4:  // Share
            if (shareAllowed) {
                if (playlist != null) {
                    AudioItem pItem = playlist.getItem(trackIndex);

                    if (null != pItem) {
                        String label      =
                                     formatItemLabel(pItem);

                        // An item with neither title nor uri gives an empty label, so the share
                        // text falls back to listening_to around the app name.
                        if (label.length() == 0) {
                            label =
                                getString(R.string.listening_to,
                                          AppInfo.getAppName(this, accentColor));
                        }

                        Intent sharingIntent = 
                            new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, label);

                        startActivity(sharingIntent);
                    } else {
                        Toast.makeText(this,
                                       R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }
            break;

        case 6:  // Track info
            if (playlist != null) {
                AudioItem pItem = playlist.getItem(trackIndex);

                if (null != pItem) {
                    pItem.type.isLiveStream();

                    // onPrepareDialog for dialog 3 then picks the metadata task for this item.
                    pendingItem = pItem;
                    showDialog(3);
                }
            }
            break;

        // The play request is wrapped in a PendingIntent that goes to the cache service with
        // autoplay set. It carries the playlist id, the manager prefix, and a second PendingIntent
        // that loads "Radio100290_playlist.json". Each PendingIntent gets a fresh
        // RequestCodes.next() code: with flags 0, an existing PendingIntent matching the same code
        // and intent would be handed back with its old extras.
        case 11:  // Download and play track
            if (playlist != null) {
                AudioItem pItem = playlist.getItem(trackIndex);

                if (null != pItem) {
                    if (pItem.isDownloadable() && ! pItem.type.isLiveStream()) {
                        int      requestCode     = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String   title           = pItem.title;

                        Intent playIntent = new Intent("net.mivorio.dev260045.app472728.audio.action.PLAY",
                                                       null,
                                                       this,
                                                       AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_ID",
                                                currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio100290_PlaylistManager.getActionPrefix());
                        // The title extra is added only when the item has a non-empty title.
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio100290_PlaylistManager.createLoadIntent(this,
                                                                                         "Radio100290_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent =
                                  PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (null != autoPlayIntent) {
                            // A bound cache service is called directly; otherwise the same
                            // download is sent as a DOWNLOAD intent with AUTOPLAY and the
                            // PendingIntent in its extras.
                            if (null != audioCacheService) {
                                audioCacheService.startDownload(pItem.uri,
                                                                false,
                                                                true,
                                                                autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", 
                                                                   null,
                                                                   getApplicationContext(),
                                                                   AudioCacheService.class);

                                downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", pItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                startService(downloadIntent);
                            }

                            refreshNeeded = true;
                        } else {
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

        // Only downloadable items that are not live streams are queued; any other item is passed
        // over without a message.
        case 12:  // Download track
            if (playlist != null) {
                AudioItem pItem = playlist.getItem(trackIndex);

                if (null != pItem) {
                    if (pItem.isDownloadable() && ! pItem.type.isLiveStream()) {
                        if (null != audioCacheService) {
                            audioCacheService.downloadFile(pItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", 
                                                               null,
                                                               getApplicationContext(),
                                                               AudioCacheService.class);

                            downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", pItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
            }
            break;

        // Cancelling needs the bound cache service; while it is not bound the entry does nothing.
        case 13:  // Cancel download
            if (playlist != null) {
                if (audioCacheService != null) {
                    AudioItem pItem = playlist.getItem(trackIndex);
                    if (null != pItem) {
                        audioCacheService.cancelDownload(pItem.uri);
                    }
                }
            }
            break;

        // Both ids play the row. refreshNeeded here only leads to the analytics lookups after the
        // switch.
        case 14:  // Play
        case 15:  // Play
            playTrack(trackIndex);
            
            refreshNeeded = true;
            break;

        // Pause and stop act only on the service's current row of this same playlist; for any
        // other row the entry does nothing.
        case 16:  // Pause
            if (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(trackIndex)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                
                Intent intent = new Intent(audioService.getPauseAction(),
                                           null,
                                           this,
                                           audioService.getClass());

                startService(intent);
            }
            break;

        case 17:  // Stop
            if (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(trackIndex)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                
                Intent intent = new Intent(audioService.getStopAction(),
                                           null,
                                           this,
                                           audioService.getClass());

                startService(intent);
            }
            break;

        // Reset stops the service directly, not by intent, when the row is the current track of
        // the playing playlist, then sets the row's stored progress to 0. For any other row only
        // the progress is reset, which needs the cache service.
        case 18:  // Reset
            if (audioService != null && playlist != null) {
                boolean resetDone = false;
                boolean isCurrentTrack = 
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);

                if (isCurrentTrack) {
                    // Stop playback
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    resetDone = true;

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        resetDone = true;
                    }
                } else {
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        resetDone = true;
                    }
                }

                if (resetDone) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Deletes the cached file directly, or through a DELETE intent to the cache service while
        // it is not bound.
        case 19:  // Remove
            if (playlist != null) {
                AudioItem pItem = playlist.getItem(trackIndex);

                if (null != pItem) {
                    if (null != audioCacheService) {
                        audioCacheService.deleteCachedFile(pItem.uri);
                    } else {
                        Intent deleteIntent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DELETE", 
                                                         null,
                                                         getApplicationContext(),
                                                         AudioCacheService.class);

                        deleteIntent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", pItem.uri);
                        startService(deleteIntent);
                    }
                }
            }
            break;

        default:
            return (super.onContextItemSelected(item));
        }
               
        if (refreshNeeded) {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
        
        return (true);
    }

    /**
     * super.onCreate calls setContentView(), so the views looked up below exist. The
     * music_controls stub is inflated with radio_controls before the buttons are looked up, so
     * they are found inside it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100290_activity_title);
        
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1, View.NO_ID, leaves the inflated layout with the id it has in
            // its own file.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();

            if (null == inflated) {
                stub.setVisibility(View.GONE);
            }
        }

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (null == stopButton) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain recycler: playTrack, the broadcast receiver and several menu
        // handlers use recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }
        
        boolean refreshNeeded = false;

        // Restores the track info state. A saved pendingItem means a fetch was under way, which
        // forces the playlist load below to use a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo  = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml       = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                refreshNeeded = true;
            }
            trackInfoTitle        = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum        = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist       = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear         = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast    = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription  = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY  = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText        = savedInstanceState.getString("StatusText");
            
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh            = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable     = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so recreating the screen does not
        // play the track again.
        if (null != intent && null == savedInstanceState) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;
        // When the manager is not already loading, an expandable playlist is loaded from its file,
        // and any other playlist is built here from the resource arrays and shown at once. A
        // normal start loads with a maximum age of 86,400,000 ms; restored track info makes it 0.
        if (false == Radio100290_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                          Playlist.isExpandable(this,
                                             R.array.Radio100290_track_types,
                                             R.array.Radio100290_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(showingTrackInfo || refreshNeeded ? 0 : 86400000);
            } else {
                PlaylistBuilder b = new PlaylistBuilder(this);
                b.folder = "Radio100290/radio_playlist_472728_260045_100290";

                b = b.addTracks(this,
                                      R.array.Radio100290_track_files,
                                      R.array.Radio100290_track_titles,
                                      R.array.Radio100290_track_descriptions,
                                      R.array.Radio100290_track_types);
                
                // expandPlaylist seeds the manager with the same folder, source, modes and id, so
                // both ways of building produce matching playlists.
                b.source = PlaylistSource.AUTOMATIC;
                b.shuffleMode = getShuffleMode();
                b.repeatMode = RepeatMode.OFF;
                b.id = getClass().getName();

                playlist = b.build();
                refreshList();
            }
        } else {
            // A load is already under way, and its reply reaches the receiver registered in
            // onStart; only the refresh flag and, during an expand, the animation are set up here.
            if (null == savedInstanceState) {
                playlistExpandable =
                              Playlist.isExpandable(this,
                                                 R.array.Radio100290_track_types,
                                                 R.array.Radio100290_track_files);
            
                needRefresh = playlistExpandable;
            }

            if (Radio100290_PlaylistManager.isExpanding(this)) {
                beginRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is loaded now and again by onDelayedAdLoad after the base class's one-second
        // delay.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the icon colour from the toolbar theme's text colour.
        applyColorTheme(-1);
    }

    /**
     * Dialog 2 is the track info view, built once and filled by onPrepareDialog before every
     * showing; both of its listeners clear showingTrackInfo. Dialog 3 is an indeterminate progress
     * dialog whose cancel stops the running infoTask.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        
        switch (id) {
        case 2:         // track info
            trackInfoView  = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new AlertDialog.Builder(this).
                         setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                         setPositiveButton(android.R.string.ok,
                                           new DialogInterface.OnClickListener() {
                                               @Override
                                               public void onClick(DialogInterface dialog, int id) {
                                                   showingTrackInfo = false;
                                               }
                                           }).
                         setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                 @Override
                                                 public void onCancel(DialogInterface dialog) {
                                                     showingTrackInfo  = false;
                                                 }
                                             }).
                         create();

        case 3:
            ProgressDialog prog = new ProgressDialog(this);
            prog.setMessage(getString(R.string.getting_track_info));
            prog.setIndeterminate(true);

            prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With a task running it is cancelled and the dialog removed, so the next
                        // showDialog(3) builds a new one and starts a new fetch.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask    = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });

            d = prog;
            break;

        default:
             d = super.onCreateDialog(id);
             break;
        }
        
        return (d);
    }

    /**
     * The share item is pinned to the toolbar with its own icon when shareMenuVisible is set. The
     * refresh item is kept only for needRefresh, and a refresh requested before the menu existed
     * starts here. The base method receives this inflater with addCommonItems false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (null != item) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                beginRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    /**
     * cancel(true) lets the running metadata task's worker be interrupted; pendingItem and
     * audioService are dropped before the base class removes the delayed ad load.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem  = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Repeat entries need a playlist and report unhandled without one. Shuffle entries set the
     * mode but still report unhandled, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.share:
            {
                String label = "";
                
                // While the service has a current track, its now-playing text is used, followed by
                // the uri of a remote item. Otherwise the local current item is formatted. Either
                // way an empty text falls back to the app name.
                if (null != audioService && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();

                    if (null != trackName &&
                        trackName.length() > 0 &&
                        ! trackName.equals(getString(R.string.no_track))) {
                        label =
                            getString(R.string.listening_to,
                                      trackName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (null != currentItem && currentItem.isRemote()) {
                        if (label.length() > 0) {
                            label += " ";
                        }
                        label += currentItem.uri;
                    }
                } else {
                    if (null != playlist && playlist.getCurrentIndex() != -1) {
                        AudioItem pItem = playlist.getCurrentItem();
                        label = formatItemLabel(pItem);
                    }
                }

                if (label.length() == 0) {
                    label =
                        getString(R.string.listening_to,
                                  AppInfo.getAppName(this, accentColor));
                }

                Intent sharingIntent = 
                    new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,label);

                startActivity(sharingIntent);
                handled = true;
            }
            
            break;

        case R.id.goto_current_track:
            Toast.makeText(this,
                           R.string.no_current_track,
                           Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // The list position is saved first; then the playlist is rebuilt from the resource arrays
        // with the refresh animation running.
        case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();
                
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

        case R.id.stop:
            if (null != audioService) {
                Intent intent = new Intent(audioService.getStopAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }

        if (! handled) {
            if (! super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * Stores the list position, player state and current index in this activity's private
     * preferences each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retaining = false;
    }

    /**
     * Runs before every showing. For dialog 2 it fills the views from the stored strings, hiding
     * any section whose string is empty together with its heading and divider; for dialog 3 it
     * starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
        case 2:         // track info
            // Nothing is filled while showingTrackInfo is false or the view has not been built.
            if (showingTrackInfo && null != trackInfoView) {
                TextView        textView;
                
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (null != textView) {
                    textView.
                         setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
                                                  trackInfoTitle : 
                                                  getString(R.string.track_has_no_title));
                }

                View hdr  = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (null != trackInfoArtist &&
                    trackInfoArtist.length() > 0) {
                    if (null != hdr) {
                        hdr.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != hdr) {
                        hdr.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                hdr = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (null != trackInfoAlbum &&
                    trackInfoAlbum.length() > 0) {
                    if (null != hdr) {
                        hdr.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != hdr) {
                        hdr.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                hdr = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (null != trackInfoYear &&
                    trackInfoYear.length() > 0) {
                    if (null != hdr) {
                        hdr.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != hdr) {
                        hdr.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                hdr = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (null != trackInfoShoutcast &&
                    trackInfoShoutcast.length() > 0) {
                    if (null != hdr) {
                        hdr.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != hdr) {
                        hdr.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                hdr = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (null != trackInfoDescription &&
                    trackInfoDescription.length() > 0) {
                    if (null != hdr) {
                        hdr.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // scrollTo is posted so that it runs after the description has been laid
                        // out.
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (null != scrollView) {
                            scrollView.post(new Runnable() {
                                      @Override
                                      public void run() {
                                          scrollView.scrollTo(0, trackInfoScrollY);
                                      }
                                 });
                        }
                    }
                } else {
                    if (null != hdr) {
                        hdr.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case 3:
            // The metadata source depends on the item. Live streams use StreamInfoTask2, assets
            // use AssetInfoTask on a file descriptor, and everything else uses StreamInfoTask.
            // The live task reports through showTrackInfo; the tag tasks fill in artist, album and
            // year themselves.
            if (null != pendingItem) {
                if (pendingItem.type.isLiveStream()) {
                    // A live uri equal to lastBadHtml, or a null uri, skips the network fetch and
                    // shows the item with an empty ShoutcastInfo.
                    if (differsFromLastBad(pendingItem.uri)) {
                        final AudioItem pending = pendingItem;
                        pendingItem = pending;

                        infoTask = 
                            new StreamInfoTask2(new Radio100290StreamInfoListener(this, pending));
                        infoTask.execute(new String[] {pending.uri});
                    } else {
                        showTrackInfo(pendingItem, ShoutcastInfo.empty());
                    }
                } else {
                    final AudioItem pending = pendingItem;
                    pendingItem = pending;

                    Radio100290TrackInfoCallback listener = new Radio100290TrackInfoCallback(this, pending);

                    // Asset tracks sit under playlist.folder in the app's assets: for example,
                    // folder F and uri a.mp3 open F/a.mp3, and with no folder just a.mp3.
                    if (pending.isAsset()) {
                        infoTask = new AssetInfoTask(listener);

                        try {
                            String trackURI = pending.uri;
                            String path = 
                                (playlist != null && playlist.folder != null && 
                                 ! "".equals(playlist.folder)) ?
                                                  playlist.folder + "/" : 
                                                  "";
                            String fullPath = path + trackURI;
                            infoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fullPath)});
                        } catch (IOException ie) {
                            ie.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            
                            if (null != handler) {
                                handler.post(new Radio100290ShowInfoRunnable(this, pending));
                            }
                        }
                    } else {
                        infoTask = 
                             new StreamInfoTask(listener);
                        infoTask.execute(new String[] {pending.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed on the next loop pass and the user is told.
                if (null != handler) {
                    handler.post(new Radio100290ErrorRunnable(this));
                }
            }
            break;
        } 
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type given to requestPermissions, and a grant sets the stored
     * row as that sound. The pending request is cleared whatever the result, including a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, 
                                           String[] permissions, 
                                           int[] grantResults) {
        switch (requestCode) {
        case 1:  // Ringtone
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:  // Notification
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:  // Alarm
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        
        default:
            super.onRequestPermissionsResult(requestCode, 
                                             permissions, 
                                             grantResults);
            break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex     = -1;
    }

    /**
     * For expandable playlists only: after a finished expand the playlist is expanded again, and
     * after a save the file is reloaded with a 24-hour limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = 
                              Radio100290_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Set here and cleared in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();        
    }

    /**
     * The scroll position is read from the live view only while the dialog shows; otherwise it is
     * not written and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (null != trackInfoView) {
                View sView = trackInfoView.findViewById(R.id.scrollview);
                if (null != sView) {
                    trackInfoScrollY = sView.getScrollY();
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent and the cache service, and registers the three
     * local receivers, each step only when not already done; onStop undoes each one. The closing
     * syncPlaybackUi has effect only when audioService is still set from an earlier connection.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = 
             PodcastPreferences.getPlayerType(this);
        
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            final Intent serviceIntent = 
                new Intent("net.mivorio.dev260045.app472728.audio.action.START",
                           null,
                           this,
                           AudioService.class);

            serviceIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheBound) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null) {
            IntentFilter ifilter = new IntentFilter("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED");
            ifilter.addAction("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED");
            ifilter.addAction("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED");
            ifilter.addAction("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED");
            ifilter.addAction("net.mivorio.dev260045.app472728.broadcast.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                broadcastManager.registerReceiver(audioServiceReceiver, ifilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ifilter = new IntentFilter("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET");
            ifilter.addAction("net.mivorio.dev260045.app472728.SetRingtoneService.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (null != ringtoneReceiver) {
                broadcastManager.registerReceiver(ringtoneReceiver, ifilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter ifilter = new IntentFilter("net.mivorio.dev260045.app472728.Radio100290.PlaylistManager.broadcast.PLAYLIST_LOADED");
            ifilter.addAction("net.mivorio.dev260045.app472728.Radio100290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            ifilter.addAction("net.mivorio.dev260045.app472728.Radio100290.PlaylistManager.broadcast.PLAYLIST_SAVED");
            ifilter.addAction("net.mivorio.dev260045.app472728.Radio100290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            ifilter.addAction("net.mivorio.dev260045.app472728.Radio100290.PlaylistManager.broadcast.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (null != playlistReceiver) {
                broadcastManager.registerReceiver(playlistReceiver, ifilter);
            }
        }

        syncPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache scan,
     * unbinds both services, unregisters the receivers and drops view fields that are looked up
     * again later.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        if (playlistExpandable) {
            if (false == Radio100290_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound   = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // setTrackTitle looks the title view up again, and the Stopped case looks the seek bar up
        // again, when these are null.
        trackTitleView = null;
        seekBar        = null;

        endRefreshAnimation();

        // The blinker is started again by onServiceConnected when the service is still paused.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The base class calls this with -1 and -1 from onPostCreate, so the controls keep their
     * background and applyColorTheme falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (null != layout) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The manager is seeded with a playlist that has name, id and modes but no tracks. It fills
     * that playlist from the resource arrays and, with SAVE_AFTER_EXPANDING, saves it to
     * "Radio100290_playlist.json". The reply comes as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio100290.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Radio100290_PlaylistManager.class);
        PlaylistBuilder b = 
                             new PlaylistBuilder(this);

        b.folder = "Radio100290/radio_playlist_472728_260045_100290";
        b.source = PlaylistSource.AUTOMATIC;
        b.shuffleMode = getShuffleMode();
        b.repeatMode = RepeatMode.OFF;
        b.id = getClass().getName();

        // The seed is published before the intent is sent, because the manager fills the current
        // playlist it finds.
        Radio100290_PlaylistManager.setCurrentPlaylist(b.build());

        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100290_track_files);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100290_track_titles);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100290_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100290_track_types);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio100290_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        beginRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, then scrolls to the
     * saved listIndex. With the service bound, a pending auto-play row, or else row 0 when
     * playFirstTrack is set, plays only if the service is stopped, or paused on another playlist;
     * the flag is cleared either way.
     */
    private void refreshList() {
        if (null == recyclerView) {
            return;
        }

        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_radio100290));
        } else {
            PlaylistAdapter plAdapt = (PlaylistAdapter) recyclerView.getAdapter();
            if (plAdapt != null) {
                plAdapt.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs     = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (null != layoutManager) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (null != playlist && null != audioService) {
            if (autoPlayTrack >= 0) {
                boolean        playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                
                if (audioService.isStopped() ||
                    audioService.isPaused() && ! playingPlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (playFirstTrack) {
                boolean        playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                
                if (audioService.isStopped() ||
                    audioService.isPaused() && ! playingPlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }

            playFirstTrack = false;
        }
    }

    private SharedPreferences getAppPreferences() {
        return
        getSharedPreferences("net.mivorio.dev260045.app472728.AudioActivity", 
                             Context.MODE_PRIVATE);
    }

    /**
     * No stored name gives OFF; a stored name that is not a RepeatMode constant makes valueOf
     * throw.
     */
    private RepeatMode getStoredRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        String            name  = (null != prefs) ? prefs.getString("REPEAT_MODE", null) : null;

        return (null != name) ? RepeatMode.valueOf(name) : RepeatMode.OFF;
    }

    /**
     * The local playlist's mode comes first, then the service's, and SEQUENTIAL when neither
     * exists.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;

        if (null == mode) {
            if (null != playlist) {
                mode = playlist.shuffleMode;
            } else if (null != audioService){
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return (mode);
    }

    /**
     * The position saved is the first fully visible row, or 0 when none is; refreshList scrolls
     * back to it. Nothing is saved before layoutManager exists.
     */
    private void savePlaybackState() {
        int listIndex  = 0;
        
        if (null != layoutManager) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences thePrefs  = getPreferences(MODE_PRIVATE);
            if (null != thePrefs) {
                SharedPreferences.Editor ed = thePrefs.edit();
                if (null != ed) {
                    ed.putInt("listIndex", listIndex);
                    if (null != playlist) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack",
                                  playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (null != trackTitleView) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * The test behind most of the playback UI: the service exists, this screen has a playlist, and
     * the two are the same.
     */
    private boolean isPlayingPlaylist() {
        boolean playlistMode = (audioService != null &&
                                playlist != null &&
                                playlist.isSameAs(audioService.getPlaylist()));
        return (playlistMode);
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so the answer is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return (canWrite);
    }

    /**
     * True unless the phone type is NONE; a missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean has = true;

        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (null != mgr && mgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            has = false;
        }

        return (has);
    }

    /**
     * Without the menu item yet, the request is remembered and onCreateOptionsMenu starts the
     * animation later.
     */
    private void beginRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void endRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * A colour of -1 reads the text colour of the toolbar theme, when that attribute resolves; any
     * other value is used as it is. tintColor is derived from iconColor, and the play, pause and
     * stop icons and the title and time texts take iconColor.
     */
    private void applyColorTheme(int color) {
        // First set the tint
        if (color == -1) {
            int toolbarTheme = 
                                  ThemeUtils.getThemeResId(this, 
                                                                 R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themedCtxt =
                            ThemeUtils.getThemedContext(this, toolbarTheme);
                iconColor = ThemeUtils.getTextColor(themedCtxt);
            }
        } else {
            iconColor = color;
        }
        tintColor = iconColor;
        int toolbarTheme = 
                              ThemeUtils.getThemeResId(this, 
                                                             R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themedCtxt =
                        ThemeUtils.getThemedContext(this, toolbarTheme);
            tintColor = 
                ThemeUtils.getTintColor(themedCtxt, iconColor);
        }

        ImageView play = 
            (ImageView) findViewById(R.id.play);
        if (null != play) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = 
            (ImageView) findViewById(R.id.pause);
        if (null != pause) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
                
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (null != titleView) {
            titleView.setTextColor(iconColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (null != timeView) {
            timeView.setTextColor(iconColor);
        }

        ImageView stop = 
            (ImageView) findViewById(R.id.stop);
        if (null != stop) {
            stop.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Acts only while the service plays this screen's playlist. The title is taken from the
     * service only when trackTitleView is still unset, for example after onStop or playTrack
     * cleared it. The time shows formatted or 0:00, and the progress loop starts a second later if
     * playing.
     */
    private void syncPlaybackUi() {
        if (null != audioService && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (null == trackTitleView) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                
                int range = audioService.getPosition();
                setCurrentTimeText(range != -1 ? 
                                                 TimeFormatter.format(range) : "0:00");

                if (audioService.isPlaying()) {
                    if (null != currentTimeView) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            //
            // Set buttons
            //
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes playlist as the manager's current playlist and asks the manager to write
     * Radio100290_playlist.json; the reply arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio100290.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Radio100290_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio100290_playlist.json");

        Radio100290_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Needs mounted external storage, a playlist, a valid row, an item that is not a live stream
     * and, for a ringtone, telephony; each failure shows its own toast. Otherwise
     * SetRingtoneService receives the item, the asset folder and the RingtoneManager type.
     */
    private void setItemAsSound(int trackIndex, 
                                int type) {
        String          state     = Environment.getExternalStorageState();
        boolean         mounted   = Environment.MEDIA_MOUNTED.equals(state);

        if (! mounted) {
            Toast.makeText(this, 
                           getString(R.string.unable_to_set_no_external_storage, 
                                     getSoundTypeName(type)),
                           Toast.LENGTH_LONG).show();
            return;
        }             

        if (null != playlist) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? 
                                             playlist.getItem(trackIndex) : null;

            if (null != item) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, 
                                   getString(R.string.unable_to_set_live_stream, 
                                             getSoundTypeName(type)),
                                   Toast.LENGTH_LONG).show();
                } else if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, 
                                   R.string.unable_to_set_ringtone_on_wifi,
                                   Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this,
                               R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                           R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getSoundTypeName(int type) {
        String name = null;

        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return (name);
    }

    /**
     * Sets the local index, then reads the item through the adapter; with no adapter, item or
     * service nothing is sent. The play intent starts the service, and when the service is not
     * bound the same intent binds it, so the connection callback later syncs the UI.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter         plAdapt = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem        item    = plAdapt != null ? (AudioItem) plAdapt.getItem(trackIndex) : null;

        if (null != item && null != audioService) {
            audioService.setPlaylist(playlist);
                
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());

            intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", trackIndex);
                                    
            startService(intent);
            // Cleared so that syncPlaybackUi writes the new now-playing text instead of keeping
            // the old title.
            trackTitleView = null;
            if (! serviceBound) {
                serviceBinding = true;
                bindService(intent,
                            audioConnection,
                            Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }
}
