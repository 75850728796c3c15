/*
 * Runs an audio playlist screen that binds to an audio playback service and an audio cache
 * service, and drives playback by sending start-service intents to them. The playlist is either
 * built at once from resource arrays or, when expandable, loaded and expanded by a playlist
 * manager service whose results come back as local broadcasts. The playlist, audioService and
 * audioCache fields are shared state: service connections, broadcast receivers and a background
 * cache task all read or replace them and then redraw the list. onStart binds the services and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters, so every
 * callback that needs the services must tolerate running before a connection exists. Context-menu
 * actions cover track info dialogs, sharing, downloads and setting a sound, which first walks a
 * write-settings and storage-permission flow.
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
import android.graphics.Color;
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
 * Serves as the click listener for the player buttons and as both the item-click and context-menu
 * listener of the playlist adapter; updateAdapter hands this activity to the adapter three times
 * for those roles.
 */
public class Radio100314 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Keys in the activity-private preferences written by saveListIndex; only KEY_LIST_INDEX is
	 * read back here, by updateAdapter, to restore the list's scroll position.
	 */
	private static final String KEY_LIST_INDEX		= "listIndex";
	private static final String KEY_PLAYER_STATE	= "playerState";
	private static final String KEY_CURRENT_TRACK	= "currentTrack";

	/**
	 * Bundle key for statusText; onCreate restores it and writes it straight back into the title
	 * view through setTrackTitle.
	 */
	private static final String KEY_STATUS_TEXT		= "StatusText";

	private static final String APP_NAME			= "Radio";

	// Context menu groups
	private static final int MENU_GROUP_RINGTONE				= 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND		= 2;
	private static final int MENU_GROUP_ALARM_SOUND				= 3;
	private static final int MENU_GROUP_SHARE					= 4;
	private static final int MENU_GROUP_TRACK_INFO				= 6;
	/**
	 * Groups 11 to 19 are handled in onContextItemSelected, while this activity's
	 * onCreateItemContextMenu adds only the track-info, ringtone, notification, alarm and share
	 * groups. Every menu item uses the row position as its item id.
	 */
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY		= 11;
	private static final int MENU_GROUP_DOWNLOAD				= 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD			= 13;
	private static final int MENU_GROUP_PLAY					= 14;
	private static final int MENU_GROUP_PLAY_AGAIN				= 15;
	private static final int MENU_GROUP_PAUSE					= 16;
	private static final int MENU_GROUP_STOP					= 17;
	private static final int MENU_GROUP_DELETE_PARTIAL_DOWNLOAD	= 18;
	private static final int MENU_GROUP_DELETE_FILE				= 19;

	/**
	 * Ids for the managed showDialog, onCreateDialog and onPrepareDialog mechanism;
	 * DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation starts the metadata
	 * fetch.
	 */
	private static final int DIALOG_TRACK_INFO			= 2;
	private static final int DIALOG_GETTING_TRACK_INFO	= 3;

	/**
	 * Codes 1 to 3 serve both as runtime-permission request codes and as the pending action kept
	 * in pendingRequestCode; 50 is the startActivityForResult code for the system write-settings
	 * screen.
	 */
	private static final int PERMISSION_CODE_RINGTONE			= 1;
	private static final int PERMISSION_CODE_NOTIFICATION_SOUND	= 2;
	private static final int PERMISSION_CODE_ALARM_SOUND		= 3;
	private static final int PERMISSION_CODE_WRITE_SETTINGS		= 50;


	/**
	 * Starts at -1, meaning not resolved; onCreate fills it from AppInfo.getAppNameResId, and it
	 * feeds the app-name fallback text used when sharing.
	 */
	int appId = -1;

	/**
	 * Bundle keys for the track-info text, saved in onSaveInstanceState and restored in onCreate
	 * so an open info dialog can be refilled after recreation.
	 */
	private static final String TRACK_INFO_TITLE		= "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM		= "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST		= "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR			= "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST	= "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION	= "TrackInfoDescription";

	/**
	 * GETTING_TRACK_INFO holds pendingItem as a parcelable; finding it on restore marks the
	 * activity as re-entering a fetch. LAST_BAD_7_HTML holds lastBadUrl.
	 */
	private static final String SHOWING_TRACK_INFO		= "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO		= "GettingTrackInfo";
	private static final String LAST_BAD_7_HTML			= "LastBad7Html";

	/**
	 * Bundle key for the description scroll offset, written only while the info dialog is showing.
	 */
	private static final String TRACK_INFO_SCROLL_Y		= "TrackInfoScrollY";

	/**
	 * Bundle keys for the progress and refresh flags, so a recreated activity still shows the
	 * refresh action and any pending progress indicator.
	 */
	private static final String START_PROGRESS_WHEN_READY	= "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION			= "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE		= "PlaylistIsExpandable";

	/**
	 * Intent extra giving a track to start on launch; onCreate reads it only on a fresh start,
	 * with -1 meaning none.
	 */
	private static final String AUTOPLAY_TRACK_EXTRA = "AutoPlayTrack";

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable delegates to it.
     */
    private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Both values are -1 when no sound-setting action is waiting. setRingtoneOrRequest and
	 * requestWriteSettings set them together, and every completion, refusal or cancel path resets
	 * both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing, so it can be
	 * saved in the bundle and compared with the no_track string.
	 */
	private String statusText;
	String trackInfoTitle;	// Saved in activity for orientation changes
	String trackInfoShoutcast;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	/**
	 * Scroll offset of the description view; captured in onSaveInstanceState, reset to 0 by
	 * showTrackInfo, and applied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;

	private Playlist playlist;
	/**
	 * Item whose track info is being fetched; non-null while a fetch runs, and cleared when the
	 * info is shown, the dialog is cancelled, the asset cannot be opened, or the activity is
	 * destroyed.
	 */
	AudioItem pendingItem;
	/**
	 * One Toast reused by showToast, so quick mode changes replace its text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;
	private PlaybackHelper playbackHelper;
	private View trackInfoView;
	/**
	 * Both colours are replaced by applyToolbarColors; accentColor there is derived from textColor
	 * through the toolbar theme's tint.
	 */
	private int textColor = 0xDFFFFFFF;		// Partial transparent
	private int accentColor = 0xDFFFFFFF;	// Partial transparent

	/**
	 * Found in onCreate and looked up again by updateControls while still null, since the controls
	 * come from a ViewStub that may fail to inflate.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView timeCurrent;
	private ImageButton stopButton;

	/**
	 * Taken from the binder in playerConnection; stays null until the first connection and is
	 * cleared in onDestroy, so nearly every action checks it first.
	 */
	private AudioService audioService;
	/**
	 * serviceBindRequested is set before bindService so onStart does not bind twice while a
	 * connection is still pending; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Same bound and requested pair as for the playback service, guarding the cache service
	 * binding.
	 */
	private AudioCacheService audioCache;
	private boolean cacheBound;
	private boolean cacheBindRequested = false;

	/**
	 * Registered on the local broadcast manager in onStart and unregistered and nulled in onStop;
	 * the null checks in onStart prevent registering twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * A null trackTitle also tells refreshPlaybackState to reload the now-playing text from the
	 * service; playTrack and onStop null it for that reason.
	 */
	private TextView trackTitle;
	private boolean blinkVisible = false;

	/**
	 * Started each time the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The current metadata fetch; cancelling the progress dialog cancels it.
	 */
	MetadataTask infoTask;

	/**
	 * When true, the first track is played once both the service connection and the playlist are
	 * in place; onCreate clears it.
	 */
	private boolean autoPlayPending;
	private boolean playlistExpandable;

	private boolean retaining;

	/**
	 * volatile so a value written on another thread is seen by isNewUrl; a live-stream URL equal
	 * to it skips the network metadata lookup.
	 */
	volatile String lastBadUrl;

	private int toolbarColor;
	/**
	 * Each flag decides both whether the matching context-menu entry is added and whether a
	 * selection of it is acted on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Controls whether the toolbar share action is kept in onCreateOptionsMenu.
	 */
	private boolean showShare = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Non-null only while the options menu contains the refresh action; startProgress and
	 * stopProgress use it as the progress indicator.
	 */
	private MenuItem refreshItem;

	/**
	 * startProgressWhenReady records a progress request made before the menu exists, which
	 * onCreateOptionsMenu then honours; refreshNeeded decides whether the refresh action is kept.
	 */
	private boolean startProgressWhenReady;
	private boolean refreshNeeded;

	/**
	 * True while the track-info dialog is up; its OK and cancel handlers clear it, and it is saved
	 * so the dialog can be refilled after recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Refreshed from PodcastPreferences in onStart; the intents and service fields set in this
	 * activity use the literal value 3.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Track requested through AUTOPLAY_TRACK_EXTRA; consumed once by onServiceConnected or
	 * updateAdapter and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Bound to the looper of the thread that creates the activity, the main thread, so runnables
	 * posted from info-task callbacks touch dialogs and views there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded at creation, or -1 when no display was available.
	 */
	private int lastRotation = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference whose get() may yield null, which is why the later
			// steps check audioService again.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Refresh the UI
			refreshPlaybackState();
			// onStop halts the blinker, so it is restarted here when the service is still paused
			// on this playlist.
			if ((audioService != null) && isPlayingThisPlaylist() &&
					(audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// If the service already holds a non-empty playlist that isSameAs ours, the activity
			// adopts the service's object so both share one current index and state; if the
			// service holds none, it receives ours. A different non-empty service playlist is left
			// alone.
			if ((playlist != null) && (audioService != null)) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
					if (playlist.isSameAs(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				else {
					// No playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// A track named by the launching intent takes priority; the early return keeps
				// autoPlayPending from also starting the first track.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}

				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCache = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// The cache file is set and merged before CacheSyncTask starts, so the task reads
			// entries after the merge.
			audioCache.changeFile("audio_cache.dat");
			audioCache.loadAndMerge("Radio100314_cache.dat");

			// The task's activity field must be set before execute, because onPreExecute reads
			// activity.playlist.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio100314.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// playbackHelper is dropped along with the cache connection.
			cacheBound = false;
			playbackHelper = null;
		}
	};

	// Blinks the elapsed time while paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		// Each tick flips visibility, so the elapsed time shows on one tick and hides on the next
		// while paused.
		@Override
		public void run() {
			if (timeCurrent != null) {
				timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reads the position in seconds from the service and shows it; -1 means no position, so the
	 * text shows 0:00. It reposts itself after 1000 ms only while the service reports playing, so
	 * the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seconds = audioService.getPosition();
					// Example: 75 seconds goes to the seek bar as 75 and to the label as
					// TimeFormatter.format(75); -1 is still passed to the seek bar but the label
					// reads 0:00.
					if (seconds != -1) {
						seekBar.setProgress(seconds);
						setTimeText(TimeFormatter.format(seconds));
					} else {
						seekBar.setProgress(seconds);
						setTimeText("0:00");
					}

					// Posting through the seek bar or the time view both end up on the main
					// thread's queue; the view is only the carrier.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int seconds = audioService.getPosition();
					if (seconds != -1) {
						setTimeText(TimeFormatter.format(seconds));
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

	/**
	 * Builds a per-row menu whose items carry the row position as their item id, which
	 * onContextItemSelected reads back. An invalid position or a missing playlist yields no
	 * entries.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}

		// With a null item the header falls back to a generic title and the track-info entry is
		// left out.
		AudioItem audioItem = playlist.getItem(position);

		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}


		// The ringtone entry also needs a telephony-capable device, as judged by isPhone.
		if (ringtoneEnabled && isPhone()) {
			menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Radio100314_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics() {

		return APP_NAME;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {

		return false;
	}

	/**
	 * Names of parent activities come from a string-array resource.
	 */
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

		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The grant is re-checked with canWriteSettings rather than read from resultCode; when
		// granted and an action is still pending, the flow continues to the storage-permission
		// step, and otherwise the pending pair is dropped.
		if (requestCode == PERMISSION_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					setRingtoneOrRequest(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		// Play pushes the playlist to the service and sends its play action with the playlist's
		// current index, or 0 with no playlist; nothing happens until the service is bound.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);

				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
			return;
		}
		if (id == R.id.pause) {
			if (audioService != null) {
				Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
			return;
		}
		if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			return;
		}
		// When the service is playing this playlist it handles the previous action itself;
		// otherwise only the local cursor moves and the list is redrawn, with no playback started.
		if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
				return;
			}

			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}
		// Next mirrors the previous branch, moving the local cursor with a MANUAL advance reason
		// when the service is elsewhere.
		if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
				return;
			}

			if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}
		// Toggles between two modes: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
		// SEQUENTIAL.
		if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			return;
		}
		// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the mode counts
		// as OFF, so the first press selects ONE_TRACK.
		if (id == R.id.indicator_repeat) {
			switch((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
			return;
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set when the menu was built.
		final int position = item.getItemId();
		if (position == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}

		// A case that breaks instead of returning still reaches the final return true, so every
		// group listed here is reported as consumed.
		switch (item.getGroupId()) {
			case MENU_GROUP_TRACK_INFO: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						final boolean isStream = audioItem.type.isLiveStream();
						// pendingItem must be set before showDialog, because onPrepareDialog reads
						// it to start the fetch.
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			}
			case MENU_GROUP_RINGTONE: {
				if (ringtoneEnabled) {
					// Setting a sound first needs the write-settings grant and then the storage
					// permission; the chosen row travels through pendingTrackIndex.
					if (canWriteSettings()) {
						setRingtoneOrRequest(PERMISSION_CODE_RINGTONE, position);
					}
					else {
						requestWriteSettings(PERMISSION_CODE_RINGTONE, position);
					}
					return true;
				}
				break;
			}
			case MENU_GROUP_NOTIFICATION_SOUND: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneOrRequest(PERMISSION_CODE_NOTIFICATION_SOUND, position);
					}
					else {
						requestWriteSettings(PERMISSION_CODE_NOTIFICATION_SOUND, position);
					}
					return true;
				}
				break;
			}
			case MENU_GROUP_ALARM_SOUND: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneOrRequest(PERMISSION_CODE_ALARM_SOUND, position);
					}
					else {
						requestWriteSettings(PERMISSION_CODE_ALARM_SOUND, position);
					}
					return true;
				}
				break;
			}
			case MENU_GROUP_SHARE: {
				if (shareEnabled) {
					// errorRes separates a missing playlist from a missing item; an empty
					// now-playing text falls back to the app-name message instead of failing.
					Intent sendIntent = null;
					int errorRes = -1;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String nowPlaying = nowPlayingText(audioItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
							}

							sendIntent = new Intent("android.intent.action.SEND");
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else {
							errorRes = R.string.error_could_not_get_selected_item;
						}
					}
					else {
						errorRes = R.string.error_no_playlist;
					}
					if (sendIntent == null) {
						Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
					}
					else {
						startActivity(sendIntent);
						return true;
					}
				}
				break;
			}
			case MENU_GROUP_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Download-and-play is refused for null items, items that are not
					// downloadable, and live streams.
					if ((audioItem == null) || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
						break;
					}

					// Distinct request codes keep PendingIntent.getService with flags 0 from
					// returning an earlier matching PendingIntent that carries stale extras.
					int queueRequestCode = RequestCodes.next();

					Playlist queuePlaylist = playlist;
					String queueTitle = audioItem.title;

					Intent actionIntent = new Intent("net.mivorio.dev260045.app472728.audio.action.PLAY", null, this, AudioService.class);
					actionIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", position);
					actionIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);

					// Use a unique id to find and load the playlist
					if (queuePlaylist != null) {
						actionIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_ID", queuePlaylist.id);
					}

					actionIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_MANAGER_PREFIX", Radio100314_PlaylistManager.getActionPrefix());

					if ((queueTitle != null) && !queueTitle.isEmpty()) {
						actionIntent.putExtra("net.mivorio.dev260045.app472728.extra.TITLE", queueTitle);
					}

					// Have the AudioService pass the same LOAD intent to the NowPlayingService
					Intent loadIntent = Radio100314_PlaylistManager.createLoadIntent(this, "Radio100314_playlist.json");
					// A nested PendingIntent that loads the saved playlist file rides along as an
					// extra of the play intent.
					PendingIntent loadPending = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
					actionIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_LOAD_INTENT", loadPending);

					PendingIntent pendingIntent = PendingIntent.getService(this, queueRequestCode, actionIntent, 0);
					// A null PendingIntent ends the action with a toast, yet still reports the
					// item as handled.
					if (pendingIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}

					// A bound cache service receives the download directly; otherwise a DOWNLOAD
					// intent carries the same URI with autoplay on and the play PendingIntent.
					if (audioCache != null) {
						audioCache.startDownload(audioItem.uri, false, true, pendingIntent);
					}
					else {
						Intent intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", audioItem.uri);
						intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", true);
						intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(intent);
					}

					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
				break;
			}
			// Plain download follows the same path with autoplay off and no play intent.
			case MENU_GROUP_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem == null) || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
						break;
					}
					if (audioCache != null) {
						audioCache.downloadFile(audioItem.uri);
					}
					else {
						Intent intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", audioItem.uri);
						intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", false);
						startService(intent);
					}
					return true;
				}
				break;
			}
			// Cancelling needs a bound cache service; there is no intent fallback.
			case MENU_GROUP_CANCEL_DOWNLOAD: {
				if ((playlist != null) && (audioCache != null)) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCache.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			}
			case MENU_GROUP_PLAY:
			case MENU_GROUP_PLAY_AGAIN: {
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			// Pause and stop act only when the service is playing this playlist and the row is its
			// current track.
			case MENU_GROUP_PAUSE: {
				if (isPlayingThisPlaylist() && (playlist != null) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(playIntent);
					return true;
				}
				break;
			}
			case MENU_GROUP_STOP: {
				if (isPlayingThisPlaylist() && (playlist != null) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
				break;
			}
			// If the row is the current track of the service's playlist, playback stops before the
			// partial download is reset; otherwise only the reset happens, provided the cache is
			// bound. The list redraws whenever a reset was made.
			case MENU_GROUP_DELETE_PARTIAL_DOWNLOAD: {
				if ((audioService != null) && (playlist != null)) {
					boolean stopped = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();

						if (audioCache != null) {
							// Also deletes
							audioCache.setProgress(playlist.getUri(position), 0);
						}
						stopped = true;
					}
					else if (audioCache != null) {
						// Also deletes
						audioCache.setProgress(playlist.getUri(position), 0);
						stopped = true;
					}

					if (stopped) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			// A bound cache deletes the file directly; otherwise a DELETE intent with the item's
			// URI is sent to the cache service.
			case MENU_GROUP_DELETE_FILE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCache != null) {
							audioCache.deleteCachedFile(audioItem.uri);
							return true;
						}
						else {
							Intent intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", audioItem.uri);
							startService(intent);
							return true;
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Must exist before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Setup the toolbar.
		setToolbarTitle(R.string.Radio100314_activity_title);

		// Inflate and update the controls.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with the id from the radio_controls layout rather
			// than renaming it.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}



		// setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
		// can skip relayout.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appId == -1) {
			appId = AppInfo.getAppNameResId(this);
		}



		boolean reentering = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadUrl = savedInstanceState.getString(LAST_BAD_7_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A saved pendingItem means a fetch was running; reentering then forces a fresh
			// playlist load further down.
			if (pendingItem != null) {
				reentering = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		// Check intent extras
		Intent intent = getIntent();
		// Extras are read only on a fresh start, so recreation does not replay the auto-play
		// request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_EXTRA, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If the playlist manager is idle, an expandable playlist is loaded through it and any
		// other is built at once from the resource arrays.
		if (!Radio100314_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio100314_track_types, R.array.Radio100314_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;

				// Try to load using the playlist manager
				long maxAgeMilliSecs = ((!showingTrackInfo) && (!reentering)) ? 24 * 60 * 60 * 1000 : 0;
				// Example: a plain start allows a saved file up to 24 h old (86,400,000 ms); with
				// the info dialog open or a fetch re-entering, the age is 0.
				loadPlaylist(maxAgeMilliSecs);
			}
			else {
				// Build the playlist from the resources
				Context context = this;
				// This folder is later prefixed to asset paths in onPrepareDialog and passed to
				// the ringtone service.
				String pathPrefix = "Radio100314/";
				String fileName = pathPrefix + "radio_playlist_472728_260045_100314";

				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
				builder.folder = fileName;
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(context, R.array.Radio100314_track_files, R.array.Radio100314_track_titles, R.array.Radio100314_track_descriptions, R.array.Radio100314_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// expandPlaylist gives its playlist the same id, the class name.
				tracksBuilder.id = this.getClass().getName();
				playlist = tracksBuilder.build();
				updateAdapter();
			}
		}
		else {
			// While the manager is busy, the flags are recomputed only on a fresh start, and
			// progress is shown if it is expanding; its result arrives through
			// PlaylistManagerReceiver once onStart registers it.
			if (savedInstanceState == null) {
				int type = R.array.Radio100314_track_types;
				int files = R.array.Radio100314_track_files;
				playlistExpandable = Playlist.isExpandable(this, type, files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio100314_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}

		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// Color.WHITE means "use the toolbar theme's text colour" in applyToolbarColors.
		applyToolbarColors(Color.WHITE);
	}

	/**
	 * Managed dialogs are created once and cached, while onPrepareDialog refills them on every
	 * show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
			case DIALOG_TRACK_INFO:
				final LayoutInflater inflater = LayoutInflater.from(Radio100314.this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's child views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				final Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface arg0) {
						showingTrackInfo = false;
					}
				})
				.create();
				return dialog;
			case DIALOG_GETTING_TRACK_INFO: {
				final ProgressDialog gettingInfoDialog = new ProgressDialog(this);
				gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
				gettingInfoDialog.setIndeterminate(true);
				gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the fetch and removes the cached dialog, so the next
						// show builds a fresh one; with no task running, cancel only closes it.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return gettingInfoDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is forced into the toolbar with its icon when enabled, and removed otherwise.
		if (showShare) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) { item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); item.setIcon(R.drawable.ic_share_black_24dp); }
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// refreshItem exists only when refresh is kept, and a progress request made before the
		// menu existed is started now.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startProgress();
			}
		}
		else {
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

	@Override
	protected void onDestroy() {

		// Stops any metadata fetch and clears its item; audioService is dropped because the
		// binding was released in onStop.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = true;
		switch (id) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					handled = false;
				}
				break;
			// Shuffle items set the mode but leave handled false, so the superclass also sees the
			// selection.
			case R.id.shuffle_mode_off:
				handled = false;

				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				handled = false;

				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.share: {
				String nowPlaying = "";
				// The service's now-playing text is used unless it is empty or equals no_track,
				// and a remote current item appends its URI after a space. Example: text "Song" on
				// a remote item gives listening_to("Song") followed by a space and the URI.
				if ((audioService != null) && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) &&
							!title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (nowPlaying.length() > 0) {
								nowPlaying += " ";
							}
							nowPlaying += currentItem.uri;
						}
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					// Without a current track in the service, the playlist's current item is
					// described by nowPlayingText.
					AudioItem audioItem = playlist.getCurrentItem();
					nowPlaying = nowPlayingText(audioItem);
				}

				// Falls back to the app-name message so the shared text is never empty.
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
				}

				Intent sendIntent = new Intent("android.intent.action.SEND");
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

				startActivity(sendIntent);
				break;
			}
			// The scroll position is saved before the playlist is expanded again.
			case R.id.refresh: {
				saveListIndex();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			default:
				handled = false;
				break;
		}

		// Unhandled items go to the superclass, and its answer is returned.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	@Override
	protected void onPause() {

		super.onPause();

		// Back-up the listIndex, player state and selected track
		saveListIndex();

		// Clear the retaining flag that is only true between onRetainCustomNonConfigurationInstance()
		// and the restart of the replacement activity after an orientation change
		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each section below (artist, album, year, stream info, description) shows its
			// heading, separator and text only when the text is non-empty, and hides all three
			// otherwise.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title shows the track_has_no_title string.
					String info = getString(R.string.track_has_no_title);
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						info = trackInfoTitle;
					}
					titleText.setText(info);
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutCastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutCastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutCastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutCastHeadingView != null) {
						shoutCastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutCastLineView != null) {
						shoutCastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutCastText != null) {
						shoutCastText.setText(trackInfoShoutcast);
						shoutCastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutCastHeadingView != null) {
						shoutCastHeadingView.setVisibility(View.GONE);
					}
					if (shoutCastLineView != null) {
						shoutCastLineView.setVisibility(View.GONE);
					}
					if (shoutCastText != null) {
						shoutCastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the scroll position after layout
						final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
						// Posting defers the scroll until the dialog has laid out its content.
						if (scroll != null) {
							scroll.post(new Runnable() {
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO: {
			final AudioItem audioItem = pendingItem;
			// With no pending item, as after a restore with nothing to fetch, the dialog is
			// removed from a posted runnable so the removal runs after the current show has
			// returned, and the user is told.
			if (audioItem == null) {
				if (handler != null) {
					handler.post(new Radio100314ErrorRunnable(this));
				}
				break;
			}

			// A live stream whose URL equals lastBadUrl is shown at once with empty stream info;
			// any other stream starts StreamInfoTask2.
			String url = audioItem.uri;

			if (audioItem.type.isLiveStream()) {
				if (!isNewUrl(url)) {
					// Short circuit
					showTrackInfo(audioItem, ShoutcastInfo.empty());
					break;
				}

				pendingItem = audioItem;
				StreamInfoTask2 streamTask = new StreamInfoTask2(new Radio100314StreamInfoListener(this, audioItem));
				infoTask = streamTask;
				streamTask.execute(new String[] { url });
				break;
			}

			// Non-stream items are read as packaged assets through AssetInfoTask, and anything
			// else is fetched from its URI through StreamInfoTask.
			pendingItem = audioItem;
			Radio100314TrackInfoCallback fileListener = new Radio100314TrackInfoCallback(this, audioItem);

			if (audioItem.isAsset()) {
				AssetInfoTask assetTask = new AssetInfoTask(fileListener);
				infoTask = assetTask;

				try {
					String folder = (playlist != null) ? playlist.folder : null;
					// Example: folder "Radio100314/x" and uri "a.mp3" give "Radio100314/x/a.mp3";
					// a null or empty folder leaves "a.mp3".
					String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;
					// openFd throws for assets stored compressed in the package. The catch then
					// clears the pending fetch and shows the item alone.
					assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
				}
				catch (IOException e) {
					// On failure the fetch state is cleared and the item's own details are shown
					// through a posted runnable.
					e.printStackTrace();
					infoTask = null;
					pendingItem = null;
					if (handler != null) {
						handler.post(new Radio100314ShowInfoRunnable(this, audioItem));
					}
				}
				break;
			}

			StreamInfoTask remoteTask = new StreamInfoTask(fileListener);
			infoTask = remoteTask;
			remoteTask.execute(new String[] { url });
			break;
		}
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// A grant runs the pending action with the matching sound type; the request code
		// identifies the type.
		switch (requestCode) {
			case PERMISSION_CODE_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_CODE_NOTIFICATION_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_CODE_ALARM_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}


		// The pending pair is cleared whatever the outcome, including codes passed to the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {

		super.onRestart();

		// Only expandable playlists are refreshed on restart: an EXPANDED status expands again,
		// and a SAVED status reloads a file no older than 24 h. Other statuses change nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus playlistStatus = Radio100314_PlaylistManager.getStoredStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else
			if (playlistStatus == PlaylistStatus.SAVED) {
				// Reload the playlist from persistent storage
				long maxAgeMilliSecs = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAgeMilliSecs);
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

		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// Saving pendingItem lets onCreate detect an interrupted fetch.
		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}

		outState.putString(LAST_BAD_7_HTML, lastBadUrl);

		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is open; otherwise
		// the key is omitted and restore defaults to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View titleScrollview = trackInfoView.findViewById(R.id.scrollview);
			if (titleScrollview != null) {
				trackInfoScrollY = titleScrollview.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		// These flags keep the refresh action and progress state across recreation.
		outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {

		super.onStart();

		// The player type is re-read on every start, although the intents below use 3.
		playerType = PodcastPreferences.getPlayerType(this);
		// BIND_AUTO_CREATE creates the playback service if needed; the START action and player
		// type travel in the bind intent.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent playIntent = new Intent("net.mivorio.dev260045.app472728.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound separately; its connection starts CacheSyncTask.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// One receiver covers playback state, now-playing text, position, track and error
		// broadcasts from the service.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app472728.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Listens for the ringtone service's success and error broadcasts.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app472728.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Receives the playlist manager's loaded, not-loaded, saved, expanded and error results.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.Radio100314.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app472728.Radio100314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app472728.Radio100314.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app472728.Radio100314.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app472728.Radio100314.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Does nothing while audioService is null; a new connection refreshes the controls again.
		refreshPlaybackState();
	}

	@Override
	protected void onStop() {

		super.onStop();

		// Make sure the playlist is saved to the same filename as when loading so it can be restored later
		if (playlistExpandable && !Radio100314_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		// Cancelling lets the sync loop stop at its next isCancelled check.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding only when bindService was called avoids the IllegalArgumentException that
		// unbindService throws for a connection that was never bound.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}

		// All three receivers are unregistered and nulled so onStart can register fresh ones.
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

		// Nulling cached views forces fresh lookups and a now-playing reload on return.
		trackTitle = null;
		seekBar = null;

		stopProgress();

		// The blinker is started again by onServiceConnected when the service is still paused.
		if (blinker != null) {
			blinker.stop();
		}
		// The time view is made visible again so a blink cannot leave it hidden while stopped.
		if (timeCurrent != null) {
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int dominantColor, int foregroundColor) {

		// A non-white dominant colour also paints the player control bar; the foreground colour is
		// applied to the controls either way.
		if (dominantColor != Color.WHITE) {
			toolbarColor = dominantColor;
			LinearLayout playerControls = findViewById(R.id.music_controls);
			if (playerControls != null) {
				playerControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint () {
	}

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
	}

	/**
	 * Example: APP_NAME "Radio" gives "radio_event".
	 */
	private static String getEventName() {

		return APP_NAME.toLowerCase() + "_event";
	}

	private void applyToolbarColors(int color) {
		// White means "use the toolbar theme's text colour"; a themed context supplies it when the
		// theme attribute resolves to a non-zero id, and otherwise the previous textColor stays.
		if (color == Color.WHITE) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else {
			textColor = color;
		}

		// accentColor starts as textColor and is replaced by the theme's tint when the theme
		// resolves.
		accentColor = textColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), textColor);
		}

		// Play, pause and stop icons are tinted with SRC_IN, and the title and time text take the
		// same colour.
		ImageView icon = findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		icon = findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(textColor);
		}

		icon = findViewById(R.id.stop);
		if (icon != null) {
			icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Before API 23 (Marshmallow) writing system settings needs no runtime grant, so this is true
	 * there.
	 */
	private boolean canWriteSettings() {
		return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
	}

	private boolean isPhone() {

		TelephonyManager telephoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// True when no TelephonyManager is available or the phone type is anything but
		// PHONE_TYPE_NONE, so only devices reporting no telephony return false.
		return ((telephoneManager == null) || (telephoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private void playTrack(int position) {

		// The current index is set first, so the list marks the row even when playback cannot
		// start yet.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// The item is taken from the adapter, not the playlist; without an adapter, an item or a
		// bound service, the method stops after setting the index.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? ((AudioItem) adapter.getItem(position)) : null;

		if ((audioItem == null) || (audioService == null)) {
			return;
		}

		// The service gets the playlist and settings before the play intent carrying the track
		// index is sent.
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);

		/* start and bind the service if necessary */
		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", position);
		startService(playIntent);

		// Nulling the cached title view makes refreshPlaybackState reload the now-playing text.
		trackTitle = null;

		// If not yet bound, the same play intent is used to bind, and onServiceConnected refreshes
		// the controls.
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			refreshPlaybackState();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Every broadcast is ignored while the service is playing another playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 0);
				// The state travels as an enum name and is turned back with valueOf.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);
				switch (playerState) {
				// Preparing shows the new title, switches to playing controls, stops blinking and
				// resets position to 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updateControls(true);
					if ((blinker != null) && (timeCurrent != null)) {
						blinker.stop();
						timeCurrent.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;

				// Stopped resets position and controls and stops blinking; a status other than
				// no_track is blanked, while no_track stays.
				case Stopped:
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updateControls(false);
					if ((blinker != null) && (timeCurrent != null)) {
						blinker.stop();
						timeCurrent.setVisibility(View.VISIBLE);
					}
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// Playing restarts the progress loop through refreshPlaybackState and stops any
				// blink.
				case Playing:
					refreshPlaybackState();
					updateControls(true);
					if ((blinker != null) && (timeCurrent != null)) {
						blinker.stop();
						timeCurrent.setVisibility(View.VISIBLE);
					}
					break;

				// Paused swaps in the play button and starts blinking the elapsed time.
				case Paused:
					updateControls(false);
					if (blinker != null) {
						blinker.start();
					}
					break;

				default:
					break;
				}

				// Every state change redraws the list so row indicators follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED".equals(action)) {
				// The position arrives in seconds, defaulting to 0, and is shown in the seek bar
				// when present and always in the label.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; while stopped, a status that is already something
				// other than no_track blanks the incoming text instead.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				}
				else
				if ((audioService != null) &&
						(audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) && !statusText.equals(getString(R.string.no_track))) {
					// Do NOT replace status text with a station name if it already is something else
					text = "";
				}

				setTrackTitle(text);
			}
			else
			if ("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			}
			else
			if ("net.mivorio.dev260045.app472728.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the title text.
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

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!"net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev260045.app472728.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("net.mivorio.dev260045.app472728.Radio100314.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service's
				// playlist with the previous one: playback may be handed over only if the service
				// has none or the same one.
				boolean canStartPlayback = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

				// The repeat mode comes from preferences, while getShuffleMode still reads the
				// previous playlist, since the field has not yet been replaced.
				Playlist.RepeatMode repeatMode = getStoredRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Adopts the manager's playlist, syncs its cursor with the service, redraws, and
				// saves it back to the same file.
				Playlist loadedPlaylist = Radio100314_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);
					updateAdapter();
					savePlaylistFile();

					if (canStartPlayback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackState();
					// The blinker is restarted if the service is paused on this playlist.
					if ((audioService != null) && isPlayingThisPlaylist() &&
							(audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
				return;
			}

			// A failed load falls back to expanding from the resource arrays.
			if ("net.mivorio.dev260045.app472728.Radio100314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}

			// Handled like a load, but without saving here, since the expand request asks the
			// manager to save after expanding; progress always stops.
			if ("net.mivorio.dev260045.app472728.Radio100314.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean canStartPlayback = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getStoredRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Radio100314_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);
					updateAdapter();

					if (canStartPlayback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopProgress();
				return;
			}

			if ("net.mivorio.dev260045.app472728.Radio100314.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}

			if ("net.mivorio.dev260045.app472728.Radio100314.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING ends the progress indicator; load and save errors change
				// nothing on screen.
				String statusName = intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopProgress();
							break;
						default:
							break;
					}
				}
				return;
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			// Prefers the playlist's mode, then the service's, and defaults to SEQUENTIAL when
			// neither exists.
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else
			if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void savePlaylistFile() {
		Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio100314.PlaylistManager.action.SAVE", null, this, Radio100314_PlaylistManager.class);
		String filename = "Radio100314_playlist.json";
		intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", filename);
		// The manager reads the playlist from its static current slot, so it is set before the
		// SAVE intent starts.
		Radio100314_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * True only when the service is bound, this activity has a playlist, and the two playlists are
	 * the same by isSameAs.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Store the new shuffle mode in the current playlist object
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		// The service's playlist may be a different object from ours, so both are updated.
		Playlist mainPlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
		if (mainPlaylist != null) {
			mainPlaylist.shuffleMode = shuffleMode;
		}

		// Store the new shuffle mode in SharedPreferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());

				// commit writes the preference synchronously before the toast shows.
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * A named file shared by these mode settings, separate from getPreferences, which
	 * saveListIndex uses.
	 */
	private SharedPreferences getPrefs() {

		return getSharedPreferences("net.mivorio.dev260045.app472728.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getStoredRepeatMode() {
		SharedPreferences prefs = getPrefs();
		String name = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
		// A missing stored value means OFF.
		return (name != null) ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

		// The service, the local playlist and the stored preference are updated in that order.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// Store the new repeat mode in the current playlist object
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Store the new repeat mode in SharedPreferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());

				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void showToast(String message) {

		if ((message != null) && (message.length() > 0)) {
			// The toast is created once with empty text and then only its text changes.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTrackTitle(String title) {

		// statusText is updated even when the view is missing, so it can still be saved and
		// restored.
		statusText = title;

		if (trackTitle == null) {
			trackTitle = findViewById(R.id.track_title);
		}

		if (trackTitle != null) {
			trackTitle.setText(title);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}


	private void setRingtoneOrRequest(int requestCode, int position) {

		// Records the action first, so the permission callback and the dialog handlers can resume
		// or clear it.
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;

		// Without the storage permission, either a rationale dialog is shown before requesting or
		// the request goes out directly; the answer arrives in onRequestPermissionsResult under
		// the same code.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why we need to write to the file system
				// After the user sees the explanation, try again to request the permission
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// Uses the pending code at click time, which holds the value set
								// when the dialog opened.
								ActivityCompat.requestPermissions(Radio100314.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case Dialog.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			} else {
				// Request permission to write to the file system.
				// The callback method gets the result of the request.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
			return;
		}

		// With the permission already granted, the action runs at once and the pending pair is
		// cleared.
		switch (pendingRequestCode) {
			case PERMISSION_CODE_RINGTONE:
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_CODE_NOTIFICATION_SOUND:
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_CODE_ALARM_SOUND:
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void requestWriteSettings(int requestCode, int position) {

		pendingRequestCode = requestCode;
		pendingTrackIndex = position;

		String message = getString(R.string.write_settings_permission_request);
		// Opens the system write-settings screen for this package; the answer comes back through
		// onActivityResult with code 50, and declining or cancelling clears the pending pair.
		showConfirmDialog(message, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:net.mivorio.dev260045.app472728"));
						startActivityForResult(settingsIntent, PERMISSION_CODE_WRITE_SETTINGS);
						break;
					case Dialog.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	private void setRingtoneFromItem(int position, int ringtoneType) {

		// "mounted" is the value of Environment.MEDIA_MOUNTED; without mounted storage the user is
		// told which sound could not be set.
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			String failMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, failMessage, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = null;
		// An invalid position leaves the item null, which ends in the could-not-get-item toast.
		if (playlist.isValidIndex(position)) {
			audioItem = playlist.getItem(position);
		}

		if (audioItem != null) {
			// Live streams cannot become sounds, and the ringtone type also needs a
			// telephony-capable device.
			if (audioItem.type.isLiveStream()) {
				String unableMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
				Toast.makeText(this, unableMessage, Toast.LENGTH_LONG).show();
				return;
			}

			if (!isPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			// The ringtone service gets the item, the playlist folder and the sound type; its
			// outcome comes back on the ringtone broadcasts registered in onStart.
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_ITEM", audioItem);
			intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

			startService(intent);
		}
		else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {

		int stringId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		// Only the three RingtoneManager types used here are named; any other throws
		// IllegalArgumentException.
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		String typeName = getString(stringId);

		return typeName;
	}

	private String nowPlayingText(AudioItem audioItem) {

		String nowPlaying = "";
		// Example: title "Song" with artist "A", no album and year "1999" gives "Song (A, 1999)";
		// a remote item then appends a space and its URI. An item without a title uses its URI
		// alone.
		if (audioItem != null) {
			if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
				String songTitle = audioItem.title;

				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				// Present fields are joined with ", " inside one pair of parentheses, so no
				// brackets appear when all three are empty.
				if (hasArtist || hasAlbum || hasYear) {
					songTitle += " (";
					if (hasArtist) {
						songTitle += artist;
						if (hasAlbum) {
							songTitle += ", " + album;
						}
						if (hasYear) {
							songTitle += ", " + year;
						}
					}
					else
					if (hasAlbum) {
						songTitle += album;
						if (hasYear) {
							songTitle += ", " + year;
						}
					}
					else if (hasYear) {
						songTitle += year;
					}
					songTitle += ")";
				}

				nowPlaying = songTitle;

				if (audioItem.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += audioItem.uri;
				}
			}
			else {
				String url = audioItem.uri;
				if ((url != null) && (url.length() > 0)) {
					nowPlaying = audioItem.uri;
				}
			}
		}

		// The listening_to format is applied only when something was found; otherwise the
		// result stays empty.
		if (nowPlaying.length() > 0) {
			nowPlaying = getString(R.string.listening_to, nowPlaying);
		}

		return nowPlaying;
	}

	/**
	 * The view is looked up lazily because onCreate may run before the controls exist.
	 */
	private void setTimeText(String text) {

		if (timeCurrent == null) {
			timeCurrent = findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(text);
		}
	}

	private void refreshPlaybackState() {

		// Acts only when the service is playing this playlist; otherwise the controls keep their
		// current state.
		if ((audioService != null) && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// The now-playing text is reloaded only after the cached view was cleared, as done
				// by playTrack and onStop.
				if (trackTitle == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seconds = audioService.getPosition();
				String timeString = (seconds != -1) ? TimeFormatter.format(seconds) : "0:00";
				setTimeText(timeString);
				// Starts the one-second progress loop while the service is playing.
				if (audioService.isPlaying() && (timeCurrent != null)) {
					timeCurrent.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}
			updateControls(audioService.isPlaying());
		}
	}

	private void updateControls(boolean isPlaying) {

		// The playing look is shown only when the service is on this playlist; play and pause are
		// swapped by visibility.
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startProgress() {
		// The expanded refresh action serves as the progress indicator; before the menu exists the
		// request is kept in startProgressWhenReady for onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the indicator if present and always drops any deferred request.
	 */
	private void stopProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent loadIntent = new Intent("net.mivorio.dev260045.app472728.Radio100314.PlaylistManager.action.LOAD", null, this, Radio100314_PlaylistManager.class);
		String filename = "Radio100314_playlist.json";
		loadIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", filename);
		// The manager receives the maximum accepted file age; its answer arrives through
		// PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED leads to expandPlaylist.
		loadIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(loadIntent);
	}

	private void expandPlaylist() {
		Intent expandIntent = new Intent("net.mivorio.dev260045.app472728.Radio100314.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio100314_PlaylistManager.class);
		Context context = this;
		String pathPrefix = "Radio100314/";
		String fileName = pathPrefix + "radio_playlist_472728_260045_100314";
		Playlist.PlaylistSource loadMode = Playlist.PlaylistSource.AUTOMATIC;
		Playlist.ShuffleMode shuffleMode = getShuffleMode();

		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

		// Builds a playlist with no tracks added but the same folder and id as the one built in
		// onCreate, and places it in the manager's static slot for filling.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.folder = fileName;
		builder.source = loadMode;
		builder.shuffleMode = shuffleMode;
		builder.repeatMode = repeatMode;
		builder.id = this.getClass().getName();

		Playlist unexpandedPlaylist = builder.build();

		Radio100314_PlaylistManager.setCurrentPlaylist(unexpandedPlaylist);

		// The manager gets the ids of the four resource arrays and is told to save the result to
		// the same file that loadPlaylist reads.
		expandIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100314_track_files);
		expandIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100314_track_titles);
		expandIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100314_track_descriptions);
		expandIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100314_track_types);
		String filename = "Radio100314_playlist.json";
		expandIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", filename);
		expandIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// Progress starts here and stops when PLAYLIST_EXPANDED or an expanding error arrives.
		startProgress();
	}

	private void syncPlaylist(Playlist playlist) {
		if ((audioService != null) && (playlist != null)) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				// The parameter shadows the field; callers assign the field first, so both usually
				// refer to the new playlist, and the service's object is compared against it.
				if (!audioServicePlaylist.equals(this.playlist)) {
					// A service playlist that is not the same as this one stops the sync, and the
					// playlist is not handed to the service.
					if (!audioServicePlaylist.isSameAs(playlist)) {
						// Not the same playlist, so don't sync
						return;
					}

					// The service's index is trusted only if its item matches the service's
					// current item; otherwise the current item is looked up in the new playlist,
					// first by item and then by URI. Example: index 4 is stale and the current
					// item now sits at 6, so 6 is chosen.
					int audioPlaylistTrack = audioServicePlaylist.getCurrentIndex();
					if (audioPlaylistTrack == -1 ||
						!AudioItem.areSame(audioServicePlaylist.getItem(audioPlaylistTrack), audioService.getCurrentItem())) {
						// Try to sync with the AudioService
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							audioPlaylistTrack = playlist.indexOf(currentItem);
							if (audioPlaylistTrack == -1) {
								audioPlaylistTrack = playlist.indexOfUri(currentItem.uri);
							}
						}
						else {
							audioPlaylistTrack = -1;
						}
					}
					// An index not found (-1) leaves the playlist's own cursor unchanged.
					if (playlist.isValidIndex(audioPlaylistTrack)) {
						playlist.setCurrentIndex(audioPlaylistTrack);
					}
				}

				// The player state is copied so rows and saveListIndex reflect the service.
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	private void updateAdapter() {

		if (recyclerView == null) {
			return;
		}

		// The adapter is created once, with this activity as its listener; later calls only swap
		// its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_radio100314
					)
			);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}


		// Scrolls to the first fully visible row saved by saveListIndex, or row 0 if nothing was
		// saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			// Auto-play happens only when the service is stopped, or paused on another playlist;
			// autoPlayTrack is consumed either way.
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

				// Play automatically
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Without a pending auto-play the method returns here, leaving autoPlayPending
				// unchanged.
				if (!autoPlayPending) {
					return;
				}

				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

				// Play automatically
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					// Start the first track
					playTrack(0);
				}
			}
			// Reached only when a playlist and service exist, so the pending flag clears once it
			// has been considered.
			autoPlayPending = false;
		}
	}

	private void saveListIndex() {
		if (layoutManager == null) {
			return;
		}

		// NO_POSITION, as with an empty list, is saved as 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(KEY_LIST_INDEX, listIndex);

				// Player state and current index are stored only when a playlist exists.
				if (playlist != null) {
					editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
					editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}


	/**
	 * A null URL is never new, and a URL equal to lastBadUrl is treated as already seen.
	 */
	private boolean isNewUrl(String url) {

		return (url != null) && !url.equals(lastBadUrl);
	}

	/**
	 * True only for a bound cache, a non-empty name, and an existing file at the path the cache
	 * service gives for it.
	 */
	private boolean cacheFileExists(String fileName) {

		return (audioCache != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCache.getPath(fileName)).exists();
	}


	/**
	 * Reconciles cache entries for every playlist row with the files on disk and with the player's
	 * state off the UI thread, then redraws the list when anything changed. It reads activity
	 * fields across threads and checks isCancelled on each row, so onStop's cancel ends the loop
	 * early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio100314 activity;
		private Playlist playlist;

		@Override
		protected final void onPreExecute() {
			// Taken on the UI thread, so the loop walks one fixed playlist.
			playlist = activity.playlist;
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean playlistModified = false;
			// Needs both a playlist snapshot and a bound cache; otherwise nothing is reconciled.
			if ((playlist != null) && (activity.audioCache != null)) {
				// When caching is not allowed, files are treated as absent, so downloaded entries
				// get cleared.
				boolean cacheEnabled = NetworkState.isCachingAllowed();
				boolean autoQueueEnabled = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isSamePlaylist = playlist.isSameAs(activity.audioService.getPlaylist());

					// When the service is on another playlist, an empty item is compared with each
					// row, so isCurrentItem is expected to be false.
					AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); ++i) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String itemUrl = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (activity.audioCache.containsItem(itemUrl)) {
								CacheItem item = activity.audioCache.getItem(itemUrl);
								// A downloaded flag whose file is missing is cleared; a DOWNLOADED
								// state without the flag is settled by whether the file exists.
								// Example: flag set and file gone gives setDownloaded(false);
								// state DOWNLOADED with the file present gives
								// setDownloaded(true).
								if (item.downloaded) {
									boolean itemExists = false;
									if (cacheEnabled) {
										itemExists = activity.cacheFileExists(item.path);
									}
									if (!itemExists) {
										activity.audioCache.setDownloaded(itemUrl, false);
										playlistModified = true;
									}
								}
								else
								if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cached = false;
									if (cacheEnabled) {
										cached = activity.cacheFileExists(item.path);
									}
									if (cached) {
										activity.audioCache.setDownloaded(itemUrl, true);
									}
									else {
										activity.audioCache.setStatus(itemUrl, CacheItem.CacheState.NONE);
									}
									playlistModified = true;
								}
								CacheItem.CacheState cacheState = item.state;
								// Queued entries start downloading only when downloads are
								// allowed, and only for downloadable items that are not streams.
								if (autoQueueEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										// Do NOT queue up streams automatically
										activity.audioCache.downloadFile(audioItem.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
									// A row still marked PLAYING or STREAMING that is not the
									// service's current item is reset to STOPPED.
									if (!isSamePlaylist || !isCurrentItem) {
										// Stop playing
										activity.audioCache.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
										playlistModified = true;
									}
								}
							}
							// The service's current item then takes STREAMING, PLAYING or PAUSED
							// from the live player.
							if (isSamePlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCache.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCache.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
									}
									playlistModified = true;
								}
								else
								if (activity.audioService.isPaused()) {
									activity.audioCache.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
									playlistModified = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only file reconciliation runs; rows that need no change
					// continue without marking the playlist modified.
					int count = playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); ++i) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String itemUrl = audioItem.uri;
							if (activity.audioCache.containsItem(itemUrl)) {
								CacheItem item = activity.audioCache.getItem(itemUrl);
								if (item.downloaded) {
									boolean itemExists = false;
									if (cacheEnabled) {
										itemExists = activity.cacheFileExists(item.path);
									}
									if (itemExists) {
										continue;
									}
									activity.audioCache.setDownloaded(itemUrl, false);
								}
								else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									boolean cached = false;
									if (cacheEnabled) {
										cached = activity.cacheFileExists(item.path);
									}
									if (cached) {
										activity.audioCache.setDownloaded(itemUrl, true);
									}
									else {
										activity.audioCache.setStatus(itemUrl, CacheItem.CacheState.NONE);
									}
								}
								playlistModified = true;
							}
						}
					}
				}
			}
			else if (playlist != null) {
				AudioCacheService cacheService = activity.audioCache;
			}

			// The Boolean result reaches onPostExecute, which redraws the list only if something
			// changed and the task was not cancelled.
			return new Boolean(playlistModified);
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean playlistModified = (Boolean) result;
			if (isCancelled()) {
				return;
			}

			if (playlistModified) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	/**
	 * Clears the fetch state right away and posts the UI work to the main thread, since callers
	 * may run elsewhere; the runnable removes the progress dialog, fills the fields, resets the
	 * scroll and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo trackInfo) {

		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the fields read by onPrepareDialog; artist, album and year are set empty, so those
	 * sections stay hidden.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo trackInfo) {

		String shoutCast;
		// Both null and the object returned by ShoutcastInfo.empty(), compared by reference, mean no
		// stream metadata.
		if ((trackInfo != null) && (trackInfo != ShoutcastInfo.empty())) {
			String lineSeparator = System.getProperty("line.separator");

			// Example: item title "Station" with song title "Tune" gives "Station", two line
			// separators, then "Tune"; an empty song title leaves "Station" alone.
			trackInfoTitle = (trackInfo.getSongTitle().length() > 0)
					? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle()
					: item.title;

			// A non-zero status reads online and zero reads offline; the listener counts, peak,
			// maximum and bitrate follow, one per line.
			int streamStatusResId = (trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
			String shoutCastLineFormat = getString(streamStatusResId) + lineSeparator;

			int listenersFormatResId = R.string.metadata_current_listeners;
			shoutCastLineFormat += getString(listenersFormatResId, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator;

			int peakListenersFormatResId = R.string.metadata_peak_listeners;
			shoutCastLineFormat += getString(peakListenersFormatResId, trackInfo.peakListeners) + lineSeparator;

			int maxListenersFormatResId = R.string.metadata_max_listeners;
			shoutCastLineFormat += getString(maxListenersFormatResId, trackInfo.maxListeners) + lineSeparator;

			int bitRateFormatResId = R.string.metadata_bitrate;
			shoutCast = shoutCastLineFormat + getString(bitRateFormatResId, trackInfo.bitrate);
		}
		else {
			// With no stream metadata the title is the item's own title and the stream section is
			// empty, so it is hidden.
			trackInfoTitle = item.title;
			shoutCast = "";
		}

		trackInfoShoutcast = shoutCast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

}
