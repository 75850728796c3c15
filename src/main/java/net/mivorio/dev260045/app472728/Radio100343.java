/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls. It drives playback
 * through a bound AudioService and tracks download state through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or, when expandable, loaded or expanded by
 * Radio100343_PlaylistManager, which reports back through local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist for the list and the service. Services are
 * bound and receivers registered in onStart and released in onStop, so every use of audioService,
 * cacheService and the receivers allows for null. Track info dialogs and ringtone permission flows
 * keep their progress in fields, so they survive rotation and return trips from system screens.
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
 * The activity is its own click listener for the control buttons and serves as both adapter
 * listeners; refreshList passes it three times when it creates the PlaylistAdapter.
 */
public class Radio100343
    extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
	/**
	 * One file name is shared by the LOAD, EXPAND and SAVE requests and by the load intent built
	 * for download-and-play, so they all read and write the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Radio100343_playlist.json";

	// menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_INFO = 6;
	/**
	 * onContextItemSelected switches on these group ids while the menu item id carries the track
	 * index. Its default branch sends groups 5, below 1 and 20 or above to the superclass, and
	 * consumes groups 7 to 10.
	 */
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_ALTERNATE = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET = 18;
	private static final int MENU_GROUP_DELETE = 19;

	// dialog IDs
	private static final int DIALOG_TRACK_INFO           =  2;
	/**
	 * DIALOG_GETTING_TRACK_INFO is a progress dialog; onPrepareDialog starts the metadata fetch
	 * for it, and showTrackInfo later removes it and opens DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO   =  3;

	// requests
	private static final int PENDING_RINGTONE = 1;
	private static final int PENDING_NOTIFICATION = 2;
	private static final int PENDING_ALARM = 3;
	/**
	 * The three values above serve both as runtime-permission request codes and as the kind stored
	 * in pendingRingtoneType, and onRequestPermissionsResult maps them back to RingtoneManager
	 * types. This one is the activity-result code for the system write-settings screen and differs
	 * from the other three, so onActivityResult can tell it apart.
	 */
	private static final int PENDING_WRITE_SETTINGS = 50;

	private static boolean enabledByDefault = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable is its only
	 * caller here.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

	// theme attributes
	int themeResId = -1;

	/**
	 * The chosen sound kind (a PENDING_ constant) and track index stay here while a permission
	 * dialog or the settings screen is open. A value of -1 means nothing is pending, and each
	 * finishing path resets both to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	// playback state
	private PlayerType streamType = PlayerType.STREAM;
	private LocalBroadcastManager localBroadcast;
	/**
	 * The receivers are non-null only between onStart and onStop; the null checks in onStart keep
	 * a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioStateReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Mirrors the text last put in the track title view, so onSaveInstanceState can store it under
	 * "StatusText" even when the view is gone.
	 */
	private String statusText;
	// for toasts
	private Toast toast = null;
	private int textColor = -536870913;
	private int toolbarTextColor = -536870913;
	private int toolbarColor;
	/**
	 * serviceBindPending is set when bindService is called, and serviceBound when the connection
	 * arrives. onStop unbinds if either is set, so a binding that has not connected yet is still
	 * released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	/**
	 * On connect this stores the service, refreshes the controls, restarts blinking for a paused
	 * track of this playlist, reconciles the service's playlist with the activity's, and then runs
	 * any pending auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName,
		                                     IBinder iBinder)
		{
			// The service arrives through a reference held by the binder; the later checks allow
			// for that reference yielding null.
			audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
			serviceBound = true;
			syncPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() &&
			    audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null) {
					blinker.start();
				}
			}
			// If the service has no playlist or an empty one, it takes this activity's list. If it
			// holds one that isSameAs this list, the activity adopts the service's instance, so
			// both share one current index and state. Any other playlist the service holds is left
			// alone.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// The adapter is pointed at the shared instance too, so row highlighting
					// follows the service's current track.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A track index from the launching intent wins over autoPlayPending. Both are
				// cleared after one play, so a later reconnect does not start playback again; for
				// example, a launch with AutoPlayTrack 2 plays track 2 on the first connect and
				// leaves autoPlayTrack at -1.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}
		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	private Playlist playlist;
	private AudioService audioService;

	private boolean blinkVisible = false;

	/**
	 * cacheBound and cacheBinding follow the same bound/pending pattern as the playback
	 * connection, and onStop checks both.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName,
		                                     IBinder iBinder)
		{
			// The service is switched to its shared cache file and then merges this activity's own
			// cache file into it, before anything reads cache state.
			cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
			cacheBound = true;
			cacheService.changeFile("audio_cache.dat");
			cacheService.loadAndMerge("Radio100343_cache.dat");

			// The sync task starts only here, because it needs cacheService to be non-null; onStop
			// cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio100343.this;
			cacheSyncTask.execute();
		}
		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			// The load session reference is dropped with the connection.
			cacheLoadTask = null;
		}
	};
	private AudioCacheService cacheService;
	private CacheSession cacheLoadTask;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Created on the UI thread when the activity is constructed, so runnables posted from task
	 * callbacks, as in showTrackInfo, run on the main thread where dialogs may be touched.
	 */
	private final Handler handler = new Handler();

	/**
	 * Set to true by onRetainCustomNonConfigurationInstance during a configuration change and
	 * cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True when the playlist comes from the manager service (load or expand) rather than being
	 * built directly from the resource arrays; it is kept across rotation through the saved-state
	 * bundle.
	 */
	private boolean playlistExpandable;

	// views
	protected RecyclerView listView;
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar progressBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Each tick shows or hides the time text and flips blinkVisible, so the time blinks while
	 * playback is paused. It starts on the Paused state, and every stop path (Preparing, Playing,
	 * Stopped, onStop) sets the view back to VISIBLE.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				int visibility = (blinkVisible ? View.VISIBLE : View.INVISIBLE);
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// rotation & orientation
	private int rotation = -1;

	// before playlist is expanded
	private boolean autoPlayPending;
	/**
	 * -1 means no requested track; onCreate reads it from the "AutoPlayTrack" extra only on a
	 * fresh launch.
	 */
	private int autoPlayTrack = -1;

	// action menu items
	private boolean progressWhenReady;
	/**
	 * needsRefresh decides whether the refresh menu item is kept. progressWhenReady records a
	 * spinner request made before the menu existed, so onCreateOptionsMenu can start the spinner
	 * once the item is found.
	 */
	private boolean needsRefresh;
	private MenuItem refreshMenuItem;

	// track info dialog
	boolean showingTrackInfo;
	// track info task
	MetadataTask trackInfoTask;
	/**
	 * Non-null while metadata for this item is being fetched; it is saved as a parcelable, and
	 * after rotation its presence makes onCreate treat track info as active.
	 */
	AudioItem trackInfoItem;
	// saved track info for orientation changes
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * The saved vertical scroll of the track info description, read from the live dialog in
	 * onSaveInstanceState and applied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	// used while getting stream info
	volatile String lastBadHtml;

	/**
	 * Reposts itself every 1000 ms while the service reports playing, so the loop ends by itself
	 * when playback stops and syncPlaybackUi starts it again. A position of -1 is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (progressBar != null)
				{
					int progress = audioService.getPosition();
					if (progress != -1)
					{
						progressBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else
					{
						progressBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					// see if we need to keep the updater running
					if (audioService.isPlaying()) {
						// The delay is posted on the progress bar here and on the time view in the
						// other branch, whichever view is present.
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					int progress = audioService.getPosition();
					setCurrentTimeText((progress == -1) ? "0:00" :
							TimeFormatter.format(progress));
					// see if we need to keep the updater running
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Sets up the controls and list, restores the track info and refresh state from the bundle,
	 * then either requests a playlist from the manager service or builds it directly from
	 * resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio100343_activity_title);

		// With NO_ID the inflated root keeps the id from its own layout instead of taking the
		// stub's id. When there is no stub, the buttons are still looked up directly below.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is optional; the null checks let a layout leave out any of them.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		listView = (RecyclerView)findViewById(R.id.recycler);
		listView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		listView.setLayoutManager(layoutManager);

		// -1 means the app name resource has not been chosen yet; it is later used for the
		// fallback share text.
		if (themeResId == -1) {
			themeResId = AppInfo.getAppNameResId(this);
		}

		// true while the track info dialog is shown or its data is being fetched
		boolean trackInfoActive;
		// trackInfoActive becomes true if the info dialog was showing or if a fetch was still
		// running (a saved trackInfoItem), and it changes the maximum playlist age passed below.
		if (savedInstanceState != null)
		{
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			// The key "LastBad7Html" matches the one written in onSaveInstanceState and must stay
			// the same in both places.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoActive = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoActive = false;
		}

		// Extras are read only when there is no saved state, so a rotation does not replay an
		// auto-play request.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If the manager is idle, an expandable playlist is requested from it (with the refresh
		// item flagged), and otherwise the playlist is built at once from the four resource
		// arrays.
		if (!Radio100343_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio100343_track_types,
					R.array.Radio100343_track_files);
			if (playlistExpandable)
			{
				needsRefresh = true;
				// The maximum age is one day, 86,400,000 ms = 24 × 60 × 60 × 1000, unless track
				// info was showing or loading, in which case 0 is passed.
				loadPlaylistIfStale(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio100343/radio_playlist_472728_260045_100343";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
						R.array.Radio100343_track_files,
						R.array.Radio100343_track_titles,
						R.array.Radio100343_track_descriptions,
						R.array.Radio100343_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// The class name is used as the playlist id here and in expandPlaylist, so both
				// paths give the same id.
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else
		{
			// When the manager is busy, its result comes later by broadcast. Expandability is
			// computed only on a fresh create, because otherwise it was restored from the bundle.
			if (savedInstanceState == null) {
				needsRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio100343_track_types, R.array.Radio100343_track_files);
			}
			// While an expansion is running, the spinner request is recorded so the refresh item
			// shows progress.
			if (Radio100343_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display defaultDisplay =
		    ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			rotation = defaultDisplay.getRotation();
		}

		// -1 tells applyThemeColor to read the text color from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * Restores the player type, binds both services once, registers the three local receivers, and
	 * brings the controls up to date with the service.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// restoring preferences
		streamType = PodcastPreferences.getPlayerType(this);

		// component state
		if (!serviceBound && !serviceBindPending)
		{
			// The pending flag is set before binding, so a second onStart before the connection
			// arrives does not bind again.
			serviceBindPending = true;
			final Intent serviceIntent =
			    new Intent("net.mivorio.dev260045.app472728.audio.action.START", null, this,
			               AudioService.class);
			serviceIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service binding follows the same pattern; its connection callback starts
		// CacheSyncTask.
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// stream receiver
		if (audioStateReceiver == null)
		{
			// Only these five service broadcasts reach AudioServiceReceiver, and each of them is
			// ignored unless the service holds this playlist.
			IntentFilter audioIntentFilter =
				    new IntentFilter("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("net.mivorio.dev260045.app472728.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioStateReceiver = new AudioServiceReceiver();
			if (audioStateReceiver != null) {
				localBroadcast.registerReceiver(audioStateReceiver, audioIntentFilter);
			}
		}

		// ringtone receiver
		if (ringtoneReceiver == null)
		{
			// Ringtone results arrive as RINGTONE_SET or ERROR from SetRingtoneService.
			final IntentFilter ringtoneFilter =
			    new IntentFilter("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("net.mivorio.dev260045.app472728.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		// playlist receiver
		if (playlistReceiver == null)
		{
			// These five manager broadcasts drive PlaylistManagerReceiver, which replaces the
			// playlist when a load or an expansion finishes.
			IntentFilter playlistFilter =
			    new IntentFilter(
			        "net.mivorio.dev260045.app472728.Radio100343.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction(
			    "net.mivorio.dev260045.app472728.Radio100343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction(
			    "net.mivorio.dev260045.app472728.Radio100343.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction(
			    "net.mivorio.dev260045.app472728.Radio100343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction(
			    "net.mivorio.dev260045.app472728.Radio100343.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcast.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// need to do this in case we got here from Notification,
		// and because we might have missed broadcasts while stopped
		syncPlaybackUi();
	}

	/**
	 * Only expandable playlists are refreshed on return. A manager status of EXPANDED triggers a
	 * new expansion and stops there, while SAVED reloads the file if it is older than one day.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio100343_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves the scroll position, player state and current track to the activity's private
	 * preferences on every pause.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// make sure playback position is persisted
		savePlaybackState();

		// Cleared here so it is true only between a configuration-change retain and the next
		// pause.
		retainingInstance = false;
	}

	/**
	 * Saves the playlist, cancels the cache sync, unbinds both services, unregisters all
	 * receivers, drops cached views and stops the spinner and the blinker, in that order.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// The save is skipped while the manager is saving or expanding; expansions are already
		// asked to save afterwards through SAVE_AFTER_EXPANDING.
		if (playlistExpandable && !Radio100343_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelling stops the task's loop at its next isCancelled check and keeps onPostExecute
		// from redrawing the list.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Checking the pending flag as well releases a binding whose connection never arrived.
		if (serviceBound || serviceBindPending) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}

		if (audioStateReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioStateReceiver);
			audioStateReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// These are looked up again on demand; a null trackTitleView also makes syncPlaybackUi
		// refresh the status text.
		trackTitleView = null;
		progressBar = null;
		stopRefreshSpinner();

		// The blinker is started again by onServiceConnected when the service is still paused.
		if (blinker != null && currentTimeView != null)
		{
			// The blinker is stopped with the time left visible, so the view is not hidden while
			// the activity is stopped.
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Cancels any running metadata fetch and drops the service reference before the superclass
	 * tears the activity down.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Reloads the content ad into the same container onCreate used.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(
				R.id.contentAdLayout));
	}

	/**
	 * Inflates the options menu, shows share as an always-visible action with an icon or removes
	 * it, and keeps the refresh item only when needsRefresh is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction)
		{
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needsRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is started now that refreshMenuItem is
			// known.
			if (progressWhenReady) {
				updateRefreshMenu();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// allow parent to override
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// allow parent to override
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each case sets handled; only unhandled items reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
		// Always shows the no-current-track toast, whatever is playing.
		case R.id.goto_current_track:
			Toast.makeText(this,
			               R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;
		// Playback state is saved first, so the scroll position and current track are stored
		// before the expanded playlist replaces the list.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			// The shuffle items change the mode but report unhandled, so the superclass also sees
			// them.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		// Builds share text from the service's now-playing text plus the stream uri for a remote
		// item, or from the playlist's current item when the service has no track. With no text it
		// falls back to the app name.
		case R.id.share:
		{
			String text = "";

			if (audioService == null || !audioService.hasCurrentTrack()) {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeTrack(playlist.getCurrentItem());
				}
			}
			else {
				// Text equal to the no_track string is treated as empty; for example, now-playing
				// "Song A" on a remote item gives the listening_to text for "Song A" followed by a
				// space and the item's uri.
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.uri;
				}
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppInfo.getAppName(this, themeResId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		case R.id.stop:
			if (audioService != null)
			{
				final Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}

		if (handled) {
			return true;
		}
		// Returns whatever the superclass decides for items not handled above.
		return (super.onOptionsItemSelected(item)) ? true: false;
	}

	/**
	 * Returns the listening_to text for a title with an album, artist and year in brackets, plus
	 * the uri for remote items, or for the bare uri when there is no title. For example, title
	 * "T", no album, artist "A" and year "1999" give "T (A, 1999)". A null item, or one with no
	 * title and no uri, gives "".
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String details = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				// show album, artist and/or year
				String album = audioItem.album;
				final String artist = audioItem.artist;
				final String year = audioItem.year;
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}

					title += ")";
				}

				// show stream address
				if (audioItem.isRemote())
				{
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				details = title;
			}
			else
			{
				// show URL for unnamed stream
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					details = audioItem.uri;
				}
			}
		}

		// Empty details give an empty result, so callers fall back to the app name.
		return details.length() > 0 ? getString(R.string.listening_to, details) : "";
	}

	/**
	 * Asks the manager service to load the stored playlist file if it is no older than millis; the
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
	 * expandPlaylist.
	 */
	private void loadPlaylistIfStale(long millis)
	{
		// let service do the work
		final Intent intent = new Intent(
		        "net.mivorio.dev260045.app472728.Radio100343.PlaylistManager.action.LOAD", null,
		        this, Radio100343_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS",
				millis);
		startService(intent);
	}

	/**
	 * Stores a template playlist (folder, source, stored shuffle, repeat OFF, class-name id)
	 * through setCurrentPlaylist before sending EXPAND with the four resource array ids. The
	 * manager reports PLAYLIST_EXPANDED or ERROR, and saves the file afterwards because of the
	 * flag below.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent(
		        "net.mivorio.dev260045.app472728.Radio100343.PlaylistManager.action.EXPAND", null,
		        getApplicationContext(), Radio100343_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio100343/radio_playlist_472728_260045_100343";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = this.getClass().getName();
		Radio100343_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio100343_track_files);
		intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio100343_track_titles);
		intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio100343_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio100343_track_types);
		intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		// Shows the refresh spinner, or records the request if the menu is not built yet.
		updateRefreshMenu();
	}

	/**
	 * Stores the track info and refresh state under the same keys onCreate reads; the scroll
	 * offset is taken from the live dialog only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio100343_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * A swatch value of -1 leaves the controls' background unchanged; otherwise the controls match
	 * the toolbar color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int color)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			// set background of controls to match toolbar
			LinearLayout musicControls =
			    (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(color);
	}

	/**
	 * Play hands the playlist to the service and starts it at the current index (0 with no
	 * playlist). Prev and next go to the service only when it holds this playlist; otherwise they
	 * move the playlist's own index and redraw the list.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				final Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX",
						(playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				final Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				final Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingThisPlaylist())
			{
				final Intent intent = new Intent(audioService.getPreviousAction(), null,
				                                 this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = listView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this,
					               R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				final Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = listView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this,
					               R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The toggle reads the stored mode, so it flips whatever was last saved rather than
			// the playlist field.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// A missing repeat mode counts as OFF, and each click moves one step: OFF to
			// ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS to OFF.
			Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ?
					playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Managed dialogs. The info dialog's view is kept in trackInfoView, so onPrepareDialog and
	 * onSaveInstanceState can reach its children.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			trackInfoView =
				    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
			    .setTitle(R.string.track_info_dialog_title)
			    .setView(trackInfoView)
			    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				    @Override
				    public final void onClick(DialogInterface dialog, int which)
				    {
					    // Both OK and cancel clear the flag, so a later rotation does not reopen
					    // the dialog.
					    showingTrackInfo = false;
				    }
			    })
			    .setOnCancelListener(new DialogInterface.OnCancelListener() {
				    @Override
				    public final void onCancel(DialogInterface dialog)
				    {
					    showingTrackInfo = false;
				    }
			    })
			    .create();
		case DIALOG_GETTING_TRACK_INFO:
		{
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch and forgets its item. removeDialog
			// makes the next showDialog build a new dialog.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return dialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * The info dialog is filled from the trackInfo fields, and each empty section is hidden along
	 * with its heading and divider. The progress dialog starts the metadata fetch for
	 * trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleView =
				    (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					// A null or empty title shows the track_has_no_title string instead.
					String text = trackInfoTitle;
					if (text == null || text.length() == 0) {
						text = getString(R.string.track_has_no_title);
					}
					titleView.setText(text);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistDivider = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView =
				    (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.VISIBLE);
					}
					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumDivider = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.VISIBLE);
					}
					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearDivider = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.VISIBLE);
					}
					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView =
				    (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading =
				    trackInfoView.findViewById(R.id.description_heading);
				View descriptionDivider =
				    trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView =
				    (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null &&
				    trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
						    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posting defers the scroll until after the new description text has
							// been laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
		{
			// Live streams use StreamInfoTask2 unless their uri equals lastBadHtml, assets open a
			// file descriptor, and other items use StreamInfoTask on the uri. Each path ends in
			// showTrackInfo through its callback or posted runnable.
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				// streams
				if (item.type.isLiveStream())
				{
					if (isNewBadHtml(item.uri))
					{
						trackInfoItem = item;
						StreamInfoTask2 streamTask = new StreamInfoTask2(new Radio100343StreamInfoListener(this, item));
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
					else
					{
						// A stream whose uri matches lastBadHtml, or has a null uri, is shown
						// right away with empty stream info and no network fetch.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				// assets and files
				else
				{
					trackInfoItem = item;
					Radio100343TrackInfoCallback callback = new Radio100343TrackInfoCallback(this, item);
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try
						{
							// Asset paths are resolved under the playlist folder when it is set;
							// for example, folder "F" and uri "a.mp3" open "F/a.mp3".
							String pathname = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								pathname = folder + "/" + pathname;
							}
							assetTask.execute(new AssetFileDescriptor[]{
									getAssets().openFd(pathname)});
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the fetch state is cleared and the
							// info is shown through a posted runnable instead.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Radio100343ShowInfoRunnable(this, item));
							}
						}
					}
					else
					{
						StreamInfoTask fileTask = new StreamInfoTask(callback);
						trackInfoTask = fileTask;
						fileTask.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// With no item to describe, an error runnable is posted instead of a fetch.
				if (handler != null)
				{
					handler.post(new Radio100343ErrorRunnable(this));
				}
			}
			break;
		}
		}
	}

	/**
	 * True only for a non-null uri that differs from lastBadHtml; a null uri returns false, so it
	 * takes the no-fetch path.
	 */
	private boolean isNewBadHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Clears the fetch state at once, then on the main thread builds the dialog fields from the
	 * item and the stream info, closes the progress dialog and opens the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// The info is compared by reference with the value from empty(). Non-empty
					// info appends the song title after a blank line and builds status lines:
					// online when status is nonzero, then current and unique listeners, peak,
					// maximum and bitrate, each on its own line.
					if (info != null && info != ShoutcastInfo.empty())
					{
						String newLine = System.getProperty("line.separator");

						// title
						trackInfoTitle = item.title;
						String text = info.getSongTitle();
						if (text.length() > 0) {
							trackInfoTitle += newLine + newLine + info.getSongTitle();
						}

						// status
						trackInfoShoutcast = getString(info.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline);
						trackInfoShoutcast += newLine +
								getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners);
						trackInfoShoutcast += newLine +
								getString(R.string.metadata_peak_listeners,
										info.peakListeners);
						trackInfoShoutcast += newLine +
								getString(R.string.metadata_max_listeners,
										info.maxListeners);
						trackInfoShoutcast += newLine +
								getString(R.string.metadata_bitrate,
										info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					// file description
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					// set up before showing
					showingTrackInfo = true;
					// showingTrackInfo is set first because onPrepareDialog fills the view only
					// while it is true.
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Negative positions are ignored; any other index is played and the analytics names are
	 * fetched.
	 */
	@Override
	public final void onItemClick(int currentTrackIndex)
	{
		if (currentTrackIndex < 0) {
			return;
		}

		playTrack(currentTrackIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the track index as its item id and the action as its group. An invalid index
	 * adds nothing, and a null item gets a generic title and no info entry.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}

		AudioItem item = playlist.getItem(index);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(MENU_GROUP_INFO, index, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs telephony, as judged by hasTelephony.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track index; -1 goes to the superclass.
		final int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent;

		switch (item.getGroupId())
		{
		case MENU_GROUP_RINGTONE:
		{
			if (!ringtoneEnabled) {
				return true;
			}

			// When system settings cannot be written yet, the user is sent through
			// requestWriteSettingsPermission first, and onActivityResult resumes with the storage
			// check.
			if (canWriteSettings()) {
				ensureStoragePermission(PENDING_RINGTONE, index);
			}
			else {
				requestWriteSettingsPermission(PENDING_RINGTONE, index);
			}
			return true;
		}
		case MENU_GROUP_NOTIFICATION:
		{
			if (!notificationEnabled) {
				return true;
			}

			if (canWriteSettings()) {
				ensureStoragePermission(PENDING_NOTIFICATION, index);
			}
			else {
				requestWriteSettingsPermission(PENDING_NOTIFICATION, index);
			}
			return true;
		}
		case MENU_GROUP_ALARM:
		{
			if (!alarmEnabled) {
				return true;
			}

			if (canWriteSettings()) {
				ensureStoragePermission(PENDING_ALARM, index);
			}
			else {
				requestWriteSettingsPermission(PENDING_ALARM, index);
			}
			return true;
		}
		case MENU_GROUP_INFO:
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					audioItem.type.isLiveStream();
					// Setting trackInfoItem before showDialog lets onPrepareDialog start the fetch
					// for this item.
					trackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		case MENU_GROUP_SHARE:
		{
			if (!shareEnabled) {
				return true;
			}

			intent = null;
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					// Uses the same text as the toolbar share, and falls back to the app name when
					// describeTrack returns "".
					String text = describeTrack(audioItem);
					if (text.length() == 0) {
						text = getString(R.string.listening_to,
								AppInfo.getAppName(this, themeResId));
					}
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, text);
				}
				else
				{
					Toast.makeText(this,
					           R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,
				               R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			if (intent != null) {
				startActivity(intent);
			}
			return true;
		}
		// Builds a PendingIntent that plays this track in AudioService once the download finishes.
		// It carries the playlist id, manager prefix, title and a nested PendingIntent that
		// reloads the playlist file. Each PendingIntent gets a new request code from
		// RequestCodes.next, so it does not match an earlier one for an equal intent.
		case MENU_GROUP_DOWNLOAD_AND_PLAY:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					int requestCode = RequestCodes.next();
					Playlist playlistRef = playlist;
					String description = audioItem.title;
					Intent autoplayIntent =
							new Intent("net.mivorio.dev260045.app472728.audio.action.PLAY", null,
									this, AudioService.class);
					autoplayIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", index);
					autoplayIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
					if (playlistRef != null) {
						autoplayIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_ID",
								playlistRef.id);
					}
					autoplayIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_MANAGER_PREFIX",
							Radio100343_PlaylistManager.getActionPrefix());
					if (description != null && !description.isEmpty()) {
						autoplayIntent.putExtra("net.mivorio.dev260045.app472728.extra.TITLE", description);
					}
					Intent playlistIntent =
							Radio100343_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					autoplayIntent.putExtra(
							"net.mivorio.dev260045.app472728.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
					PendingIntent pendingIntent =
							PendingIntent.getService(this, requestCode, autoplayIntent, 0);
					if (pendingIntent == null)
					{
						Toast.makeText(this,
						               R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
					// Without a bound cache service the download goes through a DOWNLOAD intent
					// with autoplay set; otherwise it is started on the service directly.
					if (cacheService == null)
					{
						intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", audioItem.uri);
						intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", true);
						intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(intent);
					}
					else
					{
						cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
					}
					// This break, like the play case, falls through to the analytics calls after
					// the switch; every other case returns early.
					break;
				}
			}
			return true;
		// Same as download-and-play but with autoplay off and no PendingIntent; live streams and
		// items that are not downloadable are skipped.
		case MENU_GROUP_DOWNLOAD:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					if (cacheService == null)
					{
						intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", audioItem.uri);
						intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", false);
						startService(intent);
					}
					else {
						cacheService.downloadFile(audioItem.uri);
					}
				}
			}
			return true;
		case MENU_GROUP_CANCEL_DOWNLOAD:
			if (playlist != null && cacheService != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			return true;
		// Both play groups start the track through playTrack.
		case MENU_GROUP_PLAY:
		case MENU_GROUP_PLAY_ALTERNATE:
			playTrack(index);
			break;
		// Pause and stop act only when the service holds this playlist and the chosen index is its
		// current one.
		case MENU_GROUP_PAUSE:
			if (audioService != null && playlist != null &&
			    playlist.isSameAs(audioService.getPlaylist()) &&
			    playlist.isCurrentIndex(index))
			{
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				final Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(pauseIntent);
			}
			return true;
		case MENU_GROUP_STOP:
			if (audioService != null && playlist != null &&
			    playlist.isSameAs(audioService.getPlaylist()) &&
			    playlist.isCurrentIndex(index))
			{
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				final Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
			return true;
		// For the track the service is on, playback is stopped and the stored progress reset to 0;
		// for any other track only the progress is reset, and only when the cache service is
		// bound. The list is redrawn only if something changed.
		case MENU_GROUP_RESET:
			if (audioService != null && playlist != null)
			{
				boolean changed = false;

				if (playlist.isSameAs(audioService.getPlaylist()) &&
				    playlist.isCurrentIndex(index))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					audioService.stopPlayback();
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
					}
					changed = true;
				}
				else if (cacheService != null)
				{
					cacheService.setProgress(playlist.getUri(index), 0);
					changed = true;
				}

				if (changed)
				{
					RecyclerView.Adapter adapter = listView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		// Deletes the cached copy directly or through a DELETE intent when the cache service is
		// not bound.
		case MENU_GROUP_DELETE:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					if (cacheService != null)
					{
						cacheService.deleteCachedFile(audioItem.uri);
					}
					else
					{
						intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			return true;
		// For example, group 8 is consumed here, while group 5 or 20 goes to the superclass.
		default:
			if (item.getGroupId() >= MENU_GROUP_DOWNLOAD_AND_PLAY ||
			    item.getGroupId() == 5 || item.getGroupId() < MENU_GROUP_RINGTONE)
			{
				return super.onContextItemSelected(item);
			}
			return true;
		}

		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * The text is stored even when no view is found, so it can be saved and restored across
	 * rotation.
	 */
	private void setStatusText(String text)
	{
		this.statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the same toast instead of
	 * creating another; null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Hands the current playlist to the manager through its static setter, then asks it to save
	 * under PLAYLIST_FILENAME.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent(
		        "net.mivorio.dev260045.app472728.Radio100343.PlaylistManager.action.SAVE", null,
		        this, Radio100343_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		Radio100343_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), the player state name and
	 * the current track index in the activity's private preferences; refreshList scrolls back to
	 * that row.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// goes on pausing.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Applies the mode to the activity's and the service's playlists, which may be the same
	 * object, and stores its name as PLAYLIST_MODE for getPlaylistMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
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
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the service and on the activity's playlist, and stores it as REPEAT_MODE,
	 * which getStoredRepeatMode applies to each newly loaded or expanded playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Creates the adapter on first use or swaps its playlist, scrolls to the saved row, then runs
	 * a pending auto-play unless the service is busy.
	 */
	private void refreshList()
	{
		if (listView == null) {
			return;
		}

		if (listView.getAdapter() == null)
		{
			listView.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					playlist, R.layout.audio_list_row_radio100343));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playlistsMatch =
					    playlist.isSameAs(audioService.getPlaylist());
				// The request is dropped when the service is playing anything or is paused on this
				// playlist. For example, a service paused on another playlist gives !stopped true
				// and (!paused false || match false) false, so the track is played.
				if (!audioService.isStopped() &&
				    (!audioService.isPaused() || playlistsMatch))
				{
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean playlistsMatch =
					    playlist.isSameAs(audioService.getPlaylist());
				if (!audioService.isStopped() &&
				    (!audioService.isPaused() || playlistsMatch))
				{
					autoPlayPending = false;
					return;
				}
				playTrack(0);
				autoPlayPending = false;
			}
		}
	}

	// hands the new playlist to the service, keeping the service's current track selected
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		// If the service's playlist is the activity's current playlist object, only the player
		// state is copied before the swap. If it is another list not isSameAs newPlaylist, the
		// service is left untouched. Otherwise the service's current track is found in newPlaylist
		// and selected there.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				if (!servicePlaylist.equals((Object)playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service playlist's index is kept when its item still matches the
					// service's current item. Otherwise the item is looked up in the new list,
					// first by item and then by uri, and -1 when there is no current item.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 ||
					    !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
					            audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes the service's playback state, so the rows show the right play
				// or pause state after the swap.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Chooses the text color (from the toolbar theme when color is -1 and a theme exists,
	 * otherwise the given color) and applies it to the control icons and texts. SRC_IN keeps each
	 * icon's shape but replaces its color.
	 */
	private void applyThemeColor(int color)
	{
		if (color == -1)
		{
			int textTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (textTheme != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, textTheme));
				textColor = color;
			}
		}
		else {
			textColor = color;
		}

		// The toolbar text color starts from the text color and becomes the theme's tint of it
		// when a toolbar theme exists.
		toolbarTextColor = textColor;
		int textTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (textTheme != 0) {
			toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, textTheme),
					textColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(textColor);
		}

		final TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(textColor);
		}

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * onCreate looks up views right after super.onCreate, so audio_main has to be in place by
	 * then.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * The request code is the pending sound kind; on a grant the stored track is set with the
	 * matching RingtoneManager type. The pending state is cleared after every result, including
	 * those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(
		int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case PENDING_RINGTONE:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case PENDING_NOTIFICATION:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case PENDING_ALARM:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The settings screen's result code is not used; the permission is checked again instead, and
	 * if granted the stored choice goes on to the storage check.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == PENDING_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					ensureStoragePermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Needs mounted external storage, a valid track that is not a live stream, and telephony for
	 * the ringtone type; each failure shows a toast. Otherwise SetRingtoneService gets the item,
	 * the playlist folder and the type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this,
					           R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,
				               R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the choice first, so the rationale dialog and onRequestPermissionsResult can read it.
	 * With the permission already granted, the sound is set at once and the pending state cleared.
	 */
	private void ensureStoragePermission(int type, int index)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// explain first, then ask when the user agrees
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						// The stored kind is used as the request code, so
						// onRequestPermissionsResult can map it back.
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio100343.this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							pendingRingtoneType);
							break;
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener =
					    new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(
						getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else
		{
			// Permission has already been granted.
			switch (type)
			{
			// PENDING_ values map to RingtoneManager types; any other value does nothing.
			case PENDING_RINGTONE:
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case PENDING_NOTIFICATION:
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PENDING_ALARM:
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by which; only BUTTON_POSITIVE
	 * goes on.
	 */
	private void showPermissionDialog(
		String message, DialogInterface.OnClickListener okListener,
	    DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Explains the need, then opens the system write-settings page for this package on agreement;
	 * the result comes back to onActivityResult with PENDING_WRITE_SETTINGS. Declining or
	 * cancelling clears the pending choice.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = index;

		// explain first, then open the system settings when the user agrees
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:net.mivorio.dev260045.app472728"));
					startActivityForResult(intent, PENDING_WRITE_SETTINGS);
					break;
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Only the three RingtoneManager types have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type)
	{
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * True only when the service is bound and its playlist isSameAs this activity's; the receivers
	 * use it to ignore broadcasts about other playlists.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null &&
		        playlist != null &&
		        playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Static so CacheSyncTask can call it with its activity; null or empty names give false,
	 * otherwise the file at the service's path must exist.
	 */
	static boolean isCached(Radio100343 activity, String filename)
	{
		return activity.cacheService != null && filename != null &&
				filename.length() > 0 &&
				new File(activity.cacheService.getPath(filename)).exists();
	}

	/**
	 * Turns service broadcasts into control updates, but only while the service holds this
	 * playlist.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// broadcasts can come in after onPause has been called
			if (!isPlayingThisPlaylist()) {
				return;
			}

			// update UI according to action
			if ("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED".equals(action))
			{
				String playbackState =
						intent.getStringExtra("net.mivorio.dev260045.app472728.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 0);

				// The STATE extra is expected to be the name of a PlaybackState constant;
				// Enum.valueOf rejects any other value.
				switch (AudioService.PlaybackState.valueOf(playbackState))
				{
				// Preparing shows the pause button, the service's now-playing text and a reset
				// time.
				case Preparing:
					if (audioService != null)
					{
						setStatusText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinker != null && currentTimeView != null)
					{
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// The seek bar is looked up here when missing; the status text is cleared unless
				// it is the no_track text.
				case Stopped:
					if (progressBar == null) {
						progressBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null && currentTimeView != null)
					{
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setStatusText("");
					}
					break;
				// syncPlaybackUi restarts the one-second progress loop for the new playback.
				case Playing:
					syncPlaybackUi();
					updatePlayPauseButtons(true);
					if (blinker != null && currentTimeView != null)
					{
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// Paused shows the play button and starts the time blinking.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}

				// Every state change redraws the rows, so each row's play state follows the
				// service.
				RecyclerView.Adapter adapter = listView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED".equals(action))
			{
				// A missing SEEK_POSITION extra counts as position 0.
				if (progressBar != null)
				{
					int position =
							intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position =
							intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes the no_track string. With the service stopped and a status
				// that is not no_track, the text is blanked; for example, "Song" arriving while
				// stopped with status "" shows "".
				String text = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if (audioService.getState() == AudioService.PlaybackState.Stopped &&
					    statusText != null &&
					    !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setStatusText(text);
			}
			else if ("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("net.mivorio.dev260045.app472728.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"net.mivorio.dev260045.app472728.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Replaces the playlist when the manager finishes loading or expanding, falls back to
	 * expanding when no stored list loads, and stops the spinner when an expansion ends.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("net.mivorio.dev260045.app472728.Radio100343.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action))
			{
				// forceReplace is computed against the old playlist before it is swapped, so it
				// tells whether the service was following this activity's previous list.
				boolean forceReplace = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getStoredRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio100343_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					// A loaded playlist always starts with the stored repeat mode and with the
					// shuffle mode from getPlaylistMode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);

					refreshList();
					// A loaded list is written back through the manager; the expanded case below
					// skips this because EXPAND was sent with SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (forceReplace)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// The controls are synced and blinking restarted for a paused track, as in
					// onServiceConnected.
					syncPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist() &&
					    audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("net.mivorio.dev260045.app472728.Radio100343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				// No stored playlist could be loaded, so one is built from the resource arrays.
				expandPlaylist();
			}
			else if ("net.mivorio.dev260045.app472728.Radio100343.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				// Same steps as the loaded case, with the stored repeat and shuffle modes applied,
				// but without a save or a sync of the controls.
				boolean forceReplace = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getStoredRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio100343_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);

					refreshList();

					if (forceReplace)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshSpinner();
			}
			else if ("net.mivorio.dev260045.app472728.Radio100343.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
			{
			}
			else if ("net.mivorio.dev260045.app472728.Radio100343.PlaylistManager.broadcast.ERROR"
					.equals(action))
			{
				String statusName = intent.getStringExtra(
						"net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// The STATUS extra has to name a PlaylistStatus constant; only ERROR_EXPANDING
					// stops the refresh spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status)
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Exactly one of play or pause is made visible; pause shows only when playing is true and the
	 * service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean playOrPause = (playing && isPlayingThisPlaylist());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playOrPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playOrPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Marks that a configuration change is retaining this instance; onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Expands the refresh item's action view as a spinner when the item exists; otherwise it sets
	 * progressWhenReady, so onCreateOptionsMenu starts it later.
	 */
	private void updateRefreshMenu()
	{
		boolean save = true;

		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			save = false;
		}

		progressWhenReady = save;
	}

	/**
	 * Collapses the spinner if the item exists and cancels any spinner request still waiting for
	 * the menu.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWhenReady = false;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Acts only when the service holds this playlist: it sets the time from the position (-1 shows
	 * "0:00") and the play/pause buttons, and restarts the progress loop while playing.
	 */
	private void syncPlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				// The status text is refreshed only when the title view reference was dropped, as
				// onStop and playTrack do.
				if (trackTitleView == null)
				{
					setStatusText(audioService.getNowPlayingText());
				}

				int seekPosition = audioService.getPosition();
				setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Selects the index, fetches the item from the adapter and, when both the item and the service
	 * exist, hands the playlist over and sends PLAY with that index. Without a binding it binds
	 * using the same intent.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();

		AudioItem audio = null;
		if (adapter != null) {
			audio = (AudioItem)adapter.getItem(index);
		}

		if (audio == null || audioService == null) {
			return;
		}

		// current audioList
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);

		final Intent playIntent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
		playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", index);
		startService(playIntent);

		// Dropping the view reference makes the next syncPlaybackUi refresh the title text.
		trackTitleView = null;

		// Marking the bind as pending lets onStop release it even before the connection arrives.
		if (!serviceBound)
		{
			serviceBindPending = true;
			// start and bind to service
			bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			syncPlaybackUi();
		}
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * A preferences file shared by name, holding PLAYLIST_MODE and REPEAT_MODE, unlike the
	 * per-activity file used for the scroll and track state.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("net.mivorio.dev260045.app472728.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Below API 23 (M) writing system settings needs no grant, so only newer versions ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
			Settings.System.canWrite(this));
	}

	/**
	 * Falls back to OFF when nothing is stored; a stored name must match a RepeatMode constant.
	 */
	private Playlist.RepeatMode getStoredRepeatMode()
	{
		SharedPreferences prefs = getAudioPreferences();
		String modeName = (prefs != null ? prefs.getString("REPEAT_MODE", null) : null);
		return (modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF);
	}

	/**
	 * The stored mode wins; without one, the current playlist's mode is returned (even if null),
	 * then the service's, and SEQUENTIAL last.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		String modeName = (prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null);
		if (modeName != null) {
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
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

	/**
	 * Runs off the UI thread to bring the cache records for each playlist item in line with the
	 * files on disk, network state and the player. It returns whether anything changed, so
	 * onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Set by the cache connection before execute; the background work reads the activity's
		 * fields through it.
		 */
		Radio100343 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needsRefresh = false;
			final Playlist playlist = activity.playlist;

			if (playlist != null && activity.cacheService != null)
			{
				// Network state is read once per run and applies to every item.
				boolean cacheAllowed = NetworkState.isCachingAllowed();
				boolean connected = NetworkState.isConnected();

				if (activity.audioService != null)
				{
					// When the service holds another playlist, the item from AudioItem.empty() is
					// used as the current item for comparisons.
					boolean matchesCurrentPlaylist =
							playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = matchesCurrentPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();

					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.uri;
						boolean isCurrentItem = audioItem.isSameAs(currentItem);

						// Only items that already have a cache record are reconciled here; the
						// current item is synced with the player below either way.
						if (activity.cacheService.containsItem(uri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							// A downloaded flag is cleared when caching is off or the file is
							// missing. A DOWNLOADED state without the flag gets the flag if the
							// file is present and caching allowed, and otherwise goes back to
							// NONE.
							if (cacheItem.downloaded) {
								if (!(cacheAllowed && isCached(activity, cacheItem.path))) {
									activity.cacheService.setDownloaded(uri, false);
									needsRefresh = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheAllowed && isCached(activity, cacheItem.path)) {
									// make it available offline
									activity.cacheService.setDownloaded(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								needsRefresh = true;
							}
							// Queued downloads are resumed only while connected. PLAYING or
							// STREAMING states on anything but the current item go back to
							// STOPPED.
							CacheItem.CacheState state = cacheItem.state;
							// resume queued downloads while connected
							if (connected && state == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									activity.cacheService.downloadFile(audioItem.uri);
								}
							}
							// reset status of media cache items
							else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) &&
									(!matchesCurrentPlaylist || !isCurrentItem)) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								needsRefresh = true;
							}
						}

						// if current media item, sync with player
						// (may or may not be in cache)
						if (matchesCurrentPlaylist && isCurrentItem) {
							// The current item's state follows the player: STREAMING or PLAYING
							// while playing, PAUSED when paused. Any other player state leaves it
							// untouched and skips the refresh flag.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
							}
							needsRefresh = true;
						}
					}
				}
				else
				{
					// Without a bound audio service only the downloaded flag and state are
					// reconciled; playing states are left as they are.
					int count = playlist.size();

					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.uri;
						if (activity.cacheService.containsItem(uri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.downloaded) {
								if (cacheAllowed && isCached(activity, cacheItem.path)) {
									continue;
								}
								activity.cacheService.setDownloaded(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheAllowed && isCached(activity, cacheItem.path)) {
									activity.cacheService.setDownloaded(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							needsRefresh = true;
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			// Boxed because AsyncTask passes the result as an Object.
			return new Boolean(needsRefresh);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * The list is redrawn only when the run was not cancelled and something changed.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean needsRefresh = (Boolean)result;
			if (!isCancelled() && needsRefresh && activity.listView != null)
			{
				RecyclerView.Adapter adapter = activity.listView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
