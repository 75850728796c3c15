/*
 * Shows a radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * with play, pause and stop buttons, an options menu and per-row context menus. onCreate either
 * builds the playlist from resource arrays or, when the playlist is expandable, asks
 * Radio144457_PlaylistManager to load or expand it; the manager answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist, which is then reconciled with the service.
 * onStart binds AudioService and AudioCacheService and registers three receivers, and onStop
 * saves, unbinds and unregisters them again. Playback changes flow back through
 * AudioServiceReceiver and a one-second progress runnable. Track info, ringtone setting and
 * downloads are chained through managed dialogs, permission requests and started services.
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
 * Acts as the click listener for the transport buttons and as both adapter listeners;
 * refreshPlaylistView passes this instance to PlaylistAdapter for row clicks and for row context
 * menus.
 */
public class Radio144457
        extends MivorioActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance of the activity shares one checker; isParentReachable asks it
     * about the "material" key.
     */
    private static ParentChecker reachabilityChecker = new ParentChecker();

    /**
     * Obtained in onCreate, which always runs before onStart, so the receiver registration in
     * onStart and the unregistration in onStop can rely on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Its adapter is the PlaylistAdapter created in refreshPlaylistView; many handlers fetch the
     * adapter from here and skip the refresh when it is still null.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Captured in onCreateOptionsMenu only when the refresh action is kept; startRefreshAnimation
     * and stopRefreshAnimation use it and fall back to a deferred flag while it is null.
     */
    private MenuItem refreshItem;

    /**
     * Stays null until a playlist is built in onCreate or delivered by the playlist manager when
     * the list is expandable. It can be replaced by the service's own instance on connection when
     * the two are the same playlist, so both sides then share the current index and modes.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    /**
     * Last text passed to setTrackTitle, even when no title view exists; it is saved in the
     * instance state and compared with the no_track string to decide whether a stop should blank
     * the title.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop; together with serviceBound it stops
     * onStart from binding twice and lets onStop unbind a binding whose connection never arrived.
     */
    private boolean serviceBinding = false;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    private Toast toast = null;

    private final Handler handler = new Handler();

    private AudioCacheService audioCacheService;
    /**
     * Set by cacheConnection when AudioCacheService connects, cleared by onStop and by a
     * disconnect.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Started on each cache connection and cancelled in onStop, so a sync pass does not keep
     * running after the activity stops.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set from the toolbar swatch when it is not white and used as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Tint for the playback controls, the track title and the time text; applyToolbarTheme
     * overwrites it from the swatch accent or from the toolbar theme's text color.
     */
    private int baseColor = 0xdfffffff;
    /**
     * Derived from baseColor through ThemeUtils.getTintColor when a toolbar theme is present;
     * otherwise it equals baseColor.
     */
    private int accentColor = 0xdfffffff;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and saved in the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the manager; it
     * drives the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Records a refresh animation that was requested before the menu item existed;
     * onCreateOptionsMenu starts the animation when it sees the flag.
     */
    private boolean startProgressWhenReady;

    /**
     * 1 for ringtone, 2 for notification sound, 3 for alarm sound, -1 for none; it outlives the
     * settings screen and the permission dialog so the request can be finished afterwards.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist position of the row the pending ringtone request is for, -1 when nothing is
     * pending; cleared together with pendingRingtoneType.
     */
    private int pendingItemIndex = -1;
    /**
     * Set when the activity hands over a non-configuration instance and reset in every onPause.
     */
    private boolean retainedForConfigChange;

    /**
     * Reset to false in every onCreate; when true, the service connection or refreshPlaylistView
     * plays track 0 once.
     */
    private boolean pendingAutoPlay;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; consumed once
     * by whichever of the service connection or refreshPlaylistView first has both a playlist and
     * a service.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Resolved once in onCreate and used to look up the app name for the fallback share text.
     */
    int themeResId = -1;

    /**
     * Play and pause buttons swap visibility in updatePlayButtons; both are looked up lazily when
     * still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Cleared in onStop and playTrack so that refreshPlaybackUi writes the service's now-playing
     * text again on the next refresh.
     */
    private TextView trackTitleView;
    /**
     * Cleared in onStop; when null, progress updates only change the time text.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;

    /**
     * Item whose details are being fetched for the track info dialog. It is set before
     * showDialog(3), saved as the "GettingTrackInfo" parcel, and cleared when a fetch ends or is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * Live streams whose uri equals this value skip the network fetch and show empty info; it is
     * saved under "LastBad7Html" and declared volatile.
     */
    volatile String lastBadUrl;
    /**
     * The running fetch, cancelled in onDestroy and when the progress dialog is cancelled.
     */
    MetadataTask metadataTask;
    /**
     * Display rotation recorded in onCreate, -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * True while the track info dialog is shown; both of its dismiss paths reset it, and it is
     * saved so onPrepareDialog can refill the dialog after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Content of the track info dialog, kept in fields and in the instance state so the dialog can
     * be refilled after recreation; an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, captured in onSaveInstanceState and reapplied
     * by a posted scrollTo once the dialog has been laid out.
     */
    int trackInfoScrollY;

    /**
     * ***** Activity Lifecycle *****
     */

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Wires the views and restores saved state, then either builds the playlist at once or hands
     * loading and expanding to the playlist manager, whose broadcasts deliver the playlist later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio144457_activity_title);

        // The controls are inflated into the music_controls stub; setInflatedId(View.NO_ID) lets
        // the inflated root keep the id from radio_controls instead of taking one from the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation gives no view, the stub is hidden so it takes no space.
            if (stub.inflate()==null) stub.setVisibility(View.GONE);
        }

        // The buttons are found only if they are still null and get a listener only if found;
        // updatePlayButtons repeats the same lookup for play and pause.
        if (playButton==null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton!=null) playButton.setOnClickListener(this);

        if (pauseButton==null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton!=null) pauseButton.setOnClickListener(this);

        if (this.stopButton==null) this.stopButton = (ImageButton)findViewById(R.id.stop);
        if (this.stopButton!=null) this.stopButton.setOnClickListener(this);

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView, so setHasFixedSize(true) lets it skip that
        // layout pass.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (themeResId==-1) themeResId = AppInfo.getAppNameResId(this);

        boolean gettingTrackInfo;
        // gettingTrackInfo is true when the dialog was showing or a fetch was pending, and it
        // turns off the age limit of the saved-playlist load below.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a fetch was running when the activity went away, so it
            // counts as getting track info too.
            if (this.pendingItem != null) gettingTrackInfo = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back into the title view before any service is bound.
            if (this.statusText!=null) this.setTrackTitle(this.statusText);
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = this.getIntent();
        // The auto-play extra is read only on first creation, so a recreated activity does not
        // start the same track again.
        if (intent !=null && savedInstanceState==null) {
            this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;

        // While the manager is busy no new load or build starts here; the pending load or expand
        // reports back through PlaylistManagerReceiver.
        if (!Radio144457_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check to see if the playlist is expandable.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio144457_track_types, R.array.Radio144457_track_files);
            // For an expandable list only a saved playlist is loaded here; its PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED broadcast then fills the list or triggers an expansion. The
            // limit is 86400000 ms, which is 24 × 60 × 60 × 1000.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Only accept a saved playlist up to a day old, unless track info is being restored.
                this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Create the playlist now.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The folder and id match those in expandPlaylist, so both paths build playlists
                // with the same folder and id.
                builder.folder = "Radio144457/radio_playlist_472728_260045_144457";
                builder = builder.addTracks(this, R.array.Radio144457_track_files, R.array.Radio144457_track_titles, R.array.Radio144457_track_descriptions, R.array.Radio144457_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // getShuffleMode falls back to the service's mode or to SEQUENTIAL here, because
                // no playlist exists yet.
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                this.playlist = builder.build();
                // Set the adapter for the recycler view.
                this.refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are recomputed from the resource arrays; after recreation
            // the saved values are kept.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio144457_track_types, R.array.Radio144457_track_files);
            }
            // An expansion already in progress shows the refresh spinner; a deferred start is kept
            // until the menu item exists.
            if (Radio144457_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The hardware volume keys then change the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into contentAdLayout; onDelayedAdLoad repeats this call.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Reads the current rotation, left at -1 if the window manager returns no display.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display!=null) {
            this.displayRotation = display.getRotation();
        }

        // Passing 0xffffffff makes applyToolbarTheme take the control tint from the toolbar
        // theme's text color.
        this.applyToolbarTheme(0xffffffff);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as the layout this activity uses.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() { return this.getString(R.string.Radio144457_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the parent activity class names listed in the activity_000_classes array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return reachabilityChecker.isReachable(this, "material");
    }

    /**
     * An internal color of 0xffffffff is treated as no swatch, so the controls keep their
     * background; the accent is applied in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int internalColor, int accentColor) {
        if (internalColor!=0xffffffff) {
            this.toolbarColor = internalColor;
            LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsLayout!=null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(accentColor);
    }


    /**
     * With the 0xffffffff sentinel the tint comes from the toolbar theme's text color; if no
     * toolbar theme is set, baseColor keeps its previous value. Any other value becomes baseColor
     * directly. accentColor starts equal to baseColor and, when a theme exists, is replaced by
     * ThemeUtils.getTintColor of it.
     */
    private void applyToolbarTheme(int accentColor) {

        if (accentColor == 0xffffffff) {
            int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (id != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
                this.baseColor = accentColor;
            }
        } else {
            this.baseColor = accentColor;
        }
        this.accentColor = this.baseColor;

        int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (id != 0) {
            this.accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, id), this.baseColor);
        }

        // Apply the base color as a tint to the playback controls.
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(this.baseColor);
        TextView currentView = (TextView) this.findViewById(R.id.time_current);
        if (currentView != null) currentView.setTextColor(this.baseColor);

        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) stopView.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Binds both services, registers the receivers, then refreshes the controls. The refresh does
     * nothing until the player connection arrives, and onServiceConnected repeats it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on each start, so a change made elsewhere
        // applies when the activity returns.
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The START action carries player type 3, the same value this class assigns to
            // audioService.playerType wherever it hands over a playlist.
            Intent intent = new Intent("net.mivorio.dev260045.app472728.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever no connection is held yet; its connection starts a
        // fresh CacheSyncTask.
        if (!this.cacheBound) {
            this.cacheBinding = true;
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop nulls the
        // fields after unregistering, so every start registers exactly one of each.
        if (this.audioServiceReceiver == null) {
            // The filter lists the five service broadcasts that AudioServiceReceiver handles; an
            // action missing here is never delivered to it.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app472728.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        // Filters the five playlist manager results handled by PlaylistManagerReceiver, including
        // the load, expand and error outcomes.
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.Radio144457.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio144457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio144457.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio144457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio144457.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.refreshPlaybackUi();
    }
    /**
     * On connection the playlists are reconciled. A non-empty service playlist that isSameAs ours
     * replaces ours, so both share one object and the adapter shows it. A service without a
     * playlist, or with an empty one, receives ours. A different playlist on the service is left
     * alone. A pending auto-play is then consumed, the explicit track first.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service, which get() resolves; the result may
            // be null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A service paused on this playlist makes the time text blink at once instead of
            // waiting for the next state broadcast.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist storedPlaylist = audioService.getPlaylist();
                if (storedPlaylist != null && storedPlaylist.size() != 0) {
                    if (playlist.isSameAs(storedPlaylist)) {
                        // Adopting the service's instance keeps the current index and player state
                        // in one place, so row highlights follow the service.
                        playlist = storedPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(storedPlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A track from the launching intent wins over the plain auto-play flag, and both
                // are cleared so auto-play happens only once.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    /**
     * Switches the cache service to the shared file, then merges this activity's own cache file
     * into it, and only then starts the sync pass that reads those records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio144457_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio144457.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache session depends on a live cache service, so it is dropped together with
            // the connection.
            cacheSession = null;
        }
    };
    /**
     * Refreshes the controls only when the service is on this playlist. Title and position come
     * from the service: a position of -1 shows "0:00". While audio plays the progress runnable is
     * scheduled one second later and keeps rescheduling itself.
     */
    private void refreshPlaybackUi() {

        if (this.audioService != null && this.isPlaylistPlaying()) {

            // Refresh track title and progress.
            if (this.audioService.hasCurrentTrack()) {
                // The title is written only when the cached view is null, which happens after
                // onStop or playTrack cleared it; otherwise broadcasts keep the title current.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int currentPosition = this.audioService.getPosition();

                this.setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
                if (audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayButtons(audioService.isPlaying());    // switch play and pause buttons to reflect playing state
        }
    }
    /**
     * True only when the service's playlist isSameAs ours; it says nothing about whether audio is
     * currently playing.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Saves the expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync, unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping the save while the manager is busy stops a save from racing the manager's own
        // write of the same file.
        if (this.playlistExpandable && !Radio144457_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A binding still in progress is unbound too, because bindService was already called for
        // it.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound || this.cacheBinding) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropping these views makes the next refresh look them up again and rewrite the title.
        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshAnimation();

        // Blinking starts again from the service connection when the service is still paused.
        this.stopBlinking();
    }
    /**
     * The scroll position and player state are written on every pause, so refreshPlaylistView can
     * scroll back after recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainedForConfigChange = false;
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The track info fetch is cancelled and its item dropped so no fetch keeps working for a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set here and reset in the next onPause.
        this.retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * When the activity returns from the background, an expandable playlist is resynced with the
     * manager's last status: EXPANDED triggers a new expansion, SAVED a reload with the one-day
     * limit, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio144457_PlaylistManager.readStatus(this);
            if (status==PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status==PlaylistStatus.SAVED) this.loadPlaylist(86400000L);
        }
    }

    /**
     * Saves the track info dialog and the state that onCreate reads back under the same keys; the
     * pending item is written only when present, and onCreate then reads null for it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (this.pendingItem !=null) outState.putParcelable("GettingTrackInfo", this.pendingItem);
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView!=null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            // The live scroll offset is read from the dialog and also kept in trackInfoScrollY, so
            // onPrepareDialog can use it if the dialog is prepared again without recreation.
            if (scrollView!=null) outState.putInt("TrackInfoScrollY",  this.trackInfoScrollY=scrollView.getScrollY());
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * ***** Inflate the Menus *****
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);
        // Set any deferred refresh action.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) this.startRefreshAnimation();
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the base class overload with the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled stays false for the shuffle items, so after the mode change they also go to the base
     * class; all other matched items are consumed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                // This item shows only the no-current-track message and never scrolls the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expansion, so refreshPlaylistView can scroll
                // back after the new adapter content arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Text comes from the service's now-playing text unless it equals no_track, with a
            // remote item's uri added after a space; e.g. title "Song" and uri U give
            // listening_to("Song") + " U". Without a service track the playlist's current item is
            // used, and an empty result falls back to the app name.
            case R.id.share: {
                String songInfo = "";
                if (this.audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title!=null && title.length()>0 && !title.equals(this.getString(R.string.no_track))) {
                        songInfo = this.getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (songInfo.length() > 0) songInfo += " ";
                        songInfo += item2.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    songInfo = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (songInfo.length() == 0) {
                    songInfo = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, songInfo);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                // Turn shuffling off.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                // Turn shuffling on.
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // The stop request goes to the service as a started-service command built from its
            // stop action.
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        }

        return true;
    }

    /**
     * Two managed dialogs: id 2 shows the collected track info, id 3 is the progress spinner whose
     * preparation starts the fetch. The content of both is filled in onPrepareDialog, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and its scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a closed dialog is not
                                // restored after recreation.
                                Radio144457.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio144457.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                // Indeterminate because the fetch reports no progress.
                ProgressDialog dialog3 = new ProgressDialog(this);
                dialog3.setMessage(this.getString(R.string.getting_track_info));
                dialog3.setIndeterminate(true);
                dialog3.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes dialog 3, so the next
                        // showDialog(3) creates and prepares it again and starts a new fetch.
                        if (Radio144457.this.metadataTask != null) {
                            Radio144457.this.metadataTask.cancel(true);
                            Radio144457.this.metadataTask = null;
                            Radio144457.this.pendingItem = null;
                            Radio144457.this.removeDialog(3);
                        }
                    }
                });
                return dialog3;
        }
        return super.onCreateDialog(id);
    }

    /**
     * For id 2 each section is shown only when its value is non-empty, and the title falls back to
     * track_has_no_title. For id 3 the fetch for pendingItem starts, so every preparation of the
     * spinner starts one fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView!=null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                // Artist, album, year, the status block and description follow one pattern:
                // heading, divider line and text are all visible or all gone.
                if (textView!=null) textView.setText(this.trackInfoTitle!=null && this.trackInfoTitle.length()>0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist!=null && this.trackInfoArtist.length()>0) {
                    if (heading!=null) heading.setVisibility(View.VISIBLE);
                    if (line!=null) line.setVisibility(View.VISIBLE);
                    if (textView!=null) { textView.setText(this.trackInfoArtist); textView.setVisibility(View.VISIBLE); }
                } else {
                    if (heading!=null) heading.setVisibility(View.GONE);
                    if (line!=null) line.setVisibility(View.GONE);
                    if (textView!=null) textView.setVisibility(View.GONE);
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum!=null && this.trackInfoAlbum.length()>0) {
                    if (heading!=null) heading.setVisibility(View.VISIBLE);
                    if (line!=null) line.setVisibility(View.VISIBLE);
                    if (textView!=null) { textView.setText(this.trackInfoAlbum); textView.setVisibility(View.VISIBLE); }
                } else {
                    if (heading!=null) heading.setVisibility(View.GONE);
                    if (line!=null) line.setVisibility(View.GONE);
                    if (textView!=null) textView.setVisibility(View.GONE);
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear!=null && this.trackInfoYear.length()>0) {
                    if (heading!=null) heading.setVisibility(View.VISIBLE);
                    if (line!=null) line.setVisibility(View.VISIBLE);
                    if (textView!=null) { textView.setText(this.trackInfoYear); textView.setVisibility(View.VISIBLE); }
                } else {
                    if (heading!=null) heading.setVisibility(View.GONE);
                    if (line!=null) line.setVisibility(View.GONE);
                    if (textView!=null) textView.setVisibility(View.GONE);
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast!=null && this.trackInfoShoutcast.length()>0) {
                    if (heading!=null) heading.setVisibility(View.VISIBLE);
                    if (line!=null) line.setVisibility(View.VISIBLE);
                    if (textView!=null) { textView.setText(this.trackInfoShoutcast); textView.setVisibility(View.VISIBLE); }
                } else {
                    if (heading!=null) heading.setVisibility(View.GONE);
                    if (line!=null) line.setVisibility(View.GONE);
                    if (textView!=null) textView.setVisibility(View.GONE);
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription!=null && this.trackInfoDescription.length()>0) {
                    if (heading!=null) heading.setVisibility(View.VISIBLE);
                    if (line!=null) line.setVisibility(View.VISIBLE);
                    if (textView!=null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the scroll position, after the dialog is completely resized.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog has been laid out at
                        // its final size; an earlier scrollTo would be clamped to the old content
                        // height.
                        if (scrollView!=null) scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Radio144457.this.trackInfoScrollY);
                            }
                        });
                    }
                } else {
                    if (heading!=null) heading.setVisibility(View.GONE);
                    if (line!=null) line.setVisibility(View.GONE);
                    if (textView!=null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // The item is kept in a final local so the fallback runnables below keep it after the
            // field is cleared.
            final AudioItem item2 = this.pendingItem;
            if (item2!=null) {
                // For live streams a uri equal to lastBadUrl skips the network query and shows the
                // item with empty stream info.
                if (item2.type.isLiveStream()) {
                    if (this.isNewBadUrl(item2.uri)) {
                        this.pendingItem = item2;
                        StreamInfoTask2 liveTask = new StreamInfoTask2(new Radio144457TrackInfoDialogListener(this, item2));
                        this.metadataTask = liveTask;
                        liveTask.execute(item2.uri);
                        return;
                    }
                    this.showTrackInfo(item2, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = item2;
                Radio144457TrackInfoCallbackHandler callback = new Radio144457TrackInfoCallbackHandler(this, item2);
                // Assets are opened from the playlist folder: folder "F" and uri "a.mp3" give
                // "F/a.mp3"; a null or empty folder uses the uri alone.
                if (item2.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.metadataTask = assetTask;
                    try {
                        String assetPath = item2.uri;
                        String assetFolder = this.playlist!=null ? this.playlist.folder : null;
                        String filename = assetFolder!=null && !"".equals(assetFolder) ? assetFolder + "/" + assetPath : assetPath;
                        assetTask.execute(this.getAssets().openFd(filename));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if (this.handler!=null) this.handler.post(new Radio144457ShowTrackInfoRunnable(this, item2));
                        return;
                    }
                }
                // Items that are neither live streams nor assets are queried as remote streams by
                // their uri.
                StreamInfoTask remoteTask = new StreamInfoTask(callback);
                this.metadataTask = remoteTask;
                remoteTask.execute(item2.uri);
                return;
            }
            // With no pending item there is nothing to fetch. Removing the dialog is posted so
            // that it runs after the current show call has finished, and the user is told.
            if (this.handler!=null) {
                this.handler.post(new Radio144457TrackInfoFailedRunnable(this));
            }
        }
    }

    /**
     * Returns false for a null uri and true when the uri differs from lastBadUrl; with lastBadUrl
     * null, uri "u" gives true.
     */
    private boolean isNewBadUrl(String uri) {
        return uri!=null && !uri.equals(this.lastBadUrl);
    }

    /**
     * Receives the item and its fetched stream info. The task and item are cleared at once so a
     * cancel no longer affects them, and the dialog swap is posted to the handler so it runs
     * outside the current call.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler!=null) this.handler.post(new Runnable() {
            @Override
            public void run() {
                Radio144457.this.removeDialog(3);
                String titleText = "";
                // A null info or the shared empty instance shows only the item's own title and
                // leaves the status block empty.
                if (info==null || info==ShoutcastInfo.empty()) {
                    Radio144457.this.trackInfoTitle = item.title;
                    titleText = "";
                } else {
                    String nl = System.getProperty("line.separator");
                    // With a song title the dialog title becomes the item title, two line
                    // separators, then the song title; status is online when info.status is
                    // non-zero, followed by listener counts and bitrate on separate lines.
                    Radio144457.this.trackInfoTitle = info.getSongTitle().length()>0 ? item.title + nl + nl + info.getSongTitle() : item.title;
                    titleText += Radio144457.this.getString(info.status!=0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    titleText += nl + Radio144457.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                    titleText += nl + Radio144457.this.getString(R.string.metadata_peak_listeners, info.peakListeners);
                    titleText += nl + Radio144457.this.getString(R.string.metadata_max_listeners, info.maxListeners);
                    titleText += nl + Radio144457.this.getString(R.string.metadata_bitrate, info.bitrate);
                }
                Radio144457.this.trackInfoShoutcast = titleText;
                // Artist, album and year are blanked so onPrepareDialog hides those sections for
                // streams.
                Radio144457.this.trackInfoArtist = "";
                Radio144457.this.trackInfoAlbum = "";
                Radio144457.this.trackInfoYear = "";
                Radio144457.this.trackInfoDescription = item.description;
                // The scroll starts at the top for new info; only a restored dialog reuses a saved
                // offset.
                Radio144457.this.trackInfoScrollY = 0;
                // Show the alert dialog box with the info.
                Radio144457.this.showingTrackInfo = true;
                Radio144457.this.showDialog(2);
                Radio144457.this.isNewBadUrl(item.uri);
            }
        });
    }

    /**
     * Asks the manager to save under Radio144457_playlist.json; the playlist is passed through the
     * manager's static slot, which is filled before startService runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio144457.PlaylistManager.action.SAVE", null, this, Radio144457_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio144457_playlist.json");
        // The playlist is handed over through the manager, not the intent.
        Radio144457_PlaylistManager.setLastPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The maximum age goes with the load request; onCreate passes 86400000 ms, one day, or 0 while
     * track info is being restored.
     */
    private void loadPlaylist(long thresholdMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio144457.PlaylistManager.action.LOAD", null, this, Radio144457_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio144457_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS", thresholdMillis);
        this.startService(intent);
    }

    /**
     * Hands the manager an empty playlist with the right folder, id and modes as the container,
     * plus the resource ids of the track arrays. SAVE_AFTER_EXPANDING makes the manager write the
     * result itself, so the EXPANDED handler does not save again. The application context is used
     * for the intent.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio144457.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio144457_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio144457/radio_playlist_472728_260045_144457";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio144457_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID", R.array.Radio144457_track_files);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio144457_track_titles);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio144457_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio144457_track_types);
        // Specify a filename to save the playlist in, as it expands.
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio144457_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Shows the animated refresh action bar progress.
        this.startRefreshAnimation();
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }


    /**
     * Negative positions, such as a row with no adapter position, are ignored.
     */
    @Override
    public void onItemClick(int position) {

        if (position < 0) return;

        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Marks the position as current, then starts the service with the play action and that index.
     * Nothing is sent unless the adapter has an item at that position and a service is connected.
     */
    private void playTrack(int position) {

        if (this.playlist!=null) this.playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter!=null ? (AudioItem)adapter.getItem(position) : null;
        if (item!=null && this.audioService!=null) {

            // The service gets this playlist each time, so it plays the list the user sees even if
            // it held another one.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", position);
            this.startService(intent);

            this.trackTitleView = null;
            // If the connection is not up, the same play intent also binds, and the connection
            // callback refreshes the controls instead of this method.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    /**
     * Group ids encode the action and item ids encode the row position, which
     * onContextItemSelected decodes. 6 is track info, 1 to 3 are ringtone, notification sound and
     * alarm, and 4 is share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {

        if (this.playlist==null) return;

        if (!this.playlist.isValidIndex(position)) return;

        AudioItem item = this.playlist.getItem(position);
        if (item!=null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Setting a ringtone also needs a phone radio, checked through hasTelephony.
        if (ringtoneAllowed && this.hasTelephony())
            contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
    }

    /**
     * Dispatches on the group id with the item id as playlist position. Cases that break without
     * acting still reach the final return true, so the menu event is consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // The item id carries the track position.
        int position = menuItem.getItemId();
        // An item id of -1 carries no row position and goes to the base class.
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            // Track info.
            if (this.playlist!=null) {
                AudioItem item = this.playlist.getItem(position);
                if (item!=null) {
                    // The item is stored and dialog 3 is shown; its preparation starts the right
                    // fetch for the item.
                    item.type.isLiveStream();
                    // Save it in case the dialog is paused/resumed.
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            // Groups 1 to 3 first need the system write-settings permission and then storage
            // permission; each step keeps the pending type and position so the request can resume.
            case 1:
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneOrRequestPermission(1, position);
                    } else {
                        this.requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;

            case 2:
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneOrRequestPermission(2, position);
                    } else {
                        this.requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;

            case 3:
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneOrRequestPermission(3, position);
                    } else {
                        this.requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;

            // Shares the text from buildNowPlayingText, or the app-name fallback, and reports a
            // missing item or playlist with a toast.
            case 4: {
                Intent shareIntent = null;
                if (this.shareAllowed) {
                    if (this.playlist!=null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item!=null) {
                            String songInfo = this.buildNowPlayingText(item);
                            if (songInfo.length()==0) {
                                songInfo = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, songInfo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent!=null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }

            // Download-then-play hands a PendingIntent for the play command to the cache service,
            // which fires it once the file is downloaded. The play intent also carries the
            // playlist id, the manager's action prefix and a PendingIntent for reloading the saved
            // playlist. Each PendingIntent gets its own request code, so the two stay separate.
            case 11:
                // Download and play.
                if (this.playlist!=null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item!=null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app472728.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_MANAGER_PREFIX", Radio144457_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio144457_PlaylistManager.buildLoadIntent(this, "Radio144457_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a play PendingIntent nothing is downloaded and the user is told
                        // the audio service could not start.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service gets the download call directly; otherwise the
                        // DOWNLOAD command with autoplay carries the same PendingIntent.
                        if (this.audioCacheService!=null) {
                            this.audioCacheService.startDownload(item.uri, false, true, playPendingIntent);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", item.uri);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", true);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY_INTENT", playPendingIntent);
                            this.startService(intent);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            // Plain download, with the same direct-call or started-command choice as above but
            // with autoplay set to false.
            case 12:
                // Download.
                if (this.playlist!=null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item!=null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService!=null) {
                            this.audioCacheService.downloadFile(item.uri);
                            return true;
                        }
                        Intent intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", item.uri);
                        intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", false);
                        this.startService(intent);
                        return true;
                    }
                }
                break;

            case 13:
                // Cancel download.
                if (this.playlist!=null && this.audioCacheService!=null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item!=null) {
                        this.audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;

            // Groups 14 and 15 both play the row's track.
            case 14:
            case 15:
                this.playTrack(position);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;

            // Pause and stop are sent only when the service is on this playlist and the row is its
            // current track, so other rows cannot stop unrelated audio.
            case 16:
                // Pause.
                if (this.audioService !=null && this.playlist!=null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return true;
                }
                break;

            case 17:
                // Stop.
                if (this.audioService !=null && this.playlist!=null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return true;
                }
                break;

            // Resets the saved position of the row to 0. If the row is the service's current
            // track, playback is stopped first. The rows are refreshed afterwards so they show the
            // reset progress.
            case 18:
                // Play from start: reset the saved position.
                if (this.audioService !=null && this.playlist!=null) {
                    boolean needNotify = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService!=null) this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        needNotify = true;
                    } else if (this.audioCacheService!=null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        needNotify = true;
                    }
                    if (needNotify) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter!=null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                // Delete.
                if (this.playlist!=null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item!=null) {
                        if (this.audioCacheService!=null) {
                            this.audioCacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        Intent intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", item.uri);
                        this.startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Changes our playlist and the service's playlist, which may be the same object, then stores
     * the mode name under "PLAYLIST_MODE". commit writes synchronously, and a toast appears only
     * for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist!=null) this.playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist !=null) servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message!=null && message.length()>0)
            this.showToast(message);
    }

    /**
     * The service gets the mode through its own setter while our playlist takes it as a field; the
     * name is stored under "REPEAT_MODE" for getStoredRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService!=null)
            this.audioService.setRepeatMode(repeatMode);
        if (this.playlist!=null)
            this.playlist.repeatMode = repeatMode;
        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message!=null && message.length()>0)
            this.showToast(message);
    }

    /**
     * One Toast is reused, so rapid taps replace its text instead of queuing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The preference file for the modes is named after AudioActivity; scroll and player state are
     * kept apart in this activity's own getPreferences file.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("net.mivorio.dev260045.app472728.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored name is converted with valueOf; with no stored value the mode is OFF.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences prefs = this.getAppPreferences();
        String stored = prefs!=null ? prefs.getString("REPEAT_MODE", null) : null;
        return stored!=null ? Playlist.RepeatMode.valueOf(stored) : Playlist.RepeatMode.OFF;
    }

    /**
     * The mode is taken from our playlist first, then from the service, and is SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode!=null) return shuffleMode;

        if (this.playlist!=null) {
            shuffleMode = this.playlist.shuffleMode;
        } else if (this.audioService != null) {
            shuffleMode = this.audioService.getShuffleMode();
        } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
     * stored as 0; refreshPlaylistView reads "listIndex" back to scroll.
     */
    private void savePlaybackState() {
        if (this.layoutManager==null) return;
        int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos==-1) pos = 0;
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", pos);
                if (this.playlist!=null) {
                    editor.putString("playerState", this.playlist.playerState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Expanding the refresh action view shows the spinner; without the menu item the request waits
     * in startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem!=null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        } else {
            // Start it once the menu item exists.
            this.startProgressWhenReady = true;
        }
    }
    /**
     * Clears the deferred flag as well, so a menu created later does not start a finished
     * animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem!=null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Write-settings permission exists from Android M on; earlier versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE, as on a device
     * without a phone radio, gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) return true;
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * statusText is updated even when no title view exists, so the text is saved and restored
     * anyway.
     */
    private void setTrackTitle(String trackTitle) {

        this.statusText = trackTitle;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    private void setTimeText(String time) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
    }

    /**
     * isPlaying is ANDed with isPlaylistPlaying, so a service playing another playlist still shows
     * the play button: true & false gives false.
     */
    private void updatePlayButtons(boolean isPlaying) {

        isPlaying &= this.isPlaylistPlaying();

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resets the seek bar, if present, to 0 and the time text to "0:00".
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    /**
     * The blink timer makes the time text blink, which marks a paused track.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping leaves the time text visible, so it does not stay hidden on an odd tick.
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The cache service maps a cache path to a file; without a service, or with a null or empty
     * path, the answer is false.
     */
    private boolean cacheFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getPath(path)).exists();
    }

    // Carries the service's current track and player state over to a newly loaded playlist, then hands it to the service.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // A null service or playlist changes nothing. If the service has no playlist, the new one
        // is handed over as is.
        if (this.audioService != null && newPlaylist != null) {
            Playlist storedPlaylist = this.audioService.getPlaylist();
            if (storedPlaylist != null) {
                // When the service already holds our current object, the index is not moved; the
                // reconciliation below runs only for a different instance that isSameAs the new
                // playlist.
                if (!storedPlaylist.equals((Object) this.playlist)) {
                    if (!storedPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = storedPlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item there is still its current
                    // item. Otherwise the current item is looked up in the new playlist, first as
                    // an item, then by uri; e.g. a current item found at position 5 of the new
                    // list gives index 5, and one not found gives -1, which leaves the current
                    // index unchanged.
                    if (index == -1 || !AudioItem.areSame(storedPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Asks for confirmation, then opens the system write-settings screen for this package with
     * request code 50; onActivityResult resumes the request. No or cancel clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {

        this.pendingRingtoneType = ringtoneType;
        this.pendingItemIndex = position;
        String message = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:    // Yes
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:" + "net.mivorio.dev260045.app472728"));
                        Radio144457.this.startActivityForResult(settingsIntent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:    // No
                    default:
                        Radio144457.this.pendingRingtoneType = -1;
                        Radio144457.this.pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio144457.this.pendingRingtoneType = -1;
                Radio144457.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * The request code passed to requestPermissions is the ringtone type, 1 to 3, which
     * onRequestPermissionsResult maps back to a RingtoneManager type. With the permission already
     * granted the service starts right away and the pending fields are cleared.
     */
    private void setRingtoneOrRequestPermission(int ringtoneType, int position) {

        // Save the ringtone type and item index position, in case we don't have permission.
        this.pendingRingtoneType = ringtoneType;
        this.pendingItemIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:    // Yes
                                // Once the user responds, we can request the permission.
                                ActivityCompat.requestPermissions(Radio144457.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Radio144457.this.pendingRingtoneType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:    // No
                            default:
                                Radio144457.this.pendingRingtoneType = -1;
                                Radio144457.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio144457.this.pendingRingtoneType = -1;
                        Radio144457.this.pendingItemIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // We have the required permission already.
            switch (ringtoneType) {
                // Types 1, 2 and 3 map to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
                // TYPE_ALARM; any other value starts nothing.
                case 1:
                    this.startRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.startRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.startRingtoneService(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRingtoneType = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid position, that the item is
     * not a live stream, and telephony when a ringtone is requested. The item, its folder and the
     * RingtoneManager type then go to SetRingtoneService.
     */
    private void startRingtoneService(int position, int ringtoneType) {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (this.playlist!=null) {

                AudioItem item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (item!=null) {

                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Throws for any value other than the three RingtoneManager types; every call here passes one
	 * of them.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: return this.getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION: return this.getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM: return this.getString(R.string.alarm_sound);
			default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; a
     * cancel goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pending request is cleared after every result, granted or not, and also after codes
     * meant for the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1-3 stand for ringtone, notification sound and alarm sound.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startRingtoneService(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startRingtoneService(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startRingtoneService(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // We no longer need the ringtone type and item index position.
        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Code 50 is the write-settings screen; if writing is now allowed the pending request
     * continues with the storage permission step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType!=-1 && this.pendingItemIndex!=-1)
                    this.setRingtoneOrRequestPermission(this.pendingRingtoneType, this.pendingItemIndex);
            } else {
                this.pendingRingtoneType = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null view is ignored; ids not listed are not handled.
     */
    @Override
    public void onClick(View view) {

        if (view == null) return;

        switch (view.getId()) {
            case R.id.play:
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Play gives the service this playlist and the current index, or 0 when there
                    // is no playlist.
                    intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", this.playlist!=null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (this.audioService!=null) this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                break;
            case R.id.stop:
                if (this.audioService!=null) this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                break;
            // If the service is on this playlist it moves to the previous track; otherwise only
            // our playlist's index moves and the rows are redrawn.
            case R.id.prev:
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist!=null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter!=null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist!=null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter!=null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
            case R.id.indicator_shuffle:
                if (this.getShuffleMode()==Playlist.ShuffleMode.SEQUENTIAL) {
                    // Shuffle the tracks.
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    // Turn shuffling off.
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from OFF when there
                // is no playlist.
                Playlist.RepeatMode repeatMode = this.playlist!=null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Ignores every broadcast while the service is not on this playlist. STATE_CHANGED updates the
     * buttons, progress and blinking and then redraws the rows; the other actions update the time,
     * the title or an error message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlaylistPlaying()) return;

            if ("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 0);
                // valueOf turns the state name extra into a PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the now-playing text and the pause button right away and
                    // resets progress to "0:00".
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar!=null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // On stop the title is blanked unless it already shows the no_track text.
                        if (Radio144457.this.statusText!=null && !Radio144457.this.statusText.equals(Radio144457.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes from the service, which also starts the
                        // once-per-second progress updates.
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter!=null) adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar!=null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. While the service is stopped a real text is
                // blanked, unless the title already shows no_track; e.g. status "Song" and state
                // Stopped give "".
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService!=null && audioService.getState()== AudioService.PlaybackState.Stopped) {
                    if (Radio144457.this.statusText!=null && !Radio144457.this.statusText.equals(Radio144457.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);

            } else if ("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev260045.app472728.broadcast.ERROR".equals(action)) {

                // Errors replace the title text; a missing message leaves the title as it is.
                String message = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.ERROR_MESSAGE");
                if (message!=null) setTrackTitle(message);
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
     * Reacts to the playlist manager: a loaded or expanded playlist replaces ours and is synced
     * with the service; a failed load triggers an expansion; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("net.mivorio.dev260045.app472728.Radio144457.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Hand the new playlist to the service if it was using ours or none.
                boolean playNewPlaylist = Radio144457.this.audioService != null && (Radio144457.this.audioService.getPlaylist() == null || Radio144457.this.audioService.getPlaylist().isSameAs(Radio144457.this.playlist));
                Playlist.RepeatMode repeatMode = Radio144457.this.getStoredRepeatMode();
                // The shuffle mode is read while our field still holds the old playlist, so the
                // user's current mode carries over to the new one.
                Playlist.ShuffleMode shuffleMode = Radio144457.this.getShuffleMode();

                Playlist thisPlaylist = Radio144457_PlaylistManager.getLastPlaylist();
                if (thisPlaylist != null) {
                    Radio144457.this.playlist = thisPlaylist;
                    Radio144457.this.playlist.repeatMode = repeatMode;
                    Radio144457.this.playlist.shuffleMode = shuffleMode;
                    Radio144457.this.syncWithServicePlaylist(Radio144457.this.playlist);

                    // Recreate the adapter of the list, to show the refreshed playlist.
                    Radio144457.this.refreshPlaylistView();

                    // The loaded playlist, now with the stored modes and synced index, is written
                    // back through the manager.
                    Radio144457.this.savePlaylist();
                    if (playNewPlaylist) {
                        Radio144457.this.audioService.setPlaylist(Radio144457.this.playlist);
                        Radio144457.this.audioService.playerType = 3;
                    }

                    Radio144457.this.refreshPlaybackUi();
                    if (Radio144457.this.audioService != null && Radio144457.this.isPlaylistPlaying() && Radio144457.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio144457.this.startBlinking();
                    }
                }

            } else if ("net.mivorio.dev260045.app472728.Radio144457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Expand the playlist and save it.
                Radio144457.this.expandPlaylist();

            } else if ("net.mivorio.dev260045.app472728.Radio144457.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handover as the loaded case, but with no save here, because the expansion
                // was requested with SAVE_AFTER_EXPANDING.
                boolean playNewPlaylist = Radio144457.this.audioService != null && (Radio144457.this.audioService.getPlaylist() == null || Radio144457.this.audioService.getPlaylist().isSameAs(Radio144457.this.playlist));
                Playlist.RepeatMode repeatMode = Radio144457.this.getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio144457.this.getShuffleMode();

                Playlist thisPlaylist = Radio144457_PlaylistManager.getLastPlaylist();
                if (thisPlaylist != null) {
                    Radio144457.this.playlist = thisPlaylist;
                    Radio144457.this.playlist.repeatMode = repeatMode;
                    Radio144457.this.playlist.shuffleMode = shuffleMode;
                    Radio144457.this.syncWithServicePlaylist(Radio144457.this.playlist);

                    // Recreate the adapter of the list, to show the refreshed playlist.
                    Radio144457.this.refreshPlaylistView();

                    if (playNewPlaylist) {
                        Radio144457.this.audioService.setPlaylist(Radio144457.this.playlist);
                        Radio144457.this.audioService.playerType = 3;
                    }
                }
                // Stop animating the action bar progress spinner.
                Radio144457.this.stopRefreshAnimation();

            } else if ("net.mivorio.dev260045.app472728.Radio144457.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.mivorio.dev260045.app472728.Radio144457.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusCode = intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS");
                if (statusCode!=null) {
                    // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING has an
                    // effect, because an expansion is the only operation that starts the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Stop animating the action bar progress spinner.
                            Radio144457.this.stopRefreshAnimation();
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
     * Background pass that reconciles each playlist item's cache record with the file on disk and,
     * when a player service is connected, with the service's current item and state. It returns
     * whether any record changed, so the rows are redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio144457 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] in) {

            Playlist playlist = this.activity.playlist;
            AudioService audioService = this.activity.audioService;
            boolean needUpdate = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = NetworkState.isCachingAllowed();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is the comparison
                    // item, so no row counts as current.
                    AudioItem currentItem = playing ? audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    // The loop checks isCancelled on each item, so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; i < n && !this.isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                // See if we think we have this file, but we really don't, anymore.
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A record marked downloaded is unmarked if caching is not allowed
                                // or its file is gone. A DOWNLOADED state without the flag is
                                // either confirmed by an existing file or reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && this.activity.cacheFileExists(cacheItem.path))) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.cacheFileExists(cacheItem.path)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items start downloading when downloads are allowed and
                                // the item is downloadable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playing || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while audio plays, PAUSED while paused, and unchanged otherwise.
                            if (playing && isCurrent) {
                                if (audioService.isPlaying()) {
                                    this.activity.audioCacheService.setStatus(uri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    needUpdate = true;
                                } else if (audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the downloaded flags are checked against the
                    // files; items whose record already matches are skipped with continue.
                    int n = playlist.size();
                    for (int i = 0; i < n && !this.isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && this.activity.cacheFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.cacheFileExists(cacheItem.path)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            // The boxed result reaches onPostExecute on the main thread.
            return Boolean.valueOf(needUpdate);
        }

        @Override
        protected void onPostExecute(Object out) {

            Boolean needUpdate = (Boolean)out;
            // Rows are redrawn only when the pass was not cancelled and changed something.
            if (!this.isCancelled() && needUpdate && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter!=null) adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Flipped by each blink tick; the next tick uses it to choose VISIBLE or INVISIBLE.
     */
    private boolean indicatorVisible = false;
	/**
	 * Each tick toggles the time text between visible and invisible; the timing comes from
	 * BlinkTimer, and stopBlinking makes the text visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView==null) return;
            timeCurrentView.setVisibility(indicatorVisible ? View.VISIBLE : View.INVISIBLE);
            indicatorVisible = !indicatorVisible;
        }
    });
	/**
	 * Polls the service position and reschedules itself every 1000 ms while the service reports
	 * isPlaying, so the loop ends by itself once playback stops. It posts on the seek bar when one
	 * exists and on the time text otherwise; a position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService==null) return;
            if (seekBar!=null) {
                int position = audioService.getPosition();
                if (position!=-1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) seekBar.postDelayed(Radio144457.this.progressRunnable, 1000L);
            } else {
                int position = audioService.getPosition();
                if (position!=-1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) timeCurrentView.postDelayed(Radio144457.this.progressRunnable, 1000L);
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" with only the parts that are present, then the uri if
     * the item wants it shown. For example, title "Song", artist "A" and year "1999" give "Song
     * (A, 1999)". Without a title only the uri is used. A non-empty result goes through the
     * listening_to string; an empty one is returned as "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String details = "";
        if (item!=null) {
            String title = item.title;
            if (title!=null && title.length()>0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist!=null && artist.length()>0;
                boolean hasAlbum = album!=null && album.length()>0;
                boolean hasYear = year!=null && year.length()>0;
                details = title;
                if (hasArtist || hasAlbum || hasYear) {
                    details += " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) details += ", " + album;
                        if (hasYear) details += ", " + year;
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) details += ", " + year;
                    } else if (hasYear) {
                        details += year;
                    }
                    details += ")";
                }
                // A remote item's uri follows after a space, e.g. "Song (A, 1999) U" for uri U.
                if (item.isRemote()) {
                    if (details.length()>0) details += " ";
                    details += item.uri;
                }
            } else {
                String url = item.uri;
                if (url!=null && url.length()>0) {
                    details = item.uri;
                }
            }
        }
        return details.length()>0 ? this.getString(R.string.listening_to, details) : "";
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It then
     * scrolls to the saved "listIndex" and, when both a playlist and a service exist, consumes any
     * pending auto-play.
     */
    private void refreshPlaylistView() {

        if (this.recyclerView==null) return;

        if (this.recyclerView.getAdapter()==null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio144457));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter!=null) adapter.setPlaylist(this.playlist);
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs!=null) {
            // The position comes from savePlaybackState and defaults to 0 when nothing is saved.
            int pos = prefs.getInt("listIndex", 0);
            if (this.layoutManager!=null) layoutManager.scrollToPosition(pos);
        }

		if (this.playlist!=null && this.audioService!=null) {
            // Auto-play happens only if the service is stopped, or is paused on another
            // playlist. A service already paused on this playlist is left alone. The requested
            // track is consumed in either case.
            if (this.pendingAutoPlayTrack >= 0) {
                boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
                    playTrack(this.pendingAutoPlayTrack);
                }
                this.pendingAutoPlayTrack = -1;
            } else {
                // With no track requested and no auto-play flag nothing else changes; the flag is
                // cleared only on the paths below.
                if (!this.pendingAutoPlay) {
                    return;
                }
                boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
                    playTrack(0);
                }
            }
            this.pendingAutoPlay = false;
        }
    }
}
