/*
 * Shows a list of audio tracks built from resource arrays, plays them through a bound playback
 * service and mirrors that service's state in a control bar and the list rows. onCreate either
 * builds the playlist directly or asks Radio190665_PlaylistManager to load or expand it; the
 * answer comes back as a local broadcast that replaces the playlist field. When the playback
 * connection completes, the activity and service agree on one playlist, and a pending auto-play
 * request is carried out. Between onStart and onStop, receivers turn service broadcasts into UI
 * updates, and a background task reconciles cache entries with files on disk. Context menu items
 * cover ringtone setting (with permission flows), sharing, cache downloads and a track info
 * dialog.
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
 * Acts as the click listener for the control buttons and as the row-click and context-menu
 * listener for PlaylistAdapter, which receives this activity three times when refreshTrackList
 * creates it. Service bindings and broadcast receivers are set up in onStart and torn down in
 * onStop, so the receivers and connection callbacks only run while the activity is started.
 */
public class Radio190665 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Constants
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Keys for the saved instance state bundle. GETTING_TRACK_INFO holds the track whose info was
     * being fetched, so a recreated activity can resume the request; the others hold the dialog
     * text, its scroll offset and the refresh-spinner flags.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue a
     * ringtone request once the user returns.
     */
    private static final int REQUEST_SETTINGS_TO_FILE = 50;

    /**
     * Ids for the managed dialogs; showDialog with either id goes through onCreateDialog once and
     * onPrepareDialog on each show.
     */
    private static final int PLAYER_TRACK_INFO_DIALOG_ID = 2;
    private static final int PLAYER_TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    /**
     * Context menu group ids. Each menu item's item id is the row index, so onContextItemSelected
     * uses the group to pick the action and the item id to pick the track.
     */
    private static final int MENU_GROUP_AUDIO_RINGTONE = 1;
    private static final int MENU_GROUP_AUDIO_NOTIFICATION = 2;
    private static final int MENU_GROUP_AUDIO_ALARM = 3;
    private static final int MENU_GROUP_AUDIO_SHARE = 4;
    private static final int MENU_GROUP_AUDIO_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_PLAY_NOW = 11;
    private static final int MENU_GROUP_CACHE_SAVE = 12;
    private static final int MENU_GROUP_CACHE_CANCEL = 13;
    private static final int MENU_GROUP_PLAYLIST_PLAY_NOW = 14;
    private static final int MENU_GROUP_PLAYLIST_PLAY_LATER = 15;
    private static final int MENU_GROUP_PLAYLIST_PAUSE = 16;
    private static final int MENU_GROUP_PLAYLIST_STOP = 17;
    private static final int MENU_GROUP_PLAYLIST_REWIND = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    private static boolean defaultEnabled = true;

    // Application
    int appId = -1;

    // Action bar color
    private int toolbarColor;

    // Audio
    private String statusText;
    /**
     * The activity's playlist. When the service already holds the same list, this field is
     * replaced by the service's own object so index changes made by either side are seen by both.
     */
    private Playlist playlist;
    private AudioService audioService;  // Interface to the service - null when unbound
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Guard against binding the cache service twice in onStart; onStop unbinds when either flag is
     * set, covering a bind that has not yet connected.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;        // Interface to the service - null when unbound
    private CacheSession cacheStatusHelper;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started on each cache connection and kept here only so onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Read and flipped on each blink tick; true means the next tick shows the time view.
     */
    private boolean blinkVisible = false;
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent, or -1 for none. It is consumed once, either in
     * onServiceConnected or in refreshTrackList, and reset to -1 there.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the track resources need expansion by the playlist manager; decides whether onStop
     * saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both the playlist and the service are ready; onCreate
     * clears it.
     */
    private boolean autoPlayPending;

    // Track info
    private View trackInfoView;
    /**
     * True while the track info dialog should be shown; saved across recreation and cleared by the
     * dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can stop it;
     * showTrackInfo clears it when the result arrives.
     */
    MetadataTask trackInfoLoader;
    /**
     * Text shown by the track info dialog. showTrackInfo fills these, onPrepareDialog copies them
     * into views, and onSaveInstanceState preserves them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The item whose info the progress dialog is fetching. It must be set before showDialog for
     * the progress dialog, because onPrepareDialog reads it to start the right task.
     */
    AudioItem pendingTrack;
    /**
     * Compared by isMetadataChanged to decide whether a live stream's info needs fetching;
     * restored from the saved state.
     */
    volatile String lastBadHtml;

    // Refresh action properties
    private boolean needRefreshAction;            // Does this activity support Refresh
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu consumes it.
     */
    private boolean startProgressWhenActionReady;

    // GUI
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * Looked up in onCreate; refreshTrackList, the receivers and playTrack read its adapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;

    /**
     * Created lazily by showToast and reused for later messages.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyToolbarTheme, which runs at the end of onCreate and again from
     * onToolbarSwatchReady.
     */
    private int tintColor = -536870913;
    private int themedTintColor = -536870913;

    /**
     * serviceBound is true only between a completed connection and onStop or a disconnect;
     * bindRequested covers the gap after bindService is called, so onStart and playTrack do not
     * bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags gate both which context menu items onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Track index waiting for a permission result, or -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Also used as the runtime permission request code, which onRequestPermissionsResult maps back
     * to a ringtone type.
     */
    private int pendingPermissionType = -1; // 1 = ringtone, 2 = notification, 3 = alarm

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there.
     */
    private final Handler handler = new Handler();

    /**
     * View references found lazily with findViewById; some are reset to null so the next use looks
     * them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Receives the playback service. On connect it adopts or supplies the playlist, then runs any
     * pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference whose get can yield null, which is why later steps
            // test audioService before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshes title, time and buttons from the service before playlist adoption, using
            // whatever the service is playing now.
            updateProgress();

            // Resumes the paused blink, which onStop stopped.
            if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if (playlist != null && audioService != null)
            {
                // A service with a non-empty list keeps it; the activity switches to that object
                // only when it is the same list. Otherwise the activity's list is handed to the
                // service.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Adopt the service's playlist when it is the same list
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Sharing one object lets the service's current index show in the rows
                        // without further syncing.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter must point at the adopted object too, or the rows would read
                        // the old list.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // The service had no list or an empty one, so it takes the activity's.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the intent wins over autoPlayPending; both are cleared so
                // reconnecting later does not replay.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                // Without an explicit track, a pending auto-play starts the first row.
                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Same reference pattern as the playback connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The cache file is selected first, then this activity's own cache file is merged into
            // it; the sync task below relies on that merged state.
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio190665_cache.dat");

            // A new task is needed per connection because an AsyncTask can execute only once; the
            // activity reference is set before execute so doInBackground can read it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio190665.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Marks the cache service as gone so onStart will bind again.
            cacheBound = false;
            cacheStatusHelper = null;
        }
    };

    // Toggles the visibility of the time display while paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // The time view may not be found yet; the tick then does nothing.
            if (currentTimeView != null)
            {
                // Shows the view when the flag is set and hides it otherwise, then flips the flag,
                // so successive ticks alternate.
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the playback position once per second while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // With no service nothing is updated and the runnable is not reposted.
            if (audioService != null)
            {
                // With a seek bar both the bar and the time text move; without one only the text
                // does.
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position, shown as 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // Reposts itself one second later only while the service reports playing, so
                    // pausing or stopping ends the loop on the next tick.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Radio190665.this.progressUpdater, 1000L);
                    return;
                }

                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");

                // Same one-second loop, scheduled on the time view instead of the seek bar.
                if (audioService.isPlaying())
                    currentTimeView.postDelayed(Radio190665.this.progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the share text. Example: title "Song", artist "A", no album, year "1999" gives "Song
     * (A, 1999)". A stream also appends a space and its uri. An empty title falls back to the uri
     * alone. If there is neither, the result is "" so the caller's fallback applies.
     */
    private String describeTrack(AudioItem item)
    {
        String description = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parentheses are added only when at least one detail is present, with commas only
                // between present parts; artist missing, album "B", year "2001" gives "Song (B,
                // 2001)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                            title += ", " + album;

                        if (hasYear)
                            title += ", " + year;
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            title += album;

                            if (hasYear)
                                title += ", " + year;
                        }
                        else
                        {
                            if (hasYear)
                                title += year;
                        }
                    }

                    title += ")";
                }

                // Remote items also carry their uri so the recipient can open the stream.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }

                description = title;
            }
            else
            {
                // With no title the uri alone is used; with neither, description stays "".
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    description = item.uri;
            }
        }

        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Registered on the local broadcast manager in onStart and removed in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        // Methods
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Broadcasts are ignored while the service plays another list or is not connected, so
            // the controls reflect only this activity's playlist.
            if (!isCurrentPlaylist())
                return;

            // The state extra must be a PlaybackState constant name; Enum.valueOf throws for any
            // other value, including null.
            if ("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED".equals(action))
            {
                // An audio State has changed

                String stateString = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 0);

                // Update GUI
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    // Shows the pause button, stops blinking and resets the time before playback
                    // starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Clears progress and restores the play button.
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();

                        // Blanks the title unless it already shows the no-track text, so that text
                        // survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        // updateProgress restarts the one-second position loop.
                        updateProgress();
                        updatePlayControls(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // The play button returns and the time starts blinking until playback
                        // resumes.
                        updatePlayControls(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Update icons next to tracks in the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Redraws all rows so each row's play-state icon matches the new state.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Position broadcasts move the bar, when present, and the time text in one
                    // step.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no-track message. A non-empty text is blanked when the
                // service is stopped and the title is not the no-track text, which keeps the
                // Stopped branch's empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";

                setTrackTitle(nowPlayingText);
            }
            else if ("net.mivorio.dev260045.app472728.broadcast.ERROR".equals(action))
            {
                // Errors replace the title only when a message is present.
                final String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        // Methods
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        // Methods
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Called on the main thread in response to an asynchronous execution

            final String action = intent.getAction();

            if (!"net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "net.mivorio.dev260045.app472728.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's answers to the load, expand and save requests sent by
     * loadPlaylist, expandPlaylist and savePlaylistFile.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        // Methods
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Called on the main thread in response to an asynchronous operation

            final String action = intent.getAction();

            if ("net.mivorio.dev260045.app472728.Radio190665.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, because it compares the
                // service's list with the old one.
                boolean autoUpdate = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Repeat mode comes from preferences. Shuffle comes from getDefaultShuffleMode,
                // which reads the current (old) playlist first, so the old list's shuffle mode
                // carries over.
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();

                // The manager hands results over through a static field rather than the intent.
                Playlist loadedPlaylist = Radio190665_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keep the State of the playlist that is currently playing
                    syncServicePlaylist(playlist);

                    // Rebuilds or updates the adapter and may start a pending auto-play.
                    refreshTrackList();

                    // Writes the loaded list back, which also resets the shared playlist to this
                    // object.
                    savePlaylistFile();

                    // The service takes the new list only if it had none or was playing the same
                    // list.
                    if (autoUpdate)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Restores time, title, buttons and blinking for the new object.
                    updateProgress();

                    if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if ("net.mivorio.dev260045.app472728.Radio190665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app472728.Radio190665.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as a load, minus the save: the expand request already asked the
                // manager to save after expanding.
                boolean autoUpdate = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();

                Playlist expandedPlaylist = Radio190665_PlaylistManager.getSharedPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keep the State of the playlist that is currently playing
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    if (autoUpdate)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops whether or not an expanded list came back.
                hideRefreshMenuItem();
            }
            else if ("net.mivorio.dev260045.app472728.Radio190665.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must name a PlaylistStatus constant; valueOf throws otherwise.
                String status = intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        // Only an expansion error stops the spinner; load and save errors leave
                        // the UI unchanged.
                        case ERROR_EXPANDING:
                            hideRefreshMenuItem();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            // Do nothing -- ignore this notification
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries for every playlist item with the files on disk and with playback,
     * off the main thread. It returns whether anything changed so onPostExecute can refresh the
     * rows.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Assigned by cacheConnection before execute.
         */
        Radio190665 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Takes the playlist reference once, so a replacement during the run does not switch
            // lists mid-loop.
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;

            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Whether caching and downloading are currently allowed; these decide whether
                // cached files count and whether queued items start.
                boolean autoCache = NetworkState.isCachingAllowed();
                boolean autoQueue = NetworkState.isDownloadAllowed();

                // Loop through the files
                if (activity.audioService != null)
                {
                    // forService is true when the service plays this list; otherwise an empty item
                    // is used in place of the service's current item.
                    boolean forService = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem = forService ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = currentPlaylist.size();
                    // Stops early when the task is cancelled, as onStop does.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean forItem = item.isSameAs(serviceItem);

                            if (activity.audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // An entry flagged downloaded is cleared when caching is off or
                                // its file is gone.
                                if (cacheItem.downloaded)
                                {
                                    // Make sure it is still around
                                    if (!(autoCache && activity.isCachedFile(cacheItem.path)))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED state without the downloaded flag is confirmed
                                    // if the file exists and caching is allowed, otherwise reset
                                    // to NONE.
                                    if (autoCache && activity.isCachedFile(cacheItem.path))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream.
                                if (autoQueue && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!forService || !forItem))
                                {
                                    // A playing or streaming marker left on an item the service is
                                    // not playing now becomes STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The item the service is on gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused.
                            if (forService && forItem)
                            {
                                // Update the item while it is playing or paused
                                if (activity.audioService.isPlaying())
                                {
                                    activity.audioCacheService.setStatus(uri,
                                            activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    modified = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the downloaded flags and states are
                    // reconciled.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    // Make sure it is still around
                                    if (autoCache && activity.isCachedFile(cacheItem.path))
                                        continue;

                                    activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (autoCache && activity.isCachedFile(cacheItem.path))
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                else
                                {
                                    // Entries in any other state are left alone.
                                    continue;
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Object resultObject)
        {
            // A cancelled task touches no views.
            if (!isCancelled())
            {
                boolean modified = ((Boolean)resultObject).booleanValue();
                // Rows are redrawn only when an entry changed.
                if (modified && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
            // Do nothing
        }
    }

    private boolean isMetadataChanged(String metadata)
    {
        // True for any non-null value that differs from lastBadHtml; when lastBadHtml is null
        // every non-null value counts as changed.
        return (metadata != null) && !(metadata.equals(lastBadHtml));
    }

    private boolean isCachedFile(String path)
    {
        // True only when the cache service is bound and the path resolves to an existing file.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * Stores the type and row first so they survive the asynchronous permission flow. The type
     * doubles as the permission request code: 1 ringtone, 2 notification, 3 alarm.
     */
    private void setRingtoneWithPermission(int type, int trackIndex)
    {
        // type == 1 ---> ringtone
        // type == 2 ---> notification sound
        // type == 3 ---> alarm sound

        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        // With storage permission already granted the sound is set at once and the pending values
        // are cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            switch (type)
            {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
        else
        {
            // After an earlier refusal the rationale dialog is shown first; OK asks again and
            // cancel clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Need to explain to the User why this permission is needed and let them try again
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type is the request code, so
                                // onRequestPermissionsResult knows which sound to set.
                                ActivityCompat.requestPermissions(Radio190665.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(rationale, clickListener, cancelListener);
            }
            else
            {
                // The first request goes straight to the system prompt.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
    }

    private void requestWriteSettings(int type, int trackIndex)
    {
        // Kept so onActivityResult can continue with the same type and row after the settings
        // screen closes.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri makes the settings screen open for this app's entry.
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app472728"));
                        // onActivityResult handles REQUEST_SETTINGS_TO_FILE.
                        startActivityForResult(intent, REQUEST_SETTINGS_TO_FILE);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    private void setRingtone(int trackIndex, int ringtoneType)
    {
        // Checks run in order and each failure shows a toast and returns: storage mounted,
        // playlist present, valid row, not a live stream, and telephony for ringtones.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An out-of-range index yields null instead of calling getItem.
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs a phone; notification and alarm sounds are still allowed.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The work is done by SetRingtoneService, which receives the item, the playlist's folder
        // and the sound type.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            default:
                // Only the three RingtoneManager types are accepted.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    private static String getEventName()
    {
        // Lowercases "Radio" and appends the suffix, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

// Implementation - GUI

    private void updatePlayControls(boolean playingRequested)
    {
        // The pause button shows only when playing was requested and the service holds this list;
        // otherwise the play button shows.
        boolean playing = playingRequested && isCurrentPlaylist();

        // Looked up on first use and cached.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void setTimeText(String text)
    {
        // Cached after the first lookup; text is dropped when the view does not exist.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTrackTitle(String text)
    {
        // Stored even without a view so onSaveInstanceState can keep it and the Stopped branch can
        // compare it.
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void startBlinking()
    {
        // Starts the alternating show and hide of the time view.
        if (blinkController != null)
            blinkController.start();
    }

    private void stopBlinking()
    {
        // When the view exists, the timer stops and the view is made visible, so a blink cannot
        // leave it hidden.
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        // Puts the bar and the time text back to the start.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);

        setTimeText("0:00");
    }

    private void applyToolbarTheme(int color)
    {
        // A color of -1 asks for the toolbar theme's text color; if that theme attribute is
        // missing, tintColor keeps its previous value.
        if (color == -1)
        {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                tintColor = color;
            }
        }
        else
        {
            tintColor = color;
        }

        // Derived from tintColor and the toolbar theme when one is defined.
        themedTintColor = tintColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            themedTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), tintColor);

        // Applies the tint to the play, pause and stop images and to the title and time text.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(tintColor);

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setTextColor(tintColor);

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null)
            stopImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    private void refreshTrackList()
    {
        // Nothing is done before onCreate has found the list view.
        if (recyclerView == null)
            return;

        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio190665));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the list position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        // Scrolls back to the row saved by saveStatusPrefs, or row 0 when none was saved.
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Auto-play needs both a playlist and a connected service; otherwise the flags wait for
        // onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: playback starts when the service is stopped, or when
                // it is paused on another list. A list paused on this same playlist is left
                // paused.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);

                // The explicit track is consumed even when it was not played.
                autoPlayTrack = -1;
            }
            else
            {
                // With nothing pending there is no flag to clear.
                if (!autoPlayPending)
                    return;

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }

            autoPlayPending = false;
        }
    }

// Implementation - Track info

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // The fetch has finished, so the loader and pending item no longer apply.
        trackInfoLoader = null;
        pendingTrack = null;

        if (handler == null)
            return;

        // The dialog work is posted so it runs on the handler's thread whichever thread delivers
        // the result.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The progress dialog is removed, not just dismissed, so the next request creates
                // it afresh.
                removeDialog(PLAYER_TRACK_INFO_PROGRESS_DIALOG_ID);

                // Without stream info only the item's title is shown and the stream section stays
                // empty.
                if (info == null || info == ShoutcastInfo.empty())
                {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                else
                {
                    String lineSeparator = System.getProperty("line.separator");
                    // A current song title follows the item title after a blank line; item
                    // "Station" with song "Tune" gives "Station", two line breaks, then "Tune".
                    trackInfoTitle = info.getSongTitle().length() > 0 ? (item.title + lineSeparator + lineSeparator + info.getSongTitle()) : item.title;

                    // A non-zero status reads as online.
                    String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    String listeners = getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                    String peakListeners = getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
                    String maxListeners = getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
                    String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));

                    // Five lines: status, listeners, peak, maximum and bitrate.
                    trackInfoShoutcast = status + lineSeparator + listeners + lineSeparator + peakListeners + lineSeparator + maxListeners + lineSeparator + bitrate;
                }
                // These sections are hidden by onPrepareDialog because they are empty.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                // showDialog triggers onPrepareDialog, which copies the fields above into the
                // views.
                showDialog(PLAYER_TRACK_INFO_DIALOG_ID);

                isMetadataChanged(item.uri);
            }
        });
    }

    private void updateProgress()
    {
        // Nothing changes unless the service plays this activity's list.
        if (audioService != null && isCurrentPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                // The title is set only when the view reference is not cached, as after onStop or
                // playTrack, so a broadcast-set title is not overwritten.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                // Starts the one-second loop while playing.
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            }
            else
            {
                setTimeText("0:00");
            }

            // Buttons follow the service's actual playing state.
            updatePlayControls(audioService.isPlaying());
        }
    }

    private void playTrack(int index)
    {
        // The index is set on the playlist even if the service call below is skipped.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The row's item must exist in the adapter and the service must be connected, or nothing
        // is started.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            // The service gets this list before the play intent so the index refers to it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Playback starts through a service intent carrying the row index.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Cleared so updateProgress looks the view up again and writes the new title.
            trackTitleView = null;

            // When not yet bound, the same intent is used to bind; the connection callback then
            // refreshes the UI instead of updateProgress.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateProgress();
        }
    }

    // Keeps the service's playlist in step with a newly loaded copy of the same list
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no service or no new list, nothing changes.
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                // If the service holds the activity's current object, no index mapping is needed
                // and only the state and list are copied.
                if (!serviceList.equals(playlist))
                {
                    // A different list leaves the service untouched, returning before setPlaylist.
                    if (!serviceList.isSameAs(newPlaylist))
                        return;

                    int index = serviceList.getCurrentIndex();
                    // When the service's index does not point at its current item, the item is
                    // found in the new list, first by identity and then by uri; no current item
                    // gives -1.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index not found leaves the new list's index as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new list takes over the player state so rows show the right icon.
                newPlaylist.playerState = audioService.getState();
            }

            // Runs even when the service had no list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative positions are ignored.
        if (index < 0)
            return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Menu entries are added only for a valid row index.
        Playlist p = this.playlist;
        if (p != null && p.isValidIndex(index))
        {
            AudioItem item = p.getItem(index);
            if (item != null)
            {
                // Track info is offered only when the row has an item; otherwise the header is
                // generic.
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_AUDIO_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs both the flag and telephony, matching the check in setRingtone.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(MENU_GROUP_AUDIO_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(MENU_GROUP_AUDIO_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(MENU_GROUP_AUDIO_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(MENU_GROUP_AUDIO_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int menuItemId = item.getItemId();        // index of item in the list

        // Items without a row index go to the base class.
        if (menuItemId == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            // Each sound type first needs the write-settings permission; if it is missing the user
            // is sent to the settings screen and the request resumes in onActivityResult.
            case MENU_GROUP_AUDIO_RINGTONE:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, menuItemId);
                    else
                        requestWriteSettings(1, menuItemId);

                    return true;
                }
                break;

            case MENU_GROUP_AUDIO_NOTIFICATION:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, menuItemId);
                    else
                        requestWriteSettings(2, menuItemId);

                    return true;
                }
                break;

            case MENU_GROUP_AUDIO_ALARM:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, menuItemId);
                    else
                        requestWriteSettings(3, menuItemId);

                    return true;
                }
                break;

            case MENU_GROUP_AUDIO_SHARE:
                // Builds a plain-text share of the row; an empty description falls back to the app
                // name.
                if (shareAllowed)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuItemId);
                        if (audioItem != null)
                        {
                            String shareMessage = describeTrack(audioItem);
                            if (shareMessage.length() == 0)
                                shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case MENU_GROUP_AUDIO_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();

                        // Set before showDialog because onPrepareDialog reads it to start the
                        // fetch.
                        pendingTrack = audioItem;
                        showDialog(PLAYER_TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                }
                // The item is consumed even when no track info could be started.
                return true;

            case MENU_GROUP_CACHE_PLAY_NOW:
                 if (playlist != null)
                 {
                     AudioItem audioItem = playlist.getItem(menuItemId);
                     // Play-now downloads the track and plays it when the download finishes; live
                     // streams and items that cannot be downloaded are skipped.
                     if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                     {
                         // Distinct request codes keep each PendingIntent from matching, and
                         // replacing, an earlier one.
                         int requestCode = RequestCodes.next();

                         Playlist localPlaylist = playlist;
                         String trackTitle = audioItem.title;

                         // Start playing the track after it downloads
                         Intent playIntent = new Intent("net.mivorio.dev260045.app472728.audio.action.PLAY", null, this, AudioService.class);
                         playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", menuItemId);
                         playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);

                         // The playlist id and manager prefix let the service find the list when
                         // the download completes.
                         if (localPlaylist != null)
                             playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_ID", localPlaylist.id);
                         playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_MANAGER_PREFIX", Radio190665_PlaylistManager.getActionPrefix());

                         // Also specify the track title here, as a failsafe
                         if (trackTitle != null && !trackTitle.isEmpty())
                             playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TITLE", trackTitle);

                         // Include load intent as a backup so track will be restored if playlist has not been saved yet
                         Intent loadIntent = Radio190665_PlaylistManager.createLoadIntent(this, "Radio190665_playlist.json");
                         // A separate request code for the load intent keeps it apart from the
                         // play intent.
                         playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                         PendingIntent playPI = PendingIntent.getService(this, requestCode, playIntent, 0);
                         // Without a PendingIntent the download would have nothing to call, so the
                         // action stops with a toast.
                         if (playPI == null)
                         {
                             Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                             return true;
                         }

                         // Start the download and have it start playing the selection
                         if (audioCacheService != null)
                         {
                             // A bound cache service is called directly; otherwise the same
                             // request is sent as a service intent.
                             audioCacheService.startDownload(audioItem.uri, false, true, playPI);
                         }
                         else
                         {
                             Intent download = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                             download.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", audioItem.uri);
                             download.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", true);
                             download.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY_INTENT", playPI);
                             startService(download);
                         }

                         getEventName();
                         getActivityTitleForAnalytics();
                     }
                 }
                 return true;

            case MENU_GROUP_CACHE_SAVE:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            // Downloads without playing, using the bound service or a DOWNLOAD
                            // intent with AUTOPLAY false.
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                        else
                        {
                            Intent download = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            download.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", audioItem.uri);
                            download.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }

                return true;
            }

            case MENU_GROUP_CACHE_DELETE:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            // Deletes through the bound service or a DELETE intent.
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }

                return true;
            }

            case MENU_GROUP_CACHE_CANCEL:
            {
                // Cancelling requires the bound cache service.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                return true;
            }

            case MENU_GROUP_PLAYLIST_PAUSE:
            {
                if (audioService != null && playlist != null)
                {
                    // Pause applies only to the row the service is currently on in this list;
                    // otherwise the break reaches the final return true.
                    boolean forService = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId);
                    if (forService)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            }

            case MENU_GROUP_PLAYLIST_STOP:
            {
                if (audioService != null && playlist != null)
                {
                    // Same rule as pause: only the service's current row of this list can be
                    // stopped.
                    boolean forService = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId);
                    if (forService)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            }

            case MENU_GROUP_PLAYLIST_REWIND:
            {
                if (audioService != null && playlist != null)
                {
                    boolean clearedProgress = false;
                    // Rewinding the service's current row stops playback and zeroes its saved
                    // progress; another row only has its progress zeroed, which needs the cache
                    // service.
                    boolean forService = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId);
                    if (forService)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(menuItemId), 0);
                        clearedProgress = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(menuItemId), 0);
                            clearedProgress = true;
                        }
                    }

                    // Rows are redrawn so the cleared progress shows.
                    if (clearedProgress)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_PLAYLIST_PLAY_NOW:
            case MENU_GROUP_PLAYLIST_PLAY_LATER:
            {
                // Both entries start the row at once.
                playTrack(menuItemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onClick(View view)
    {
        // A null view is ignored.
        if (view == null)
            return;

        int vId = view.getId();
        if (vId == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands this list to the service and plays its current index, or 0 without a
                // playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                startService(startIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (vId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (vId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (vId == R.id.prev)
        {
            // When the service plays this list it moves to the previous track; otherwise only the
            // local index moves and the rows redraw.
            if (isCurrentPlaylist())
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (vId == R.id.next)
        {
            // Same rule as previous, moving forward with a manual advance reason.
            if (isCurrentPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (vId == R.id.indicator_shuffle)
        {
            // Toggles between sequential and shuffle, based on the playlist's or service's current
            // mode.
            if (getDefaultShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (vId == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or mode counts
            // as OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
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

// Implementation themes - Option Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        // Share stays when shareMenuVisible, shown as an action; otherwise it is removed.
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // The refresh item is kept so the spinner can expand it later; a spinner requested
            // before the menu existed is shown now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
                showRefreshMenuItem();
        }
        else
        {
            refreshMenuItem = null;
            // Without refresh support the item is removed and the field cleared.
            menu.removeItem(R.id.refresh);
        }

        // Uses the base class's overload with the inflater and an extra flag.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // Repeat choices need a playlist; otherwise handled stays false and the base class
            // gets the item.
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_on:
            {
                // handled stays false after a shuffle change, so the base class also sees the
                // item.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.share:
            {
                String shareMessage = "";
                // Prefers the service's current track and appends its uri when remote; otherwise
                // describes the playlist's current row.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no-track text is never shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        shareMessage = getString(R.string.listening_to, nowPlaying);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (shareMessage.length() > 0)
                            shareMessage += " ";
                        shareMessage += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareMessage = describeTrack(playlist.getCurrentItem());
                }

                // An empty message falls back to naming the app.
                if (shareMessage.length() == 0)
                    shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
            {
                // Saves the scroll position first, since the expanded list replaces the adapter's
                // data.
                saveStatusPrefs();

                // Rebuild the playlist from its sources
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            default:
                break;
        }

        // Unhandled items go to the base class.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }

        return true;
    }

    private void showRefreshMenuItem()
    {
        // Expanding the refresh action view shows progress; before the menu exists the request is
        // stored and onCreateOptionsMenu applies it.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        }
        else
        {
            // Show it once the menu has been created
            startProgressWhenActionReady = true;
        }
    }

    private void hideRefreshMenuItem()
    {
        // Collapses the spinner when the menu exists and drops any deferred request.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenActionReady = false;
    }

// Implementation themes - Playlist

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the manager to load the saved JSON within the given age; it answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio190665.PlaylistManager.action.LOAD", null, this, Radio190665_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio190665_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio190665.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio190665_PlaylistManager.class);

        // The manager receives an empty shell playlist with folder, source, modes and id, and
        // fills it from the resource arrays named below.
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.folder = "Radio190665/radio_playlist_472728_260045_190665";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getDefaultShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio190665_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID", R.array.Radio190665_track_files);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio190665_track_titles);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio190665_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio190665_track_types);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio190665_playlist.json");
        // The manager saves after expanding, so the PLAYLIST_EXPANDED handler does not save again.
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
        showRefreshMenuItem();
    }

    private void savePlaylistFile()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio190665.PlaylistManager.action.SAVE", null, this, Radio190665_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio190665_playlist.json");
        // The shared playlist is set before the service starts, since it is what gets written.
        Radio190665_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void saveStatusPrefs()
    {
        if (layoutManager == null)
            return;

        // No fully visible row gives -1, stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0;

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);
                if (playlist != null)
                {
                    // Stores the player state name and current index alongside the scroll row;
                    // commit writes synchronously.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private Playlist.RepeatMode getStoredRepeatMode()
    {
        SharedPreferences settings = getPrefs();
        String storedMode = settings != null ? settings.getString("REPEAT_MODE", null) : null;
        // Without a stored value the mode is OFF; a stored value must be a RepeatMode constant
        // name or valueOf throws.
        return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getDefaultShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            // Takes the playlist's mode first, then the service's, then SEQUENTIAL.
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    // Implementation themes - Permissions

    private boolean canWriteSettings()
    {
        // From API 23 the write-settings permission must be granted by the user; earlier versions
        // report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE rules it out.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons use the same listener, which tells them apart by the which argument; back
        // or outside touches go to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(final String text)
    {
        // Empty text shows nothing.
        if (text == null || text.length() == 0)
            return;

        // One Toast is created and reused, with its text updated on each call.
        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

    private SharedPreferences getPrefs()
    {
        // Preference file holding REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences("net.mivorio.dev260045.app472728.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String text)
    {
        // Sets the mode on both the local and the service playlist, which can be the same object,
        // then stores it.
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Display a toast message
        if (text != null && text.length() > 0)
            showToast(text);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String text)
    {
        // The service setter is used for its side; the local list and preferences are updated too,
        // and getStoredRepeatMode reads the value back after loads.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Display a toast message
        if (text != null && text.length() > 0)
            showToast(text);
    }

    // Overridden methods
    @Override
    protected String getActivityTypeForAnalytics()              {   return "Radio";     }

    @Override
    protected String getActivityTitleForAnalytics()             {   return getString(R.string.Radio190665_activity_title);  }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()            {   return false;   }

    @Override
    protected boolean getHandleCustomWindowColor()      {   return false;   }

    @Override
    protected boolean isToolbarEnabled()        {   return true;  }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor)
    {
        // A swatch of -1 leaves the controls' background as is; the theme color still goes to
        // applyToolbarTheme.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(themeColor);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Do nothing
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Reloads the content ad into its layout after the base class's delayed load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen: if granted, the stored request continues and may
        // now ask for storage permission; otherwise it is dropped.
        if (requestCode == REQUEST_SETTINGS_TO_FILE)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case PLAYER_TRACK_INFO_DIALOG_ID:
            {
                // Inflated into a field so onPrepareDialog and onSaveInstanceState can reach the
                // views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // OK and cancel both clear the flag, so a recreated activity does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case PLAYER_TRACK_INFO_PROGRESS_DIALOG_ID:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch, clears the pending item and removes the
                // dialog; with no loader nothing happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoLoader != null)
                        {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrack = null;
                            removeDialog(PLAYER_TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case PLAYER_TRACK_INFO_PROGRESS_DIALOG_ID:
            {
                // The pending item decides which fetch starts each time the progress dialog is
                // shown.
                final AudioItem audioItem = pendingTrack;
                // Nothing is pending, for example after recreation without a request. The progress
                // dialog is removed in a posted runnable, after this prepare call returns, and the
                // user is told.
                if (audioItem == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Radio190665ErrorRunnable(this));
                    }
                    break;
                }

                // Live streams fetch stream info only when isMetadataChanged says so; otherwise
                // the dialog opens at once with empty stream info.
                if (audioItem.type.isLiveStream())
                {
                    if (isMetadataChanged(audioItem.uri))
                    {
                        pendingTrack = audioItem;

                        // The listener receives the activity and item and reports back, which
                        // leads to showTrackInfo.
                        StreamInfoTask2 liveTask = new StreamInfoTask2(new Radio190665StreamInfoListener(this, audioItem));
                        trackInfoLoader = liveTask;
                        liveTask.execute(new String[] { audioItem.uri });
                    }
                    else
                    {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                    break;
                }

                pendingTrack = audioItem;

                Radio190665TrackInfoCallback completedListener = new Radio190665TrackInfoCallback(this, audioItem);

                // Assets are read from the APK: the path is the playlist folder, a slash and the
                // uri when a folder is set, or the uri alone otherwise.
                if (audioItem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(completedListener);
                    trackInfoLoader = assetTask;

                    try
                    {
                        String audioUri = audioItem.uri;
                        String playlistFolder = playlist != null ? playlist.folder : null;
                        String filename = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + audioUri : audioUri;

                        // openFd throws IOException when the asset cannot be opened, handled
                        // below.
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                    }
                    catch (IOException ex)
                    {
                        // On failure the fetch state is cleared and a posted runnable shows the
                        // dialog for the item without loaded metadata.
                        ex.printStackTrace();

                        trackInfoLoader = null;
                        pendingTrack = null;

                        if (handler != null)
                            handler.post(new Radio190665ShowInfoRunnable(this, audioItem));
                    }
                    break;
                }

                // Any other item has its info read from its uri.
                StreamInfoTask remoteTask = new StreamInfoTask(completedListener);
                trackInfoLoader = remoteTask;
                remoteTask.execute(new String[] { audioItem.uri });
                break;
            }

            case PLAYER_TRACK_INFO_DIALOG_ID:
            {
                // Fills the views only when the dialog should be showing and its view was
                // inflated.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView;
                    View heading;
                    View line;

                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null)
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    // Each optional section's heading, divider and text are shown together when
                    // the value is non-empty and hidden together otherwise; the same pattern
                    // repeats for album, year, stream info and description.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // Posted so the scroll happens after layout, when the content height
                            // is known.
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
        }
    }

    // Activity events
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed by onStart and onStop to register and unregister receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the controller buttons
        setToolbarTitle(R.string.Radio190665_activity_title);

        // Inflates the radio controls into the stub. NO_ID keeps the inflated root's own id, which
        // onToolbarSwatchReady later looks up.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsInstance = musicControlsStub.inflate();
            if (musicControlsInstance == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        // Listen for clicks on the control buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Play, pause and stop route to onClick.
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Configure the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout when only row contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once and used in share fallbacks.
        if (appId == -1)
            appId = AppInfo.getAppNameResId(this);

        // Find any previously saved instance data
        boolean wasShowingTrackInfo;
        // Restores the dialog text, refresh flags and title from before recreation.
        if (savedInstanceState != null)
        {
            wasShowingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

            // A pending fetch counts as showing track info, which changes the load age below.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrack != null)
                wasShowingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Restores the title view's text.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenActionReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            wasShowingTrackInfo = false;
        }

        Intent intent = getIntent();
        // The intent's auto-play track is read only on a fresh start, so recreation does not
        // replay it.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load the playlist
        autoPlayPending = false;
        // A manager that is still expanding will broadcast when done, so no new request is made
        // then.
        if (!Radio190665_PlaylistManager.isExpanding(this))
        {
            // Expandable playlists are loaded through the manager; other playlists are built here
            // synchronously.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio190665_track_types, R.array.Radio190665_track_files);
            if (playlistExpandable)
            {
                // Load from the saved playlist, using the PlaylistManager
                needRefreshAction = true;

                // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms; the age is 0 when track info was
                // or is showing.
                long ageMillis = (!showingTrackInfo && !wasShowingTrackInfo) ? (24 * 60 * 60 * 1000L) : 0L;        // one day
                loadPlaylist(ageMillis);
            }
            else
            {
                // Create the playlist -- no expansion required
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                // Built directly from the four resource arrays, with the same folder, source,
                // modes and id as expandPlaylist uses.
                expander.folder = "Radio190665/radio_playlist_472728_260045_190665";
                Playlist.PlaylistBuilder resourceExpander = expander.addTracks(this, R.array.Radio190665_track_files, R.array.Radio190665_track_titles, R.array.Radio190665_track_descriptions, R.array.Radio190665_track_types);

                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getDefaultShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = this.getClass().getName();

                playlist = resourceExpander.build();
                // No service is bound yet in onCreate, so any auto-play waits for
                // onServiceConnected.
                refreshTrackList();
            }
        }
        else
        {
            // This process was interrupted while expanding the playlist
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio190665_track_types, R.array.Radio190665_track_files);

            // A save in progress shows the spinner until the manager reports.
            if (Radio190665_PlaylistManager.isSaving(this))
                showRefreshMenuItem();
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Orientation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation is taken when the display is available.
        if (display != null)
            rotation = display.getRotation();

        // Default the color theme -- redefined in onToolbarSwatchReady()
        applyToolbarTheme(-1);
    }

    @Override
    protected void onDestroy()
    {
        // Stops any metadata fetch so it does not report to a dead activity.
        if (trackInfoLoader != null)
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingTrack = null;
        // Drops the service reference kept after a disconnect.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Reads the player type preference on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Service setup
        if (!serviceBound && !bindRequested)
        {
            // Binds with a START intent; auto-create starts the service if needed. bindRequested
            // prevents a second bind before the connection arrives.
            bindRequested = true;
            Intent startIntent = new Intent("net.mivorio.dev260045.app472728.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding)
        {
            cacheBinding = true;
            // The cache binding ends in cacheConnection, which starts the sync task.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Audio service
        if (audioServiceReceiver == null)
        {
            // The broadcasts the playback service sends, received by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Set Ringtone Service
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app472728.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist manager
        if (playlistManagerReceiver == null)
        {
            // The manager's replies, including saves, go to PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.Radio190665.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio190665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio190665.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio190665.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio190665.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refresh controls from the playback service
        updateProgress();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved on stop unless a load is in progress.
        if (playlistExpandable && !Radio190665_PlaylistManager.isLoading(this))
            savePlaylistFile();

        if (cacheSyncTask != null)
        {
            // Cancelling stops the loop and keeps onPostExecute from touching views.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Service breakdown
        if (serviceBound || bindRequested)
        {
            // Unbinding also covers a bind that has not connected yet; both flags reset so onStart
            // binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBinding)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        // Audio receiver
        if (audioServiceReceiver != null)
        {
            // Receivers are removed and nulled so onStart registers fresh ones.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Set Ringtone receiver
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Playlist Manager receiver
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Blinking starts again from the service connection when the service is still paused.
        stopBlinking();

        // Cleared so the next start looks the views up again.
        trackTitleView = null;

        seekBar = null;

        // Collapses the spinner and drops any deferred request.
        hideRefreshMenuItem();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves scroll, player state and current index each time the activity pauses.
        saveStatusPrefs();

        // Reset here; the retain callback sets it during a configuration change.
        configChanging = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 come from setRingtoneWithPermission's type and map to ringtone,
        // notification and alarm; the stored row is set only when the first result is granted.
        switch (requestCode)
        {
            case 1:
            {
                // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                // notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                // alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Pending values are cleared after every result, granted or not.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    // True when the service is playing this activity's playlist
    private boolean isCurrentPlaylist()
    {
        // True only when the service is connected and holds a list the same as this activity's.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on restart, based on the manager's stored
        // status.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio190665_PlaylistManager.readStatus(this);
            // An EXPANDED status means expansion ran but may not be saved, so it is run again.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                // Reload the saved playlist if it is not too old
                loadPlaylist(24 * 60 * 60 * 1000L);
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
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is running, so onCreate can resume it.
        if (pendingTrack != null)
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrack);

        outState.putString(LAST_BAD_7_HTML, lastBadHtml);

        // Save the state of whether to display the track info dialog
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read only while the dialog is showing; otherwise trackInfoScrollY
        // is not saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        // Save the textual data
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Progress spinner state
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenActionReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);

        // Other
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        // The title text, restored by onCreate through setTrackTitle.
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Called during a configuration change, before onStop()
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

}
