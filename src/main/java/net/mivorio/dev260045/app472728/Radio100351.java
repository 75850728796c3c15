/*
 * Runs the radio screen: a RecyclerView playlist whose controls and context actions send intents
 * to a bound AudioService, AudioCacheService and SetRingtoneService. Tracks come straight from
 * resource arrays or, when they need expanding, from Radio100351_PlaylistManager, whose LOAD, SAVE
 * and EXPAND results arrive as local broadcasts and pass the playlist through the manager's static
 * loaded-playlist holder. onStart binds both services and registers the receivers, and onStop
 * undoes all of it, so service-dependent code null-checks them. When the service holds a playlist
 * that isSameAs this one, the activity adopts that instance. Track info runs through dialog 3
 * (progress and background fetch), then dialog 2 (results).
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity itself is the row click and row context-menu listener of PlaylistAdapter, so
 * refreshAdapter passes this instance for both; View.OnClickListener serves the control buttons
 * wired in onCreate.
 */
public class Radio100351 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker serves every instance; its only use here is isParentReachable, which
     * passes this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    private static boolean initialized = true;

    /**
     * Resource id of the app name, -1 until onCreate resolves it through AppInfo; both share
     * actions use it for the fallback "listening to" text when a track gives nothing to describe.
     */
    int appNameId = -1;
    /**
     * Status bar colour from the last toolbar swatch, painted onto the music_controls header; it
     * keeps its previous value when the swatch reports -1.
     */
    private int toolbarColor;

    /**
     * Looked up lazily only by resetProgress and cleared in onStop; every other user null-checks
     * it and then updates just the time text.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created in onCreate; most handlers call getAdapter on it without a null check, and its
     * adapter only exists after the first refreshAdapter call.
     */
    protected RecyclerView recyclerView;
    /**
     * Kind of system sound awaiting permission: 1 ringtone, 2 notification, 3 alarm, the same
     * numbers as the context-menu groups; -1 means nothing is pending. It survives the permission
     * prompt and the system settings screen so the request can be replayed from
     * onRequestPermissionsResult or onActivityResult.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position of the track chosen for the pending sound request, or -1; it is
     * replayed as the position argument of setAsSystemSound and setSound.
     */
    private int pendingRingtoneType = -1;
    /**
     * Process-local broadcast bus obtained in onCreate; the three receivers register on it in
     * onStart and unregister in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The refresh action item, or null before the menu is created or when needRefresh caused its
     * removal; startRefreshAnimation falls back to setting progressPending while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested while refreshMenuItem was null;
     * onCreateOptionsMenu replays it once the item exists, and the flag is saved across
     * recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable, the only case where expandPlaylist has track data to fetch.
     */
    private boolean needRefresh;
    /**
     * Track whose info is being fetched, or null when no fetch runs. Saved as a Parcelable under
     * GettingTrackInfo; onCreate treats a restored value as a fetch in progress and loads the
     * playlist with a zero max age.
     */
    AudioItem pendingItem;
    /**
     * True while the track info dialog (id 2) is meant to be open; its OK button and cancelling
     * clear it, and onSaveInstanceState reads the dialog's scroll offset only while it holds.
     */
    boolean showingTrackInfo;
    /**
     * Background info fetch that will fill the track info fields; onDestroy and cancelling the
     * progress dialog cancel it, and the result callbacks clear it.
     */
    MetadataTask pendingTask;
    /**
     * Playlist shown in the list. It is replaced by the service's own instance when that one
     * isSameAs it, and by the manager's loaded playlist on LOADED and EXPANDED broadcasts, so
     * other code must not keep an old reference.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    /**
     * Cache reconciliation pass started each time the cache service connects; onStop cancels it so
     * its per-track loop, which checks isCancelled, stops early.
     */
    private Radio100351.CacheSyncTask cacheTask;
    private CacheSession cacheStateHolder;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, not when onStop unbinds or the
     * service disconnects.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop, so it is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Bound cache service; while it is null, the download and delete actions fall back to
     * startService intents, and cancel does nothing.
     */
    private AudioCacheService audioCacheService;
    private Toast toast = null;
    /**
     * Colour applied to the control icons and the title and time text; applyToolbarColors replaces
     * this initial value from the theme or the toolbar swatch.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarTintColor = -536870913;
    /**
     * serviceBound becomes true on connection and serviceStarting when a bind has been requested;
     * together they keep onStart from binding twice and tell onStop whether unbindService is
     * needed.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Same pair of flags for the AudioCacheService binding.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * These flags gate the ringtone, notification, alarm and share context-menu entries and are
     * checked again when an entry is chosen; sharing starts enabled, the three sound entries start
     * disabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Whether the share action stays in the options menu; when false, onCreateOptionsMenu removes
     * it.
     */
    private boolean shareVisible = true;
    /**
     * Last text written to the track title, kept even when the view is missing so it can be saved
     * and restored; Stopped and now-playing handling compare it with the no_track string.
     */
    private String statusText;
    /**
     * Visibility phase of the elapsed-time text; each timer tick applies it and flips it, so the
     * time alternates between shown and hidden while playback is paused.
     */
    private boolean blinkState = false;
    /**
     * Started when the service reports Paused and stopped on Preparing, Stopped, Playing and in
     * onStop; the runnable does nothing until currentTimeView has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Created on the thread that constructs the activity, so posted runnables run there; it moves
     * dialog work out of fetch callbacks and error paths.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the AutoPlayTrack launch extra, -1 when absent; onServiceConnected or
     * refreshAdapter, whichever first has both playlist and service, acts on it and resets it to
     * -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Track info layout inflated once in onCreateDialog(2) and reused by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, saved while the dialog shows and reapplied after its
     * description is laid out; new results reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2. onPrepareDialog hides any section whose value is null or empty,
     * except the title, which falls back to track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Uri whose live-stream info is not fetched again; isNewTrackInfo compares against it, and a
     * match shows empty Shoutcast info at once. Being volatile, a write from another thread is
     * seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays need expanding through the manager; then the playlist is
     * loaded rather than built, saved in onStop, reloaded or re-expanded in onRestart, and the
     * refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * onCreate resets it; when true, onServiceConnected or refreshAdapter plays track 0 and clears
     * it.
     */
    private boolean autoStartPending;
    private int rotation = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Cached views. onStop and playTrack null trackTitleView so that refreshPlaybackUi, which sets
     * the title only when this reference is null, rewrites the title.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;

    // Updates the seek bar and the elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Position -1 from the service means no position; the bar is then given -1 and the
            // text shows 0:00. The runnable reposts itself a second later only while the service
            // is playing, so it stops by itself on pause or stop and must be restarted by
            // refreshPlaybackUi.
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the repost goes through
                // currentTimeView instead.
                int progress = audioService.getPosition();
                if (progress != -1) {
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // MivorioActivity methods
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int actionBarColor) {
        // -1 means the swatch has no status bar colour; the header then keeps its current
        // background.
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // The action bar colour is applied as the control text colour; a value of -1 makes
        // applyToolbarColors read the colour from the toolbar theme instead.
        applyToolbarColors(actionBarColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100351_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same contentAdLayout that onCreate filled.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Empty body: the superclass implementation is not called, so nothing runs here when the user
     * leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    // Life cycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the controls stub is inflated before the buttons are looked up, the
        // RecyclerView and its layout manager exist before refreshAdapter can run, and saved state
        // is restored before the playlist branch, which reads showingTrackInfo and pendingItem to
        // choose the load age.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100351_activity_title);

        // UI Setup
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // -1 is View.NO_ID, so the inflated radio_controls root keeps the id from its own
            // layout instead of taking one from the stub.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                // No controls were inflated, so hide this header.
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are searched for only after inflation because they live in radio_controls; each
        // listener is this activity, which dispatches by view id in onClick.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance; -1 marks it as not yet resolved.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameResId(this);
        }

        boolean showTrackInfo = false;
        boolean gettingTrackInfo = false;
        // Restores exactly the keys written by onSaveInstanceState, including the LastBad7Html
        // spelling; a non-null GettingTrackInfo item counts as a fetch in progress.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status goes through setTrackTitle so the header shows it before the
            // service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not replay
        // AutoPlayTrack.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoStartPending = false;

        // Playlist setup
        if (!Radio100351_PlaylistManager.isLoading(this) && !Radio100351_PlaylistManager.isExpanding(this)) {
            // Check if track files are local or remote.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio100351_track_types, R.array.Radio100351_track_files);

            // Reached only when the manager is neither loading nor expanding. Expandable tracks go
            // through loadPlaylist and arrive later as a LOADED or NOT_LOADED broadcast; otherwise
            // the playlist is built synchronously from the resource arrays and shown at once.
            if (playlistExpandable) {
                needRefresh = true;
                // Max age is 0 while track info is shown or being fetched, otherwise one day: 24 *
                // 60 * 60 * 1000 = 86,400,000 ms, sent as the MAX_AGE_MILLISECS extra.
                long maxAgeMillis = showTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillis);

            } else {
                // All tracks are local, so don't need Expander.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The folder prefixes asset uris when opening them for track info and is passed to
                // SetRingtoneService; expandPlaylist uses the same value.
                builder.folder = "Radio100351/radio_playlist_472728_260045_100351";
                builder = builder.addTracks(this,
                        R.array.Radio100351_track_files, R.array.Radio100351_track_titles,
                        R.array.Radio100351_track_descriptions, R.array.Radio100351_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from preferences, repeat starts OFF, and the class name as id
                // matches the id set in expandPlaylist.
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();

                // Creates the adapter, restores the scroll position and may start auto-play.
                refreshAdapter();
            }
        } else {
            // The manager is still busy from an earlier instance. On a fresh start expandability
            // is recomputed; after recreation the saved values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio100351_track_types, R.array.Radio100351_track_files);
                needRefresh = playlistExpandable;
            }

            // Before the menu exists this only sets progressPending, which onCreateOptionsMenu
            // later turns into the animation.
            if (Radio100351_PlaylistManager.isExpanding(this)) {
                // There's an Expand operation outstanding.
                // Show the Refresh animation. We'll receive EXPANDED broadcast when done.
                startRefreshAnimation();
            }
        }

        // Make sure that the volume buttons control the music streams.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is read only when the window manager returns a default display.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the text colour from the toolbar theme before any
        // swatch arrives.
        applyToolbarColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys mirror those read in onCreate; pendingItem is written only when a fetch is running,
        // so its absence on restore means none was.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while dialog 2 is shown; otherwise no key is written and
        // onCreate restores 0.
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Persists the first fully visible row, the player state and the current index before the
        // screen goes away.
        savePosition();
        configChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed: EXPANDED status repeats the expansion and
        // SAVED status reloads the file with a one-day max age; any other status is left alone.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio100351_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with a START action intent and BIND_AUTO_CREATE creates the service if needed;
        // onServiceConnected arrives later on the main thread, so serviceStarting blocks a second
        // bind meanwhile. Player type 3 is the same value this screen assigns to
        // audioService.playerType throughout.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent startIntent = new Intent("net.mivorio.dev260045.app472728.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service binding follows the same pattern; its connection starts CacheSyncTask.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Audio service broadcasts: state, now-playing text, position, track change and errors,
        // all delivered to AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Results of SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app472728.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager results: LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.Radio100351.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio100351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio100351.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio100351.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio100351.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Catches up with playback when the service is already bound; otherwise onServiceConnected
        // does this.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Radio100351_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelled before unbinding; its loop checks isCancelled per track and onPostExecute
        // ignores a cancelled result.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService is needed even when the connection has not arrived yet, because
        // bindService was already called.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // Dropping these view references makes later updates look the views up again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action and clears progressPending.
        stopRefreshAnimation();

        // Blinking is started again from the service connection when the service is still paused.
        stopBlinking();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch so its callback no longer opens dialogs for this instance,
        // then drops the pending item and the service reference.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    // Menus
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the action bar with its own icon when shareVisible;
        // otherwise it is removed.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured only when the refresh action is offered, and an animation
        // requested earlier is started now that the item exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the superclass overload that takes the inflater and menu, with false as its
        // last argument.
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for unknown ids and also for the shuffle entries, so those items are
        // passed on to the superclass as well.
        boolean handled = false;

        switch (item.getItemId()) {
            // Repeat choices need a playlist; setRepeatMode also forwards the mode to the service
            // and stores it.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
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
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Saves the list position, then asks the manager to expand the playlist again; the
            // EXPANDED broadcast swaps in the result.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Only tells the user there is no current track.
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Share text comes from the service's current track: listening_to with the now-playing
            // text unless it is empty or no_track, then a space and the uri for a remote item;
            // e.g. text "Jazz FM" and remote uri u give listening_to("Jazz FM"), a space, then u.
            // With no service track, describeTrack describes the playlist's current item; if all
            // is empty, the app name is used.
            case R.id.share: {
                String text = "";
                String title;

                if (audioService != null && audioService.hasCurrentTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    String appName = AppInfo.getAppName(this, appNameId);
                    text = getString(R.string.listening_to, appName);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                handled = true;
                break;
            }
            // Stop uses the service's own stop action and class, so the intent reaches the service
            // that is playing.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        setAsSystemSound(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // 0 is PackageManager.PERMISSION_GRANTED; an empty result array, which Android
                // gives when the request is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSound(pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSound(pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSound(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onClick(View view) {
        // Play, pause and stop need the bound service and do nothing without it; previous and next
        // can still move the local selection.
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    // Play hands the playlist to the service and asks it to play the playlist's
                    // current index, or 0 when there is no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int index = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", index);
                        intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // While this playlist is the service's, previous is forwarded to the service;
                // otherwise only the local selection moves and the list is redrawn.
                case R.id.prev: {
                    if (isPlaybackActive()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Next mirrors previous, advancing with reason MANUAL when the service is not
                // using this playlist.
                case R.id.next: {
                    if (isPlaybackActive()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Toggles between the two shuffle modes based on the stored mode and shows a short
                // toast.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = getPlaylistMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; without a playlist
                // the cycle starts from OFF.
                case R.id.indicator_repeat: {
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
    }

    // Connection to the AudioService.
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through a reference, so audioService can be null
            // here, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refreshing first lets the header reflect the current track before the playlist is
            // reconciled.
            refreshPlaybackUi();

            // A service already paused on this playlist resumes the blinking that onStop stopped.
            if (audioService != null && isPlaybackActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that isSameAs ours replaces our instance, so both
                // sides share one object and one current index. A null or empty service playlist
                // receives ours. A non-empty different one is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack wins over autoStartPending; both are cleared once used
                // so later connections do not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoStartPending = false;
                    return;
                }
                if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className2, IBinder service2) {
            // The cache service is pointed at audio_cache.dat and this screen's
            // Radio100351_cache.dat is merged into it before the sync task checks the playlist
            // against it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service2).serviceReference.get();
            cacheBound = true;

            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio100351_cache.dat");

            // The task reads the activity's fields directly; with no playlist loaded yet it finds
            // nothing to do.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio100351.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg2) {
            // Clears the binding flag and cacheStateHolder; audioCacheService itself stays set.
            cacheBound = false;
            cacheStateHolder = null;
        }
    };


    // Context menu
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Item ids carry the row position and group ids select the action in
        // onContextItemSelected. Nothing is added for an invalid position, and the track info
        // entry needs a non-null item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony; hasPhoneService returns true when there is
            // no TelephonyManager at all.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position; -1 goes straight to the superclass.
        int id = item.getItemId();

        if (id != -1) {
            switch (item.getGroupId()) {
                // For the sound groups 1 to 3, granted write-settings goes directly to
                // setAsSystemSound, which still checks storage permission; otherwise the system
                // settings screen is offered first.
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setAsSystemSound(1, id);
                        } else {
                            requestWriteSettingsThenSet(1, id);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAsSystemSound(2, id);
                        } else {
                            requestWriteSettingsThenSet(2, id);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAsSystemSound(3, id);
                        } else {
                            requestWriteSettingsThenSet(3, id);
                        }
                    }
                    break;
                }
                // Per-track share uses describeTrack, with the app name fallback when it returns
                // empty, and toasts when the playlist or item is missing.
                case 4: {
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(id);
                            if (track != null) {
                                String text = describeTrack(track);
                                if (text.length() == 0) {
                                    String appName = AppInfo.getAppName(this, appNameId);
                                    text = getString(R.string.listening_to, appName);
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                // Stores the track and opens the progress dialog; its onPrepareDialog starts the
                // actual fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Download then auto-play, for downloadable non-live tracks. The play intent names
                // the index, playlist id, manager action prefix, title and a PendingIntent that
                // loads Radio100351_playlist.json; it is then wrapped as a PendingIntent and
                // handed to the cache service with the autoplay flag.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own RequestCodes.next value;
                                // PendingIntents that differ only in extras would otherwise match
                                // an existing one and reuse its earlier extras.
                                int requestCode = RequestCodes.next();

                                Playlist queryPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("net.mivorio.dev260045.app472728.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", id);
                                playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                                if (queryPlaylist != null) {
                                    playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_ID", queryPlaylist.id);
                                }
                                playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio100351_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio100351_PlaylistManager.createLoadIntent(this, "Radio100351_playlist.json");
                                playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                // When the cache service is not bound, the same request goes out
                                // as a DOWNLOAD intent with FROM_URI, AUTOPLAY and AUTOPLAY_INTENT
                                // extras.
                                if (autoPlayIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                    } else {
                                        Intent cacheIntent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(cacheIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                // Plain download without auto-play, through the bound service or a DOWNLOAD intent
                // with AUTOPLAY false.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                } else {
                                    Intent cacheIntent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancel needs the bound cache service; there is no intent fallback.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15: {
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop apply only when this playlist is the service's and the chosen row
                // is its current track; auto-play is switched off first.
                case 16: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Resets the stored progress of the track to 0; if it is the service's current
                // track, playback is stopped first. The list is redrawn only when something
                // changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean ok = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            }
                            ok = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            ok = true;
                        }
                        if (ok) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when unbound.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                    // Unknown groups go to the superclass; every handled group returns true below.
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }


    // Dialogs
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: onCreateDialog runs once per id until removeDialog, while
        // onPrepareDialog runs on every showDialog. Id 2 shows the track info layout; id 3 is the
        // indeterminate progress shown during a fetch.
        switch (id) {
            case 2: {
                // Inflated without a parent because the AlertDialog supplies the container; the
                // field keeps it for onPrepareDialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                int dialogTitle = R.string.track_info_dialog_title;
                return new AlertDialog.Builder(this)
                        .setTitle(dialogTitle)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo so onSaveInstanceState
                                // stops treating the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog aborts the fetch and removes the dialog, so the
                // next showDialog(3) creates a fresh one whose prepare step starts a new fetch.
                // Without a running task nothing happens.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Fills dialog 2 from the trackInfo fields. Artist, album, year, Shoutcast and
                // description each show their heading, divider line and text only when the value
                // is non-empty, and hide all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title shows track_has_no_title instead.
                        String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(trackTitle);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scroll is restored in a posted runnable so it runs after the new
                            // description has been laid out and the scroll range covers it;
                            // trackInfoScrollY is read at that later moment.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Dialog 3 starts the fetch. A live stream uses StreamInfoTask2 on its uri unless
                // isNewTrackInfo rejects the uri, in which case empty Shoutcast info is shown
                // without a request. Other tracks read tags from the asset or the stream through
                // AssetInfoTask or StreamInfoTask and report through the callback below.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String html = audioItem.uri;

                        if (!isNewTrackInfo(html)) {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                            break;
                        }

                        pendingItem = audioItem;

                        StreamInfoTask2 task = new StreamInfoTask2(new Radio100351StreamInfoListener(this, audioItem));
                        pendingTask = task;
                        task.execute(html);
                    } else {
                        pendingItem = audioItem;

                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // Runs when the tags are read: it clears the pending fetch,
                                // removes the progress dialog and opens dialog 2.
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                // The tag title is used only when non-empty, otherwise the
                                // playlist title; missing info leaves artist, album and year
                                // empty. The description comes from the playlist item, and the
                                // scroll is reset.
                                trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : audioItem.title;
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;

                            try {
                                AssetFileDescriptor fd;
                                String uri = audioItem.uri;

                                // Asset uris are relative to the playlist folder: folder F and uri
                                // "a.mp3" open "F/a.mp3"; a null or empty folder leaves the uri as
                                // is.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                fd = getAssets().openFd(uri);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio100351ShowInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else if (handler != null) {
                    // With no pending item, an error runnable is posted to the handler.
                    handler.post(new Radio100351ErrorRunnable(this));
                }
                break;
            }
        }
    }


    // Services
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless this playlist is the service's, so events about another
         * playlist leave the header alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            if ("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 0);
                // Enum.valueOf requires the extra to be an exact PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    // Preparing shows the new now-playing text, switches to the pause button,
                    // stops blinking and zeroes the progress.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControls(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // Stopped resets progress and blanks the title unless it already shows
                    // no_track.
                    case Stopped: {
                        resetProgress();
                        updateControls(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing restarts the progress updater through refreshPlaybackUi.
                    case Playing: {
                        refreshPlaybackUi();
                        updateControls(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows the play button and starts the blinking time.
                    case Paused: {
                        updateControls(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the list so rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; without a seek bar only the time text changes.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            } else if ("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; when the service is stopped and the header shows
                // something other than no_track, the header is blanked.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("net.mivorio.dev260045.app472728.broadcast.ERROR".equals(action)) {
                // Errors replace the title text only when a message is present.
                String error = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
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
     * Handles manager results. LOADED and EXPANDED read the new playlist from the manager's static
     * holder rather than from the intent, reapply the stored repeat and shuffle modes, and hand it
     * to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app472728.Radio100351.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist newPlaylist;

                // Computed before playlist is replaced: true when the service has no playlist or
                // one matching the old playlist, in which case the service is given the new one
                // too.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                newPlaylist = Radio100351_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries the service's current index over to the new list
                    // where it can; the list is then redrawn and the result saved back through the
                    // manager.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    // A service paused on this playlist restarts blinking.
                    if (audioService != null && isPlaybackActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev260045.app472728.Radio100351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the track data is fetched again through an
                // expansion.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app472728.Radio100351.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED mirrors LOADED but does not save here, since expandPlaylist asked the
                // manager to save after expanding, and it stops the refresh animation even when no
                // playlist is available.
                Playlist newPlaylist;

                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                newPlaylist = Radio100351_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app472728.Radio100351.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusMsg = intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS");
                if (statusMsg != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMsg);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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


    // Playlist item click listener.
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }


    // Cache synchronization
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; doInBackground reads the activity's playlist
         * and both services from a background thread.
         */
        Radio100351 activity;

        @Override
        protected final void onCancelled() {}

        /**
         * Reconciles each playlist track's cache record with the files on disk and with the
         * service state, noting any change in refresh. The loop stops between tracks once
         * cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist trackList = activity.playlist;
            boolean refresh = false;

            if (trackList != null && activity.audioCacheService != null) {
                // Files count as cached only while NetworkState allows caching, and queued tracks
                // are downloaded only while it allows downloading.
                boolean cacheReadable = NetworkState.isCachingAllowed();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                String trackId;

                if (activity.audioService != null) {
                    boolean inService = trackList.isSameAs(activity.audioService.getPlaylist());
                    // Outside the service's playlist no track is current; AudioItem.empty() serves
                    // as the comparison target.
                    AudioItem currentTrack = inService ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = trackList.size();
                    boolean isCurrent;

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = trackList.getItem(i);

                        if (item != null) {
                            trackId = item.uri;

                            isCurrent = item.isSameAs(currentTrack);

                            if (activity.audioCacheService.containsItem(trackId)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackId);

                                // A record marked downloaded whose file is missing, or whose
                                // caching is not allowed, loses the mark. A record in state
                                // DOWNLOADED without the mark gains it if the file exists, or
                                // falls back to NONE. Example: cached file deleted, downloaded
                                // true, so setDownloaded(false) and the list refreshes.
                                if (cacheItem.downloaded) {
                                    if (!(cacheReadable && activity.isCachedFile(cacheItem.path))) {
                                        activity.audioCacheService.setDownloaded(trackId, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheReadable && activity.isCachedFile(cacheItem.path)) {
                                        activity.audioCacheService.setDownloaded(trackId, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackId, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // A QUEUED downloadable non-live track starts downloading when
                                // allowed; a track still marked PLAYING or STREAMING that is not
                                // the service's current track is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Start downloading the file.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!inService || !isCurrent)) {
                                    // If this is not the current playlist or it's a different track, change state to STOPPED.
                                    activity.audioCacheService.setStatus(trackId, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // PAUSED while paused, and is left as is otherwise.
                            if (inService && isCurrent) {
                                // Show correct state of current track.
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState newState = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setStatus(trackId, newState);
                                    refresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(trackId, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; no downloads start and
                    // no play states change.
                    int trackCount = trackList.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = trackList.getItem(i);
                        if (item != null) {
                            trackId = item.uri;

                            if (activity.audioCacheService.containsItem(trackId)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackId);
                                if (cacheItem.downloaded) {
                                    if (!(cacheReadable && activity.isCachedFile(cacheItem.path))) {
                                        activity.audioCacheService.setDownloaded(trackId, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheReadable && activity.isCachedFile(cacheItem.path)) {
                                        activity.audioCacheService.setDownloaded(trackId, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackId, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so onPostExecute can cast it back.
            return new Boolean(refresh);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; a cancelled task leaves the adapter alone.
            if (!isCancelled()) {
                Boolean refresh = (Boolean) result;

                if (refresh) {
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


    // Utilities
    private String describeTrack(AudioItem item) {
        // Builds the share text. A title with extras reads like "Song (Artist, Album, 1999)".
        // Missing parts and their commas are dropped, so artist "A" and year "1999" give "Song (A,
        // 1999)". A shareable uri is appended after a space. With no title, the uri alone is used.
        // The result is wrapped in listening_to, or empty when there is nothing to describe.
        String s = "";

        // A null item gives empty text.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            details += album;
                            if (hasYear) {
                                details += ", " + year;
                            }
                        } else if (hasYear) {
                            details += year;
                        }
                    }
                    title = details + ")";
                }
                s = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    s = item.uri;
                }
            }
        }

        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    /**
     * Records the request, then requires WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog or
     * a direct system prompt follows, and onRequestPermissionsResult handles the answer under the
     * same code. With it, codes 1, 2, 3 map to RingtoneManager types 1, 2, 4 and setSound runs at
     * once; other codes do nothing. The pending request is then cleared.
     */
    private void setAsSystemSound(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        // 0 is PackageManager.PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode because the dialog is
                                        // answered after this method has returned.
                                        ActivityCompat.requestPermissions(Radio100351.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        switch (requestCode) {
            case 1:
                setSound(position, 1);
                break;
            case 2:
                setSound(position, 2);
                break;
            case 3:
                setSound(position, 4);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Stores the request, then asks before opening the system MANAGE_WRITE_SETTINGS screen for
     * this package with request code 50, which onActivityResult uses to replay it. Cancel, the
     * negative button or dismissing the dialog drops it.
     */
    private void requestWriteSettingsThenSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app472728"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * The same listener serves both buttons and tells them apart by which; back or an outside
     * touch goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * telephony for ringtones (type 1); each failure ends with its own toast. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type;
     * SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setSound(int position, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName accepts only the types 1, 2 and 4 that setAsSystemSound
                        // and onRequestPermissionsResult produce, and throws for any other.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Shows Shoutcast results: the pending fetch is cleared at once, and the dialog swap is posted
     * to the handler so removeDialog and showDialog run on its thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * With real Shoutcast info the title gets two line separators and the current song, so station
     * "Jazz" playing "Tune" gives "Jazz", a blank line, then "Tune"; the Shoutcast section lists
     * status, current and unique listeners, peak, maximum and bitrate on five lines.
     * ShoutcastInfo.empty() is recognised by identity and yields just the item title and no
     * section. Artist, album and year are cleared.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for a null uri or for the uri stored in lastBadHtml; with lastBadHtml null, every
     * non-null uri counts as new.
     */
    private boolean isNewTrackInfo(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * A cache path counts only when the cache service is bound, the path is non-empty and the file
     * it resolves to through getPath exists.
     */
    private boolean isCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping its current track. Callers set playlist to
     * newPlaylist first, so the equals test asks whether the service already holds that object. A
     * different service playlist that is not isSameAs newPlaylist is left in place. Otherwise the
     * service's index is kept when its item matches the playing item, else the playing item is
     * looked up by identity, then by uri; e.g. service at 3, track now at 5, so 5 is set.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when the index could not be carried over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast so a new message replaces the one on screen instead of queuing behind it;
     * null or empty messages are skipped.
     */
    private void showMessage(String message) {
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
     * Applies the mode to this playlist and to the service's, then stores its name under
     * PLAYLIST_MODE, which getPlaylistMode and the playlist builders read; commit writes
     * synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * The service receives the mode through setRepeatMode; the name is stored under REPEAT_MODE
     * for getStoredRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Play and pause are mutually exclusive: pause shows only when active is true and this
     * playlist is the service's, play shows otherwise; the stop button is left alone.
     */
    private void updateControls(boolean active) {
        boolean playing = active && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * -1 takes the text colour from the toolbar_theme attribute, keeping the previous colour when
     * the theme is missing. The tint colour is derived from the text colour through the same theme
     * and stored; the play, pause and stop icons and the title and time text all receive the text
     * colour.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                toolbarTextColor = textColor;
            }
        } else {
            toolbarTextColor = textColor;
        }
        toolbarTintColor = toolbarTextColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), toolbarTextColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarTextColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarTextColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Looks the view up once and does nothing when the layout has none.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets the playlist's index even without a service, then plays only when the adapter has an
     * item at that index and the service is known.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulling the title view makes refreshPlaybackUi rewrite the title for the new track.
            trackTitleView = null;
            // When the binding is gone, the play intent itself is used to bind again, and
            // onServiceConnected refreshes the UI instead.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Forces the time text visible so stopping mid-blink does not leave it hidden; does nothing
     * before currentTimeView has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up if needed and shows zero progress and 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int msgId;

        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                msgId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                msgId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                msgId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(msgId);
    }

    /**
     * Sends the manager service a LOAD for Radio100351_playlist.json with maxAgeMillis as the
     * MAX_AGE_MILLISECS extra; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio100351.PlaylistManager.action.LOAD", null, this,
                Radio100351_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio100351_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio100351.PlaylistManager.action.SAVE", null, this,
                Radio100351_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio100351_playlist.json");
        // The playlist travels through the manager's static holder, not the intent, so it is set
        // before the service is started.
        Radio100351_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // Request the track properties from the server.
        // These will be combined with the URIs, titles, and descriptions in the Intent.
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio100351.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio100351_PlaylistManager.class);

        // The holder receives a playlist with no tracks but the same folder, source, modes and id
        // as the one onCreate builds; the track data comes from the resource ids put in the intent
        // below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio100351/radio_playlist_472728_260045_100351";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();

        Radio100351_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100351_track_files);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100351_track_titles);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100351_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100351_track_types);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio100351_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show the Refresh animation. We'll receive the PLAYLIST_EXPANDED broadcast when done.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use with this activity as click and context-menu listener, else
     * swaps in the current playlist. The list scrolls to listIndex from the activity's private
     * preferences, default 0. With a service, a requested track plays only if the service is
     * stopped, or paused on another playlist; autoPlayTrack is cleared either way, and
     * autoStartPending after its branch.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100351));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            boolean matching;

            if (autoPlayTrack >= 0) {
                matching = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matching)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoStartPending) {
                matching = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matching)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoStartPending = false;
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; separate from the
     * activity-private preferences that savePosition and refreshAdapter use.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app472728.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * OFF when nothing is stored; a stored value must be an exact RepeatMode name.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String saved = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return saved != null ? Playlist.RepeatMode.valueOf(saved) : Playlist.RepeatMode.OFF;
    }

    /**
     * Stored PLAYLIST_MODE first; without one, the playlist's mode, then the service's, then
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
     * Stores the first fully visible row, 0 when the layout manager reports -1, plus the
     * playlist's player state name and current index, in the activity's private preferences read
     * by refreshAdapter.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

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
     * True only when the service is known and holds a playlist that isSameAs this screen's; most
     * playback UI updates depend on it.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 write-settings counts as granted; from 23 the user must allow it in system
     * settings.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True when there is no TelephonyManager or its phone type is not PHONE_TYPE_NONE, so a device
     * without telephony reports false.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when it exists; otherwise progressPending records the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Collapses the action view when present and clears the pending flag in every case.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Brings the header up to date when this playlist is the service's. The title is set only when
     * trackTitleView is null, which playTrack and onStop arrange, and position -1 shows 0:00.
     * While playing, the progress updater is posted to run a second later, and updateControls gets
     * the playing state.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int progress = audioService.getPosition();
                setTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

}
