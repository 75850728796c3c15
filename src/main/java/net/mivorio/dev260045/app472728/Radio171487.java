/*
 * Shows one radio playlist, plays it through a bound AudioService and tracks download state
 * through a bound AudioCacheService, keeping the screen in step through local broadcasts. onCreate
 * either builds the playlist straight from resource arrays or asks Radio171487_PlaylistManager to
 * load or expand it, with results arriving later in PlaylistManagerReceiver. onStart binds both
 * services and registers the receivers, onServiceConnected hands the playlist to the service and
 * starts any pending autoplay, and onStop saves, unbinds and unregisters. The playlist field is
 * shared with the service through setPlaylist, and the permission fields carry one pending sound
 * request across dialogs, settings screens and permission callbacks.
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the control buttons and as item-click and context-menu listener for
 * the PlaylistAdapter rows. Most state lives in fields so that dialogs, broadcasts and service
 * callbacks, which arrive at different times, can all see it.
 */
public class Radio171487 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Starts at -1 and is resolved once in onCreate from AppInfo.getAppNameResId; it names the app
     * in the fallback share text when an item yields no title.
     */
    int titleResId = -1;

    private static boolean ready = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Written only by onToolbarSwatchReady when it gets a real colour (not -1), and then used as
     * the control bar background.
     */
    private int toolbarColor;
    /**
     * Sound request waiting on a permission: -1 means none, 1, 2 and 3 come from the ringtone,
     * notification and alarm menu groups. The value is also used as the runtime permission request
     * code, and every path that ends the request, whether granted, denied or cancelled, sets it
     * back to -1.
     */
    private int permissionSoundType = -1;
    /**
     * Playlist row the pending sound request is for; kept in step with permissionSoundType and
     * reset to -1 at the same points.
     */
    private int permissionTrackIndex = -1;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state and compared with
     * R.string.no_track to decide whether a stopped player should blank the title.
     */
    private String statusText;
    private Playlist playlist;
    /**
     * Set by onServiceConnected and cleared in onDestroy; onServiceDisconnected leaves it set, so
     * code that needs it always checks for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; the context-menu actions fall back to starting AudioCacheService
     * with an intent when this is null.
     */
    private AudioCacheService cacheService;

    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved only while that dialog shows and replayed
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Track info dialog contents, filled by showTrackInfo and kept in the saved state, so dialog 2
     * can be filled again after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3. It must be set before showDialog(3), because
     * onPrepareDialog reads it to choose and start the fetch; a saved non-null value makes
     * onCreate load the playlist with no age limit.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; cancelled when the spinner is cancelled or the activity is destroyed.
     */
    MetadataTask pendingTask;
    /**
     * Uri that isDifferentFromLastHtml compares against: a live stream whose uri equals it skips
     * the network fetch and gets empty info. Persisted in the saved state.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the manager
     * service; then the playlist is loaded, saved and refreshed through that service instead of
     * built in place.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList and onServiceConnected start track 0 once the service is bound;
     * autoPlayTrack takes priority over it.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view shows progress; null until the menu is built, and null
     * when needRefresh removed the item.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made while refreshItem was null, so onCreateOptionsMenu can
     * show it once the menu exists.
     */
    private boolean startProgress;
    /**
     * Decides whether the refresh item stays in the options menu; true only for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is up; both dialog buttons reset it, and a saved true value
     * makes onCreate load the playlist with no age limit.
     */
    boolean showingTrackInfo;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Cache binding flags; onStop unbinds when either is set and then clears both.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Background reconcile of cache entries, started each time the cache service binds and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private CacheSession trackInfoLoader;
    /**
     * Looked up lazily only in the Stopped broadcast and cleared in onStop; position code handles
     * null by updating just the time text.
     */
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView trackTitle;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and texts; applyToolbarColor overwrites it from the swatch or the
     * theme.
     */
    private int currentToolbarColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set before bindService returns, so a second onStart or playTrack does not
     * bind twice while the connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches read when the context menu is built and again when an item is picked; the
     * ringtone, notification and alarm entries are added only when their switch is true.
     */
    private boolean ringtoneAllowed = false ;
    private boolean notificationAllowed = false ;
    private boolean alarmAllowed = false ;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Phase of the paused-time blink; each tick of titleBlinker shows or hides the time and flips
     * it.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread whichever thread posts them.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int rotation = -1;
    /**
     * Row to start once the service is ready, read from the launch intent; -1 means none. It is
     * consumed once, in onServiceConnected or refreshList, and reset to -1 there.
     */
    private int autoPlayTrack = -1;

    /**
     * Package-visible key for the launch intent extra that selects a row to autoplay.
     */
    static final String AutoPlayTrack = "AutoPlayTrack";
    /**
     * Keys under which onSaveInstanceState stores state that onCreate reads back; both sides must
     * use the same constants.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD7HTML = "LastBad7Html";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    /**
     * Receives the AudioService binding started in onStart or playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Playlist p;

            // The binder is expected to be this app's ServiceBinder; the service is taken from its
            // reference and null-checked below before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Refreshes title, time and buttons from the service; it does nothing unless the
            // service is set and plays this playlist.
            updatePlaybackUi();

            if (audioService != null) {
                // onStop stops the blinker, so it is restarted here if this playlist is still
                // paused when the activity comes back.
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            // If the service already holds a non-empty list that isSameAs ours, its instance is
            // adopted so both sides share one current index and state. If it holds a different
            // non-empty list, nothing is handed over and the service keeps playing that list. Only
            // a null or empty service list is replaced by ours.
            if (playlist != null && audioService != null) {
                p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter must show the adopted instance, or row highlights would
                        // follow the old copy.
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter)adapter).setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Pending autoplay runs only after the playlist is settled above. Both flags are
                // cleared so a later reconnect does not start the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding started in onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Both cache calls run before the sync task is created, so the task reads the cache
            // only after they have been made.
            cacheService.changeFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio171487_cache.dat");

            // The task gets the activity through a field rather than the implicit outer reference;
            // onStop cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio171487.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    // Blinks the elapsed time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrent != null) {
                if (titleBlinkOn) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Keeps the seek bar and elapsed time current. Each run reschedules itself 1000 ms later only
     * while the service reports playing, so the loop ends by itself on pause or stop. A position
     * of -1 shows "0:00". It is posted on the seek bar when one exists, otherwise on the time
     * view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int position;

            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Brings the cache records for every playlist row in line with the files on disk and, when the
     * service is known, with what it is playing. It runs off the UI thread and only reports
     * whether any record changed, so the list is redrawn at most once.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio171487 activity;

        @Override
        protected final Boolean doInBackground(Void... data) {
            // Set whenever a cache record is changed below; the result decides whether
            // onPostExecute redraws the list.
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;

            if (playlist != null && activity.cacheService != null) {
                String itemUri;
                String localFilePath;
                CacheItem item;
                AudioItem pItem;
                AudioCacheService cacheService2;
                CacheItem.CacheState newState;
                boolean fileExists;
                // Network policy is read once before the loop, so all rows are judged by the same
                // setting.
                boolean cachingEnabled = NetworkState.isCachingAllowed();
                boolean queueEnabled = NetworkState.isDownloadAllowed();
                boolean isPlaylist;
                AudioItem nowPlaying;

                // With a service, the loop also repairs playing states; without one, only the file
                // checks are done.
                if (audioService != null) {
                    // When the service plays another list, nowPlaying is a placeholder item, so no
                    // row of this list is taken as playing.
                    isPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    nowPlaying = isPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int c = playlist.size();
                    for (int i = 0; i < c; ++i) {
                        // Checked on every row so onStop's cancel(true) ends a long pass early.
                        if (isCancelled()) {
                            break;
                        }

                        pItem = playlist.getItem(i);

                        if (pItem != null) {
                            itemUri = pItem.uri;
                            boolean itemIsNowPlaying = pItem.isSameAs(nowPlaying);

                            if (activity.cacheService.containsItem(itemUri)) {
                                item = activity.cacheService.getItem(itemUri);

                                // A record marked downloaded is kept only if caching is enabled
                                // and its file is present; otherwise the flag is cleared. With
                                // caching disabled, fileExists stays false, so every downloaded
                                // record is unmarked.
                                if (item.downloaded) {
                                    fileExists = false;
                                    if (cachingEnabled) {
                                        if (activity.cacheService != null && item.path != null &&
                                                item.path.length() > 0) {
                                            localFilePath = activity.cacheService.getPath(item.path);
                                            File file = new File(localFilePath);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }

                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = false;

                                    if (cachingEnabled) {
                                        if (activity.cacheService != null && item.path != null &&
                                                item.path.length() > 0) {
                                            localFilePath = activity.cacheService.getPath(item.path);
                                            File file = new File(localFilePath);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }

                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(itemUri, true);
                                    } else {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = item.state;

                                // Queued records are sent for download only when downloads are
                                // allowed and the item is downloadable and not a live stream.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (pItem.isDownloadable() && !pItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(pItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylist || !itemIsNowPlaying) {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The row the service is playing gets STREAMING or PLAYING while it
                            // plays, or PAUSED; other states such as stopped leave its record
                            // alone.
                            if (isPlaylist && itemIsNowPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService2 = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService2 = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                    cacheService2.setStatus(itemUri, newState);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the on-disk checks apply; playing marks are left as
                    // they are.
                    int c = playlist.size();

                    for (int i = 0; i < c; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        nowPlaying = playlist.getItem(i);

                        if (nowPlaying != null) {
                            itemUri = nowPlaying.uri;

                            if (activity.cacheService.containsItem(itemUri)) {
                                item = activity.cacheService.getItem(itemUri);
                                if (item.downloaded) {
                                    boolean fileExists2 = false;
                                    if (cachingEnabled) {
                                        if (activity.cacheService != null && item.path != null &&
                                                item.path.length() > 0) {
                                            localFilePath = activity.cacheService.getPath(item.path);
                                            File file = new File(localFilePath);
                                            if (file.exists()) {
                                                fileExists2 = true;
                                            }
                                        }
                                    }

                                    if (!fileExists2) {
                                        activity.cacheService.setDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists2 = false;

                                    if (cachingEnabled) {
                                        if (activity.cacheService != null && item.path != null &&
                                                item.path.length() > 0) {
                                            localFilePath = activity.cacheService.getPath(item.path);
                                            File file = new File(localFilePath);
                                            if (file.exists()) {
                                                fileExists2 = true;
                                            }
                                        }
                                    }

                                    if (fileExists2) {
                                        activity.cacheService.setDownloaded(itemUri, true);
                                    } else {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService3 = activity.cacheService;
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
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

    /**
     * Applies results broadcast by Radio171487_PlaylistManager for loads, expansions, saves and
     * errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472728.Radio171487.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is treated as playing this list if it holds no list or one that
                // isSameAs the current one; only then is the loaded list handed to it below.
                boolean playlistIsService = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(Radio171487.this.playlist)) {
                        playlistIsService = true;
                    }
                }

                // Both modes are read before the playlist field is replaced, because
                // getPlaylistMode falls back to playlist.shuffleMode and would otherwise return
                // the loaded list's own mode.
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager keeps the loaded list in a static slot; null means there is nothing
                // to adopt and the screen keeps its current list.
                Playlist loadedPlaylist = Radio171487_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio171487.this.playlist = loadedPlaylist;
                    // The loaded list's own settings are overwritten: repeat comes from the stored
                    // REPEAT_MODE, and shuffle comes from getPlaylistMode.
                    Radio171487.this.playlist.repeatMode = repeatMode;
                    Radio171487.this.playlist.shuffleMode = shuffleMode;

                    // Moves the loaded list's current index onto the track the service is playing,
                    // and gives the list to the service when one is bound.
                    syncServicePlaylist(Radio171487.this.playlist);

                    refreshList();
                    // Writes the list back with the repeat and shuffle modes just applied.
                    savePlaylist();

                    if (playlistIsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app472728.Radio171487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt from the resource arrays by
                // expansion.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app472728.Radio171487.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a load, but without saving here, since the expand request
                // asked the manager to save after expanding. The progress indicator is hidden even
                // when no list came back.
                boolean playlistIsService = false;

                if (audioService != null) {
                    playlistIsService = true;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSameAs(Radio171487.this.playlist)) {
                        playlistIsService = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio171487_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio171487.this.playlist = loadedPlaylist;
                    Radio171487.this.playlist.repeatMode = repeatMode;
                    Radio171487.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Radio171487.this.playlist);

                    refreshList();

                    if (playlistIsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            } else if ("net.mivorio.dev260045.app472728.Radio171487.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app472728.Radio171487.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, since valueOf throws on
                // any other name.
                String status = intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus e = PlaylistStatus.valueOf(status);
                    switch (e) {
                        // Only an expansion error needs handling here: it ends the progress that
                        // expandPlaylist showed.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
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

    /**
     * Mirrors AudioService broadcasts on screen. Every broadcast is ignored while the service
     * plays a list other than this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be present and name a PlaybackState; valueOf throws on a
                // missing or unknown name.
                String state = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState pbState = AudioService.PlaybackState.valueOf(state);

                switch (pbState) {
                    // Playing: refresh from the service, show pause, and stop the blink with the
                    // time left visible.
                    case Playing: {
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && timeCurrent != null) {
                            titleBlinker.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    // Paused: show play and blink the elapsed time.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }

                        break;
                    }

                    // Preparing: show the new track's text at once and reset the time to "0:00",
                    // so the old position is not left on screen.
                    case Preparing: {
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && timeCurrent != null) {
                            titleBlinker.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;
                    }

                    // Stopped: the seek bar is looked up again because onStop clears the field.
                    // The title is blanked unless it already shows the no-track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (titleBlinker != null && timeCurrent != null) {
                            titleBlinker.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    default:
                        break;
                }

                // Redrawn after every state change so the row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0 when missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no-track string. While the service is stopped, a real
                // text is replaced by "" unless the title already shows no-track: with statusText
                // "Song", a broadcast "Next" shows "", but with statusText equal to no_track it
                // shows "Next".
                String text = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app472728.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a missing message leaves the title
                // unchanged.
                String errorMsg = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Builds the share text for one item. For example, title "Song", artist "A", no album and year
     * "1999" give "Song (A, 1999)". A remote item then gets a space and its uri appended. With no
     * title only the uri is used, and a null item, or one with neither title nor uri, yields an
     * empty string. A non-empty result goes through R.string.listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
        String trackName = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean needArtist = artist != null && artist.length() > 0;
                boolean needAlbum = album != null && album.length() > 0;
                boolean needYear = year != null && year.length() > 0;

                trackName = title;

                // Parentheses are added only if at least one of artist, album or year is
                // non-empty, and the parts are joined with ", " in that order.
                if (needArtist || needAlbum || needYear) {
                    trackName = title + " (";

                    if (needArtist) {
                        trackName = trackName + artist;

                        if (needAlbum) {
                            trackName = trackName + ", " + album;
                        }

                        if (needYear) {
                            trackName = trackName + ", " + year;
                        }
                    } else {
                        if (needAlbum) {
                            trackName = trackName + album;

                            if (needYear) {
                                trackName = trackName + ", " + year;
                            }
                        } else {
                            if (needYear) {
                                trackName = trackName + year;
                            }
                        }
                    }

                    trackName = trackName + ")";
                }

                if (item.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName = trackName + " ";
                    }

                    trackName = trackName + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackName = item.uri;
                }
            }
        }

        // An empty result stays empty instead of being wrapped, so callers can detect it and fall
        // back to the app name.
        trackName = trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
        return trackName;
    }

    /**
     * Stores the request first because the rationale dialog and onRequestPermissionsResult read it
     * later. With storage permission already granted it runs at once; menu type 3 is passed to
     * setAsSound as sound type 4.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        permissionSoundType = type;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            switch (permissionSoundType) {
                case 1:
                    setAsSound(permissionTrackIndex, 1);
                    break;
                case 2:
                    setAsSound(permissionTrackIndex, 2);
                    break;
                case 3:
                    setAsSound(permissionTrackIndex, 4);
                    break;
            }

            // The direct path has finished, so the pending request is cleared here.
            permissionSoundType = -1;
            permissionTrackIndex = -1;
        } else {
            // When the platform says a rationale should be shown, a confirm dialog comes first and
            // the request is made only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The sound type doubles as the permission request code
                                ActivityCompat.requestPermissions(Radio171487.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionSoundType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionSoundType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionSoundType = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                // The type doubles as request code here too, so onRequestPermissionsResult can
                // switch on 1, 2 and 3.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
    }

    /**
     * Asks the manager service to load the saved playlist file; the age limit is sent as
     * MAX_AGE_MILLISECS, and callers pass 0 or 86400000, which is 24 hours. The outcome arrives
     * later in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxTimeSinceSave) {
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio171487.PlaylistManager.action.LOAD", null, this, Radio171487_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio171487_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTimeSinceSave);
        startService(intent);
    }

    /**
     * One listener serves both buttons and tells them apart by the button id; dismissing the
     * dialog by other means goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem pItem = playlist.getItem(position);

            if (pItem != null) {
                menu.setHeaderTitle(pItem.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a telephony radio, as decided by hasTelephony.
            if (ringtoneAllowed) {
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio171487_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Shared static checker queried with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedData) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionSoundType != -1 && permissionTrackIndex != -1) {
                    setSoundWithPermission(permissionSoundType, permissionTrackIndex);
                }
            } else {
                permissionSoundType = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, returnedData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The list is handed over before the play intent, so TRACK_INDEX is read
                    // against this playlist. The index is the playlist's current one, or 0 without
                    // a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Without this list in the service, only the highlighted row moves and nothing
                // starts playing.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes, starting from the mode getPlaylistMode
                // reports, which prefers the stored preference.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or
                // mode counts as OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        Intent shareIntent;
        int itemId = item.getItemId();

        if (itemId != -1) {
            AudioItem pItem;

            switch (item.getGroupId()) {
                // The sound groups first need permission to write system settings, which on API 23
                // and later goes through the system screen, and only then the storage permission.
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }

                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }

                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }

                // Share uses the row's text from getNowPlayingText, or a line naming the app when
                // that is empty.
                case 4: {
                    if (shareAllowed) {
                        shareIntent = null;

                        if (playlist != null) {
                            AudioItem pItem2 = playlist.getItem(itemId);
                            if (pItem2 != null) {
                                String title = getNowPlayingText(pItem2);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppInfo.getAppName(this, titleResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                // pendingItem must be set before showDialog(3), because onPrepareDialog(3) reads
                // it to start the fetch.
                case 6: {
                    if (playlist != null) {
                        pItem = playlist.getItem(itemId);
                        if (pItem != null) {
                            boolean isStream = pItem.type.isLiveStream();
                            pendingItem = pItem;
                            showDialog(3);
                        }
                    }

                    break;
                }

                // Downloads a row and plays it once cached. AudioService receives a play intent
                // for this row and list, plus a pending intent that reloads the saved playlist,
                // both packed as PendingIntents for the cache service to fire. Each gets a fresh
                // request code from RequestCodes.next(), because PendingIntents that differ only
                // in extras would otherwise be treated as the same one.
                case 11:
                    if (playlist != null) {
                        pItem = playlist.getItem(itemId);

                        if ((pItem != null) && pItem.isDownloadable() && !pItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String baseName = pItem.title;

                            Intent intent2 = new Intent("net.mivorio.dev260045.app472728.audio.action.PLAY", null, this, AudioService.class);

                            intent2.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", itemId);
                            intent2.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                intent2.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent2.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_MANAGER_PREFIX", Radio171487_PlaylistManager.getActionPrefix());
                            if (baseName != null && !baseName.isEmpty()) {
                                intent2.putExtra("net.mivorio.dev260045.app472728.extra.TITLE", baseName);
                            }
                            Intent pmIntent = Radio171487_PlaylistManager.createLoadIntent(this, "Radio171487_playlist.json");
                            PendingIntent pi1 = PendingIntent.getService(this, RequestCodes.next(), pmIntent, 0);
                            intent2.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_LOAD_INTENT", pi1);

                            PendingIntent pi = PendingIntent.getService(this, requestCode, intent2, 0);

                            if (pi != null) {
                                // Download the file and start playing it once it is cached
                                if (cacheService != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // request is sent as a DOWNLOAD intent with AUTOPLAY set and
                                    // the play PendingIntent attached.
                                    cacheService.startDownload(pItem.uri, false, true, pi);
                                } else {
                                    Intent downloadIntent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", pItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY_INTENT", pi);
                                    startService(downloadIntent);
                                }

                                String eventName = getEventName();
                                String activityTitle = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download only; like the autoplay case it skips live streams and items that are
                // not downloadable.
                case 12:
                    if (playlist != null) {
                        pItem = playlist.getItem(itemId);

                        if ((pItem != null) && pItem.isDownloadable() && !pItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(pItem.uri);
                            } else {
                                String fromUri = pItem.uri;

                                intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", fromUri);
                                intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; with none bound, nothing is sent.
                case 13:
                    if (playlist != null && cacheService != null) {
                        pItem = playlist.getItem(itemId);

                        if (pItem != null) {
                            cacheService.cancelDownload(pItem.uri);
                        }
                    }
                    break;

                case 15:
                case 14:
                    int newIndex = itemId;
                    playTrack(newIndex);

                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the row is the current one of the list the service
                // is playing.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Resets a row's saved progress to 0. If it is the service's current row, playback
                // is stopped first; with no cache service bound, that is the only effect.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean stopped = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            stopped = true;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            stopped = true;
                        }

                        if (stopped) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file directly when bound, or through a DELETE intent to
                // AudioCacheService when not.
                case 19:
                    if (playlist != null) {
                        pItem = playlist.getItem(itemId);

                        if (pItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(pItem.uri);
                            } else {
                                String fromUri = pItem.uri;

                                intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", fromUri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio171487_activity_title);

        // The stub is filled with radio_controls; with an inflated id of -1 the inflated root
        // keeps the id from its layout.
        ViewStub controlView = (ViewStub) findViewById(R.id.music_controls);
        if (controlView != null) {
            controlView.setLayoutResource(R.layout.radio_controls);
            controlView.setInflatedId(-1);
            View newInflatedView = controlView.inflate();
            if (newInflatedView == null) {
                controlView.setVisibility(View.GONE);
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

        // The recycler is assumed present; later code calls recyclerView.getAdapter() without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a track-info fetch was pending at save time, so the reload below uses no age
        // limit.
        boolean hadJustCompleted;
        boolean wasShowingTrackInfo = false;

        hadJustCompleted = false;

        if (titleResId == -1) {
            titleResId = AppInfo.getAppNameResId(this);
        }

        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                hadJustCompleted = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The saved title is shown right away, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgress = savedInstanceState.getBoolean(START_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // getIntent returns the launching intent again after recreation, so this extra is read
            // only on a fresh create. -1 means no autoplay.
            autoPlayTrack = intent.getIntExtra(AutoPlayTrack, -1);

            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // While the manager is already loading or expanding, no new request is sent and its
        // broadcast will deliver the list. On a fresh create the expandable flags are computed
        // here; after recreation they came from the saved state. Progress is shown only for
        // expansion.
        if (Radio171487_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio171487_track_types, R.array.Radio171487_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio171487_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio171487_track_types, R.array.Radio171487_track_files);

            // For an expandable list the saved file is loaded: with no age limit when dialog state
            // is being restored, otherwise only if it is under 24 hours old.
            if (playlistExpandable) {
                needRefresh = true;
                long timeSinceSave = (showingTrackInfo || hadJustCompleted) ? 0 : 86400000L;
                loadPlaylist(timeSinceSave);
            } else {
                // A plain list is built straight from the resource arrays, with the same folder,
                // id and repeat mode that expandPlaylist uses.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);

                pb.folder = "Radio171487/" + "radio_playlist_472728_260045_171487";
                Playlist.PlaylistBuilder builder = pb.addTracks(this,
                        R.array.Radio171487_track_files,
                        R.array.Radio171487_track_titles,
                        R.array.Radio171487_track_descriptions,
                        R.array.Radio171487_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;

                String id = getClass().getName();
                builder.id = id;

                playlist = builder.build();
                refreshList();
            }
        }

        // Hardware volume keys act on the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adView);

        Display dsp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (dsp != null) {
            rotation = dsp.getRotation();
        }

        // -1 asks applyToolbarColor to take the colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        android.support.v7.app.AlertDialog.Builder bldr;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                bldr = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = bldr.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
                break;

            case 3:
                ProgressDialog popup = new ProgressDialog(this);
                popup.setMessage(getString(R.string.getting_track_info));
                popup.setIndeterminate(true);
                // Cancelling the spinner stops the fetch and removes dialog 3, but only when a
                // task is running.
                popup.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = popup;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                showRefreshProgress();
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

        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adView);
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isKnown;
        isKnown = true;

        Intent intent;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    isKnown = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    isKnown = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    isKnown = false;
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isKnown = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                isKnown = false;
                break;

            // Always answers with the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Saves the list scroll position first, since expanding replaces the list and
            // refreshList scrolls back to the saved row.
            case R.id.refresh:
                savePosition();
                expandPlaylist();

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
               break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Prefers the service's text, treating the no-track string as no title, and appends
            // the uri of a remote current item. Without a current service track it uses the
            // playlist's current item, already wrapped by getNowPlayingText; an empty result falls
            // back to naming the app.
            case R.id.share: {
                String title = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, title);
                    } else {
                        title = "";
                    }

                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null) {
                        if (nowPlaying.isRemote()) {
                            if (title.length() > 0) {
                                title = title + " ";
                            }

                            title = title + nowPlaying.uri;
                        }
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    title = getNowPlayingText(playlist.getCurrentItem());
                } else {
                    title = "";
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, titleResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                break;
            }

            default:
                isKnown = false;
                break;
        }

        return isKnown ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = "";
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }

                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                            // The scroll is posted so it runs after layout, when the description
                            // has a height to scroll within.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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

            // Live streams fetch stream info unless their uri equals lastBadHtml, in which case
            // empty info is shown directly. Assets are read through a file descriptor, and any
            // other item through StreamInfoTask on its uri.
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask2 task = new StreamInfoTask2(new Radio171487StreamListener(this, item));
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                        break;
                    }

                    pendingItem = item;
                    Radio171487TrackInfoCallback audioListener = new Radio171487TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(audioListener);
                        pendingTask = task;

                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder is prefixed when set: folder "F" and uri
                            // "track.mp3" open "F/track.mp3".
                            String filename = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // info dialog is shown through a posted runnable.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio171487ShowInfoRunnable(this, item));
                            }
                        }
                        break;
                    }

                    StreamInfoTask task = new StreamInfoTask(audioListener);
                    pendingTask = task;
                    task.execute(new String[]{item.uri});
                } else {
                    // Without a pending item there is nothing to fetch, so the spinner dialog is
                    // removed and the user is told.
                    if (handler != null) {
                        handler.post(new Radio171487ErrorRunnable(this));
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionSoundType = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio171487_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD7HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS, startProgress);
        outState.putBoolean(NEED_REFRESH, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        Intent intent;

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binding uses the START action with player type 3.
            intent = new Intent("net.mivorio.dev260045.app472728.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app472728.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev260045.app472728.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev260045.app472728.Radio171487.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app472728.Radio171487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app472728.Radio171487.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev260045.app472728.Radio171487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev260045.app472728.Radio171487.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Usually a no-op until onServiceConnected sets the service, which calls it again.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio171487_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        if (audioReceiver != null) {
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

        // With trackTitle null, updatePlaybackUi sets the title again from the service on return.
        trackTitle = null;
        seekBar = null;

        hideRefreshProgress();

        // The blinker is started again by onServiceConnected when the service is still paused.
        if (titleBlinker != null && timeCurrent != null) {
            titleBlinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int font) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(font);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        String eventName = "Radio".toLowerCase();
        eventName = eventName + "_event";
        return eventName;
    }

    /**
     * Seeds the manager with an empty list carrying this screen's folder, id and modes, then asks
     * it to expand the resource arrays and save afterwards. Progress stays up until an EXPANDED
     * broadcast or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio171487.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio171487_PlaylistManager.class);

        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.folder = "Radio171487/" + "radio_playlist_472728_260045_171487";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        pb.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        pb.repeatMode = repeatMode;
        String id = getClass().getName();
        pb.id = id;

        // The seed is stored in the manager's static slot before the service is started.
        Radio171487_PlaylistManager.setLoadedPlaylist(pb.build());

        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID", R.array.Radio171487_track_files);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio171487_track_titles);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio171487_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio171487_track_types);

        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio171487_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, scrolls to the row
     * savePosition stored, then handles pending autoplay. Autoplay starts only when the service is
     * stopped, or paused on another list, so a list already playing here is not restarted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        SharedPreferences prefs;
        int c;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio171487));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            c = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(c);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playlistIsServices = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsServices)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayFirst) {
                    boolean playlistIsServices = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsServices)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing is pending, so the flags are left as they are.
                    return;
                }
                autoPlayFirst = false;
            }
        }
    }

    // Brings the track selection of a freshly loaded playlist in line with what the service plays
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When callers reach this method, the playlist field already holds newPlaylist. If the
        // service's list is a different object that isSameAs fails for, the method returns without
        // touching the service. Otherwise the service's index is kept when it still points at the
        // playing item, or the item is searched for by identity and then by uri: a service index
        // of 2 whose track now sits at row 5 becomes 5. The player state is copied and the list
        // handed to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            index = newPlaylist.indexOf(nowPlaying);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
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
     * Before API 23 writing settings needs no runtime grant, so this is true; from 23 it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (Settings.System.canWrite(this)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * A null uri gives false, so such a stream shows empty info without a fetch; with lastBadHtml
     * null, any non-null uri gives true.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows progress in the refresh action view, or defers it through startProgress until
     * onCreateOptionsMenu has the item.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    /**
     * Clears a deferred request as well, so a later menu build does not show stale progress.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgress = false;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package; the result
     * returns to onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(final int type, int i) {
        permissionSoundType = type;
        permissionTrackIndex = i;

        String msg = getString(R.string.write_settings_permission_request);

        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app472728"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionSoundType = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionSoundType = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Clears the fetch state and does the UI work in a posted runnable, so it runs on the main
     * thread whatever thread the fetch callback uses.
     */
    void showTrackInfo(final AudioItem pItem, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Stream info is used only when it is not the shared empty instance: the song
                    // title goes under the item title after a blank line, and the online status,
                    // listener counts and bitrate become the stream section.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String separator;
                        String description;

                        separator = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = pItem.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = pItem.title;
                        }

                        description = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        description = description + separator;
                        description = description + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                        description = description + separator;
                        description = description + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
                        description = description + separator;
                        description = description + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
                        description = description + separator;
                        description = description + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));

                        trackInfoShoutcast = description;
                    } else {
                        String description;

                        trackInfoTitle = pItem.title;
                        description = "";

                        trackInfoShoutcast = description;
                    }

                    // Artist, album and year are blanked, so those sections are hidden in the
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastHtml(pItem.uri);
                }
            });
        }
    }

    /**
     * Type is 1, 2 or 4. External storage must be mounted, the row valid and not a live stream,
     * and a ringtone also needs telephony; the work is then handed to SetRingtoneService with the
     * item, folder and type.
     */
    private void setAsSound(int index, int type) {
        String state;

        state = Environment.getExternalStorageState();
        boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(state);

        if (hasExternalStorage) {
            if (playlist != null) {
                AudioItem pItem = null;

                if (playlist.isValidIndex(index)) {
                    pItem = playlist.getItem(index);
                }

                if (pItem != null) {
                    if (pItem.type.isLiveStream()) {
                        String typeName = getSoundTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_ITEM", pItem);
                    intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only 1, 2 and 4 are valid and any other value throws; menu type 3 is turned into 4 before
     * reaching here.
     */
    private String getSoundTypeName(int type) {
        int typeNameResId;

        switch (type) {
            case 1:
                typeNameResId = R.string.ringtone;
                break;
            case 2:
                typeNameResId = R.string.notification_sound;
                break;
            case 4:
                typeNameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        String typeName = getString(typeNameResId);
        return typeName;
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(text);
        }
    }

    /**
     * Moves the selection, then plays only when the adapter has an item at that index and the
     * service is known. If the connection flag is down, the play intent is reused to bind again;
     * otherwise the screen is refreshed at once. trackTitle is cleared so the title is read again
     * from the service.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem pItem = null;
        if (adapter != null) {
            pItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if (pItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", trackIndex);
            startService(i);

            trackTitle = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The manager saves whatever sits in its static slot, so the current list is placed there
     * before the SAVE request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio171487.PlaylistManager.action.SAVE", null, this, Radio171487_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio171487_playlist.json");
        Radio171487_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Repeat and shuffle modes live in this shared file, apart from the activity preferences that
     * savePosition uses.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app472728." + "AudioActivity", 0);
    }

    /**
     * A stored name must match a RepeatMode constant; with none stored the mode is OFF.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String saved = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return saved != null ? Playlist.RepeatMode.valueOf(saved) : Playlist.RepeatMode.OFF;
    }

    /**
     * Looks in order at the stored preference, the playlist, the service's mode, and finally
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (saved != null) {
            mode = Playlist.ShuffleMode.valueOf(saved);
        }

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

    /**
     * Sets the mode on both the local list and the service's list, which may be the same object,
     * and commits it synchronously so the next getPlaylistMode sees it.
     */
    private void setPlaybackMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }

        if (p != null) {
            p.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                String mode = shuffleMode.name();
                editor.putString("PLAYLIST_MODE", mode);
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Applies the mode to the service and the playlist, then commits it under REPEAT_MODE, where
     * getStoredRepeatMode reads it when a list is loaded.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                String mode = repeatMode.name();
                editor.putString("REPEAT_MODE", mode);
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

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

    private void setTimeText(String timeText) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(timeText);
        }
    }

    /**
     * Shows pause only when asked to and the service plays this list; otherwise shows play. The
     * two buttons are never visible together.
     */
    private void updatePlayPauseButtons(boolean show) {
        show = show && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the service plays this list. Sets the title only if the title view is
     * not cached, shows the position or "0:00", starts the progress loop while playing, and sets
     * the buttons.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitle == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrent != null) {
                    timeCurrent.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * A colour of -1 takes the theme's text colour; if the theme attribute is missing, the
     * previous colour is kept. The play, pause and stop icons and both texts are tinted with
     * currentToolbarColor.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                currentToolbarColor = color;
            }
        } else {
            currentToolbarColor = color;
        }

        ImageView imageView;

        toolbarTextColor = currentToolbarColor;

        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), currentToolbarColor);
        }

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(currentToolbarColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(currentToolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(currentToolbarColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(currentToolbarColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(currentToolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, under listIndex for refreshList,
     * along with the player state and current track.
     */
    private void savePosition() {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1) {
                i = 0;
            }
            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    if (playlist != null) {
                        // playlist.playerState is read without a null check, so it must always
                        // be set.
                        editor.putString("playerState", playlist.playerState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's list isSameAs this
     * one.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
                result = true;
            }
        }
        return result;
    }
}
