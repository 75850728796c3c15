/*
 * Shows one radio playlist in a RecyclerView and controls playback of it through a bound
 * AudioService, sending it play, pause, stop, previous and next intents. A second bound
 * AudioCacheService keeps a cache record for each item, and CacheSyncTask reconciles those records
 * with the files on disk and with the player. The playlist is built directly from resource arrays
 * or, when expandable, obtained from Radio100286_PlaylistManager, which replies through local
 * broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver turns the player's
 * broadcasts into button, seek bar, time and title updates. onStart binds both services and
 * registers the receivers; onStop saves, unbinds and unregisters them. Ringtone, notification and
 * alarm actions pass first through a write-settings check and then a storage-permission check,
 * with the pending request held in pendingRequestCode and pendingRequestType.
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

public class Radio100286 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Returned by getActivityTypeForAnalytics, and lower-cased by getAnalyticsEvent, which gives
	 * "radio_event".
	 */
	private static final String TITLE = "Radio";
	/**
	 * Prefix for this screen's files: "Radio100286_playlist.json" for the playlist manager and
	 * "Radio100286_cache.dat" for the cache merge.
	 */
	private static final String FILENAME = "Radio100286";
	private static final String PLAYLIST_ID = "radio_playlist_472728_260045_100286";

	private static boolean enabled = true;

	// Manages a list of known parents for this activity.
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Starts at -1 and is replaced in onCreate by AppInfo.getAppNameResId; it is then passed to
	 * AppInfo.getAppName to build the fallback share text.
	 */
	int appIconColor = -1;

	private int toolbarColor;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy, so nearly every use
	 * below first checks it for null.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	protected RecyclerView recyclerView;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private String statusText;
	private SeekBar seekBar;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private boolean playlistExpandable;

	/**
	 * serviceBound becomes true only when the connection callback runs. bindRequested becomes true
	 * as soon as bindService is called. onStart uses the pair to avoid a second bind, and onStop
	 * unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * The same bound and binding pair for the cache service; cacheBinding lets onStop unbind a
	 * connection that has not completed yet.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private CacheSession pendingTask;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private LocalBroadcastManager broadcastManager;

	private CacheSyncTask cacheTask;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * When true, refreshAdapter or the service connection plays track 0 once and then clears it.
	 * onCreate sets it to false.
	 */
	private boolean resumePlayback;
	private boolean retainingInstance;
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * refreshNeeded decides whether the options menu keeps its refresh item. progressPending
	 * records a spinner request made before that item existed, so onCreateOptionsMenu can start
	 * the spinner late.
	 */
	private boolean refreshNeeded;
	private boolean progressPending;
	private MenuItem refreshMenuItem;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start; -1
	 * means none. Whichever of refreshAdapter and the service connection runs first consumes it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Flipped on each blink tick, so the elapsed-time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the main thread and may touch views and dialogs.
	 */
	private final Handler uiHandler = new Handler();

	private int initialRotation = -1;

	/**
	 * controlTint is the colour applied to the play, pause and stop icons and to the title and
	 * time texts. applyToolbarTint overwrites it.
	 */
	private int controlTint = -536870913;
	private int controlTintApplied = -536870913;
	/**
	 * pendingRequestCode holds 1, 2 or 3 (ringtone, notification, alarm) and pendingRequestType
	 * the list position it applies to. Both are -1 when nothing is pending, and every permission
	 * path resets them to -1 when it ends.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;

	/**
	 * Receives the player's local broadcasts registered in onStart. Each broadcast is dropped
	 * while the service is unbound or is playing a different list, so another screen's playback
	 * never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; Enum.valueOf throws for a
				// null or unknown name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							// Update track title upon buffering.
							setTrackTitle(audioService.getNowPlayingText());
						}
						// While buffering, the pause button shows and the progress restarts from
						// zero, ready for the Playing broadcast.
						updatePlayButtons(true);
						stopBlinking();
						if (null != seekBar) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						// When playback stops, the progress is reset and the title is cleared,
						// unless it already shows the no-track text.
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();
						if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// updatePlaybackUi reads the position and, if the player is playing,
						// schedules progressUpdater again.
						updatePlaybackUi();
						updatePlayButtons(true);
						stopBlinking();
						break;
					case Paused:
						// When paused, the play button shows and the elapsed time blinks until a
						// Playing, Preparing or Stopped broadcast stops it.
						updatePlayButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Notify the recycler view, so the rows show the new state.
				RecyclerView.Adapter ad = recyclerView.getAdapter();
				// Redrawing every row lets each row show the new state of its own track.
				if (ad != null) {
					ad.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED".equals(action)) {
				if (null != seekBar) {
					// The same position drives both the seek bar and the time text; the time text
					// is updated even when the seek bar has not been looked up.
					int playPosition = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
					seekBar.setProgress(playPosition);
					setTimeText(TimeFormatter.format(playPosition));
				} else {
					int playPosition = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(playPosition));
				}
			} else if ("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.NOW_PLAYING_TEXT");
				if (null == title || 0 == title.length()) {
					// An empty or missing title becomes the no-track text.
					title = getString(R.string.no_track);
				} else {
					// A title may still arrive after playback has stopped.
					if (null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped
							&& null != statusText && !statusText.equals(getString(R.string.no_track))) {
						// Example: after a stop, a late title broadcast arrives while the title
						// view shows "X"; the title is blanked instead of showing the late text.
						title = "";
					}
				}
				setTrackTitle(title);
			} else if (!"net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev260045.app472728.broadcast.ERROR".equals(action)) {
				// Only ERROR broadcasts reach this branch; TRACK_CHANGED is registered in onStart
				// but matches none of the branches.
				String error = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.ERROR_MESSAGE");
				if (null != error) {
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
			if ("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.mivorio.dev260045.app472728.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
	 * playlist while keeping the stored repeat mode and the current shuffle mode. NOT_LOADED
	 * starts an expand, and an ERROR for expanding hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app472728.Radio100286.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the field is replaced, so it describes the old list. A service
				// with no playlist counts as playing this one, so the new list is handed to it.
				boolean playingPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Pick up the playlist and apply our repeat/shuffle modes.
				Playlist.RepeatMode repeatMode = getStoredRepeatMode();
				// Read before the field is replaced, so the shuffle mode comes from the old
				// playlist or, without one, from the service.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The manager keeps the loaded list in a static slot; a null value leaves the
				// current list and display unchanged.
				Playlist currentPlaylist = Radio100286_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Runs after the field is set, so the service's current track index is carried
					// over into the reloaded list.
					syncServicePlaylist(playlist);
					// Update display with our playlist.
					refreshAdapter();
					// Writes the modes applied above back through the manager. The EXPANDED branch
					// does not save because refreshPlaylist asks the manager to save after
					// expanding.
					savePlaylist();
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						// Each handover of a playlist to the service in this file sets playerType
						// to 3.
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					// A paused player restarts the blinking that a fresh list would otherwise
					// lose.
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("net.mivorio.dev260045.app472728.Radio100286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no stored list to load, the list is rebuilt from the resource arrays, which
				// also shows the spinner.
				refreshPlaylist();
			} else if ("net.mivorio.dev260045.app472728.Radio100286.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Pick up the playlist and apply our repeat/shuffle modes.
				Playlist.RepeatMode repeatMode = getStoredRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist currentPlaylist = Radio100286_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					// Update display with our playlist.
					refreshAdapter();
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshSpinner();

			} else if ("net.mivorio.dev260045.app472728.Radio100286.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.mivorio.dev260045.app472728.Radio100286.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS");
				PlaylistStatus status = null;
				if (null != errorText) {
					// The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
					status = PlaylistStatus.valueOf(errorText);
					switch (status) {
						// Load and save errors change nothing on screen; only ERROR_EXPANDING ends
						// the spinner started by refreshPlaylist.
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private static String getAnalyticsEvent() {
		return TITLE.toLowerCase() + "_event";
	}

	/**
	 * Builds "title (album, artist, year)", skipping any missing part, and appends the uri for
	 * remote items. Example: title "Jazz", no album, artist "A", year "1999" gives "Jazz (A,
	 * 1999)". A remote item with uri u gives "Jazz (A, 1999) u". An item with no title uses its
	 * uri alone. The label is wrapped in the listening_to string, or "" is returned when there is
	 * nothing to show.
	 */
	private String formatTrackLabel(AudioItem item) {
		String trackLabel = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				String track = title;
				// The album, when present, leads and is followed by any artist and year; without
				// an album the artist leads, and the year alone stands last.
				if (hasAlbum || hasArtist || hasYear) {
					track += " (";
					if (hasAlbum) {
						track += album;
						if (hasArtist) {
							track += ", " + artist;
						}
						if (hasYear) {
							track += ", " + year;
						}
					} else if (hasArtist) {
						track += artist;
						if (hasYear) {
							track += ", " + year;
						}
					} else if (hasYear) {
						track += year;
					}
					track += ")";
				}
				if (item.isRemote()) {
					if (track.length() > 0) {
						track += " ";
					}
					track += item.uri;
				}
				trackLabel = track;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackLabel = item.uri;
				}
			}
		}
		// Returning "" instead of wrapping an empty label lets callers switch to their own
		// fallback text.
		if (trackLabel.length() == 0) {
			return "";
		}
		return getString(R.string.listening_to, trackLabel);
	}

	/**
	 * Stores the pending pair first so that the rationale dialog and onRequestPermissionsResult
	 * can find it. It then takes one of three paths: show a rationale dialog, ask for the storage
	 * permission directly, or act at once when the permission is already granted.
	 */
	private void setAudioWithPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRequestType = position;
		// WRITE_EXTERNAL_STORAGE is required because setRingtoneFromItem hands the item to
		// SetRingtoneService only while external storage is mounted.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request uses the stored code, so the answer reaches
								// onRequestPermissionsResult under 1, 2 or 3 and picks the
								// matching ringtone type.
								ActivityCompat.requestPermissions(Radio100286.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							// Declining, or any other button, drops the pending request.
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
			} else {
				// Without a rationale the system prompt appears directly; the pending pair stays
				// set until onRequestPermissionsResult clears it.
				ActivityCompat.requestPermissions(this, new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, requestCode);
			}
		} else {
			// Codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other
			// code does nothing, but the pair is still cleared.
			switch (requestCode) {
				case 1:
					setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Requests the playlist manager service to load the stored playlist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// The playlist manager service does the loading and answers with PLAYLIST_LOADED,
		// PLAYLIST_NOT_LOADED or ERROR, which PlaylistManagerReceiver handles.
		Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio100286.PlaylistManager.action.LOAD", null, this, Radio100286_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", FILENAME + "_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio100286.PlaylistManager.action.SAVE", null, this, Radio100286_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", FILENAME + "_playlist.json");
		// The SAVE intent carries only the file name, so the list to save is put in the manager's
		// static slot before the service starts.
		Radio100286_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		// Both buttons share one listener, which tells them apart by the which argument; a
		// dismissal by back or outside touch goes to cancelListener.
		builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Text for the track info dialog (id 2). It is filled by setTrackInfo or the track info
	 * callback, and saved and restored across restarts.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Vertical scroll of the dialog's ScrollView; it is saved while the dialog is up and applied
	 * again after the description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * True from the moment dialog 2 is requested until its OK button or a cancel clears it.
	 */
	boolean showingTrackInfo;

	/**
	 * pendingItem is the item whose info is being fetched behind the progress dialog (id 3).
	 * currentMetadataTask is that fetch, which can be cancelled.
	 */
	AudioItem pendingItem;
	MetadataTask currentMetadataTask;
	/**
	 * Uri whose status request last failed with error -3 or -1; isNewHtml uses it to skip a repeat
	 * request. Declared volatile, so a write from another thread is seen by the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Returns false for a null uri and for the last failed one; every other uri counts as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Clears the fetch state at once, then on the main thread replaces the progress dialog with
	 * dialog 2, showing the new text scrolled to the top.
	 */
	private void showTrackInfo(final AudioItem mediaItem, final ShoutcastInfo info) {
		currentMetadataTask = null;
		pendingItem = null;
		// Update the dialog on the UI thread.
		if (null != uiHandler) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(mediaItem, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(mediaItem.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem mediaItem, ShoutcastInfo info) {
		String betweenText;
		// Compared by identity with the shared empty instance, so only real status data fills the
		// status section.
		if (null != info && info != ShoutcastInfo.empty()) {
			String nl = System.getProperty("line.separator");
			// Example: item title "Station" with song title "Song" gives "Station", a blank line,
			// then "Song". An empty song title leaves only "Station".
			trackInfoTitle = info.getSongTitle().length() > 0 ? mediaItem.title + nl + nl + info.getSongTitle() : mediaItem.title;
			// One line each for online or offline status (any non-zero status counts as online),
			// current and unique listeners, peak, maximum and bitrate.
			betweenText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
					getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
					getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
					getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = mediaItem.title;
			betweenText = "";
		}
		trackInfoShoutcast = betweenText;
		// A stream carries no artist, album or year, so those sections are emptied, and
		// onPrepareDialog hides them.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = mediaItem.description;
	}

	/**
	 * Updates playlist to use a new mode and updates shared preference with new mode, if a string is passed.
	 *
	 * @param mode A valid shuffle mode
	 * @param text The text to display in a Toast, or null if a Toast is not desired.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {
		// The new mode goes to this list, to the service's list and to the preferences.
		if (null != playlist) {
			playlist.shuffleMode = mode;
		}
		// This local variable shadows the field; from here on, playlist means the service's list.
		Playlist playlist = null;
		if (null != audioService) {
			playlist = audioService.getPlaylist();
		}
		// Keep the service playlist in sync.
		if (null != playlist) {
			playlist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				// Stored by enum name under PLAYLIST_MODE; commit writes synchronously before
				// returning.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (null != text && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * Takes the playlist's mode, else the service's; without either it stays null.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (null == shuffleMode) {
			if (null != playlist) {
				shuffleMode = playlist.shuffleMode;
			} else if (null != audioService) {
				shuffleMode = audioService.getShuffleMode();
			}
		}
		return shuffleMode;
	}

	/**
	 * Updates playlist to use a new mode and updates shared preference with new mode, if a string is passed.
	 *
	 * @param mode A valid repeat mode
	 * @param text The text to display in a Toast, or null if a Toast is not desired.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String text) {
		// The service is told through its own setter rather than by writing to its playlist.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (null != playlist) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				// Stored by enum name under REPEAT_MODE, where getStoredRepeatMode reads it back.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (null != text && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * A preference file shared by name, separate from getPreferences, which this screen uses for
	 * its list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("net.mivorio.dev260045.app472728.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Falls back to OFF when nothing is stored; a stored name that matches no RepeatMode constant
	 * makes valueOf throw.
	 */
	private Playlist.RepeatMode getStoredRepeatMode() {
		SharedPreferences prefs = getPrefs();
		String name = null != prefs ? prefs.getString("REPEAT_MODE", null) : null;
		return null != name ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Records the top visible row, plus the playlist's player state and current track, in this
	 * activity's own preference file. It runs from onPause and before a refresh, and only once the
	 * layout manager exists.
	 */
	private void savePreferences() {
		// Save list position.
		if (null != layoutManager) {
			// Example: rows 3 to 9 fully visible stores 3; refreshAdapter later scrolls back to
			// it.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// If no item is fully visible, NO_POSITION (-1) is returned, so use the top of the list instead.
			if (-1 == index) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (null != prefs) {
				SharedPreferences.Editor editor = prefs.edit();
				if (null != editor) {
					editor.putInt("listIndex", index);
					if (null != playlist) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Returns false while the cache service is unbound or the uri is empty; otherwise it checks
	 * for the file at the path the cache service maps the uri to.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Hands a reloaded playlist to the service while keeping the track it is on. If the service
	 * has no list, the new one is simply handed over. If the service holds a different, unrelated
	 * list, nothing is changed.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist mediaList = audioService.getPlaylist();
			if (mediaList != null) {
				// Compared with the field, not the parameter; at both calls in this file the field
				// already holds the parameter.
				if (!mediaList.equals((Object) this.playlist)) {
					if (!mediaList.isSameAs(playlist)) {
						return;
					}
					// Keep playing the same track in the reloaded playlist.
					int trackToPlay = mediaList.getCurrentIndex();
					// Example: the service list's index 4 points to item X. If the service is also
					// on X, index 4 is kept. Otherwise X is looked up in the new list, first as an
					// item and then by uri.
					if (trackToPlay == -1 || !AudioItem.areSame(mediaList.getItem(trackToPlay), audioService.getCurrentItem())) {
						AudioItem trackItem = audioService.getCurrentItem();
						if (null != trackItem) {
							trackToPlay = playlist.indexOf(trackItem);
							if (-1 == trackToPlay) {
								trackToPlay = playlist.indexOfUri(trackItem.uri);
							}
						} else {
							trackToPlay = -1;
						}
					}
					// A lookup that found nothing (-1) leaves the new list's current index
					// unchanged.
					if (playlist.isValidIndex(trackToPlay)) {
						playlist.setCurrentIndex(trackToPlay);
					}
				}
				// The player's state is copied into the list so rows and saved preferences reflect
				// it.
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Below API 23 the write-settings grant does not exist, so it counts as held.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			// Check if we can write to System Settings.
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager telMngr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having telephony. Only PHONE_TYPE_NONE, a device
		// without a phone radio, disables the ringtone option.
		return telMngr == null || telMngr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Starts the refresh animation, or marks it to start once the menu item exists.
	 */
	private void showRefreshSpinner() {
		// Without the menu item yet, the request is remembered and onCreateOptionsMenu starts the
		// spinner.
		progressPending = (refreshMenuItem == null);
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	/**
	 * Stops animation.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared so that a later menu rebuild does not restart the spinner.
		progressPending = false;
	}

	private void stopBlinking() {
		if (null != blinkTimer && null != timeCurrentView) {
			blinkTimer.stop();
			// The time view is made visible, so it never stays hidden in the middle of a blink.
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (null != blinkTimer) {
			blinkTimer.start();
		}
	}

	private void resetProgress() {
		// onStop clears seekBar, so it is looked up again here.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (null != seekBar) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Does nothing unless the service is playing this list. It then refreshes the title (only if
	 * the view is not cached), the time and the buttons, and restarts the progress updates while
	 * playing.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// playTrack clears trackTitleView, which forces this lookup and a fresh
				// now-playing title.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				// progressUpdater keeps rescheduling itself every 1000 ms until the player stops.
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	private void updatePlayButtons(boolean isPlaying) {
		// Example: the service is playing another screen's list; show is false, so the play button
		// stays visible here.
		boolean show = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(show ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so messages in quick succession replace its text instead of
			// queueing.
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
	 * The pending pair is stored before the dialog so onActivityResult can retry it. Accepting
	 * opens the system screen for this package with request code 50; any other outcome clears the
	 * pair.
	 */
	private void requestSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRequestType = position;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + "net.mivorio.dev260045.app472728"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
				}
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		});
	}

	private void applyToolbarTint(int color) {
		// -1 means use the toolbar theme's text colour. If the theme attribute is missing,
		// controlTint keeps its previous value.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				controlTint = color;
			}
		} else {
			controlTint = color;
		}
		controlTintApplied = controlTint;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			controlTintApplied = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), controlTint);
		}

		// SRC_IN keeps each icon's shape and replaces its colour with controlTint.
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(controlTint);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(controlTint);
		}
		view = (ImageView) findViewById(R.id.stop);
		if (view != null) {
			view.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks, in order: storage mounted, a playlist, a valid item, not a live stream, and
	 * telephony (ringtone type only). The first failed check shows a long toast. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType) {
		// Verify we are able to write to external storage.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			Playlist mediaList = playlist;
			if (null != mediaList) {
				AudioItem mediaItem = null;
				if (mediaList.isValidIndex(position)) {
					mediaItem = mediaList.getItem(position);
				}
				if (null != mediaItem) {
					if (!mediaItem.type.isLiveStream()) {
						// Kick off the service with the item and the type (alarm, ringtone, notification sound).
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							// Non-ringtone types pass even without telephony, since notification
							// and alarm sounds do not need a phone.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_ITEM", mediaItem);
							intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_FOLDER", mediaList.folder);
							intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(Radio100286.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Radio100286.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Radio100286.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Radio100286.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Radio100286.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String message) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(message);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws for any other value. Every
	 * caller in this file passes one of the three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringId = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringId);
	}

	/**
	 * False while the service is unbound or either side has no list; otherwise it is true only
	 * when both lists are the same by isSameAs.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Connection to AudioService. On connect it refreshes the controls, settles which playlist the
	 * service holds, and runs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// We've bound to our service, cast the IBinder and get the service reference.
			ServiceBinder binder = (ServiceBinder) service;
			// The checks below allow this reference to come back null.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			// Blink the elapsed time while paused.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist mediaList = audioService.getPlaylist();
				// If the service holds a non-empty list that is the same as this one, its instance
				// is adopted so index and state are shared. A different non-empty list is left
				// playing. An empty or missing list is replaced by this one.
				if (mediaList != null && mediaList.size() != 0) {
					// If it is the same list, take over the service's copy.
					if (playlist.isSameAs(mediaList)) {
						playlist = mediaList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// Update display with our playlist.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(mediaList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// A requested track takes precedence over resumePlayback; both are consumed here
				// so refreshAdapter does not play again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					resumePlayback = false;
				} else if (resumePlayback) {
					playTrack(0);
					resumePlayback = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService; the reconciliation task starts only after the records are
	 * merged.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// We've bound to our service, cast the IBinder and get the service reference.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// Switches to the shared cache file, then merges this screen's own file into it, so
			// CacheSyncTask sees both sets of records.
			audioCacheService.changeFile("audio_cache.dat");
			audioCacheService.loadAndMerge(FILENAME + "_cache.dat");

			// A new task is created for each connection; onStop cancels it.
			cacheTask = new CacheSyncTask();
			cacheTask.radio = Radio100286.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingTask = null;
		}
	};

	private void setTrackTitle(String title) {
		// Stored even while the view is missing, because onSaveInstanceState saves it and the
		// receivers compare it with the no-track text.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Creates the adapter the first time, with this activity as its click and context-menu
	 * listener, and later only swaps in the playlist. It then restores the saved scroll row and
	 * plays any pending track.
	 */
	private void refreshAdapter() {
		if (null == recyclerView) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100286));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore list position.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (null != prefs) {
			// Reads the row that savePreferences stored; 0 when none.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (null != playlist && null != audioService) {
			if (autoPlayTrack >= 0) {
				boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Example: the service is paused on this list and autoPlayTrack is 2; nothing
				// plays, but the request is still cleared. Playing also happens when the service
				// is paused on another list or stopped.
				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending resume there is nothing to play, and resumePlayback is already
				// false.
				if (!resumePlayback) {
					return;
				}
				boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
					playTrack(0);
				}
			}
			resumePlayback = false;
		}
	}

	/**
	 * Sets the index first, so the list remembers the choice even when the service is unbound. The
	 * item is taken from the adapter, so no play intent is sent before the adapter exists.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (null != item) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				// The play action named by the service, with the chosen index as TRACK_INDEX.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", index);
				startService(intent);
				trackTitleView = null;		// Forces setTrackTitle to look the view up again.
				// An unbound service is bound with the same intent; onServiceConnected then
				// refreshes the controls, so updatePlaybackUi runs only when already bound.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	@Override
	public void onItemClick(int index) {
		// Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (index < 0) return;
		playTrack(index);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * In each added item the group id names the action (6 track info, 1 ringtone, 2 notification,
	 * 3 alarm, 4 share) and the item id carries the list position, which onContextItemSelected
	 * reads back.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem mediaItem = playlist.getItem(position);
			if (null != mediaItem) {
				menu.setHeaderTitle(mediaItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone option also needs telephony; setRingtoneFromItem refuses a ringtone
			// without it anyway.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Polls the player's position every 1000 ms while it plays and stops rescheduling once it does
	 * not. It updates the seek bar when one is found; otherwise it updates only the time text.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 shows "0:00".
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					// Keep updating the progress until the playing stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}
					// Keep updating the progress until the playing stops.
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each tick flips the elapsed-time view; stopBlinking leaves it visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return TITLE;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio100286_activity_title);
	}

	/**
	 * The item id is the list position; -1 is passed to super. Groups 11 to 19 carry cache and
	 * playback actions, keyed by the same position.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		// Groups 1, 2 and 3 go through canWriteSettings first; without that grant,
		// requestSettingsPermission asks for it and retries from onActivityResult.
		switch (item.getGroupId()) {
			case 1: {
				// Ringtone
				if (ringtoneAllowed) {
					// Check if we can write to System Settings.
					if (canWriteSettings()) {
						setAudioWithPermission(1, position);
					} else {
						requestSettingsPermission(1, position);
					}
					return true;
				}
				break;
			}
			case 2: {
				// Notification sound
				if (notificationSoundAllowed) {
					if (canWriteSettings()) {
						setAudioWithPermission(2, position);
					} else {
						requestSettingsPermission(2, position);
					}
					return true;
				}
				break;
			}
			case 3: {
				// Alarm sound
				if (alarmSoundAllowed) {
					if (canWriteSettings()) {
						setAudioWithPermission(3, position);
					} else {
						requestSettingsPermission(3, position);
					}
					return true;
				}
				break;
			}
			case 4: {
				// Share
				if (shareAllowed) {
					Intent intent = null;
					String message;
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null) {
							String trackLabel = formatTrackLabel(item1);
							// Falls back to "listening to" the app name when the item has no title
							// or uri.
							message = trackLabel.length() != 0 ? trackLabel : getString(R.string.listening_to, AppInfo.getAppName(this, appIconColor));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (null != intent) {
						startActivity(intent);
						return true;
					}
				}
				break;
			}
			case 6: {
				// Track info
				if (playlist != null) {
					final AudioItem mediaItem = playlist.getItem(position);
					if (null != mediaItem) {
						mediaItem.type.isLiveStream();
						// Dialog 3's onPrepareDialog reads pendingItem to start the fetch.
						pendingItem = mediaItem;
						showDialog(3);
					}
				}
				// Reported as handled even when no item is found.
				return true;
			}
			// Caches the item and plays it when done. The play request is packed into a
			// PendingIntent for AudioService with track index, player type, playlist id, manager
			// prefix, title, and a nested PendingIntent that reloads the playlist file.
			case 11: {
				// Cache the file, then play it.
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (null != item1 && item1.isDownloadable() && !item1.type.isLiveStream()) {
						// Each PendingIntent gets its own code from RequestCodes.next, so the two
						// service PendingIntents stay distinct.
						int requestCode = RequestCodes.next();
						Playlist playlist = this.playlist;
						String title = item1.title;
						Intent onClickIntent = new Intent("net.mivorio.dev260045.app472728.audio.action.PLAY", null, this, AudioService.class);
						onClickIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", position);
						onClickIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							onClickIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_ID", playlist.id);
						}
						onClickIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_MANAGER_PREFIX", Radio100286_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							onClickIntent.putExtra("net.mivorio.dev260045.app472728.extra.TITLE", title);
						}
						Intent loadIntent = Radio100286_PlaylistManager.createLoadIntent(this, FILENAME + "_playlist.json");
						onClickIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent onCompleteIntent = PendingIntent.getService(this, requestCode, onClickIntent, 0);

						if (null != onCompleteIntent) {
							// A bound cache service starts the download directly; otherwise the
							// same request travels as a DOWNLOAD intent with AUTOPLAY set.
							if (audioCacheService != null) {
								audioCacheService.startDownload(item1.uri, false, true, onCompleteIntent);
							} else {
								Intent intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", item1.uri);
								intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", true);
								intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY_INTENT", onCompleteIntent);
								startService(intent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(Radio100286.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;
			}
			case 12: {
				// Download
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (null != item1 && item1.isDownloadable() && !item1.type.isLiveStream()) {
						// A bound service downloads at once; otherwise the DOWNLOAD intent sets
						// AUTOPLAY to false.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(item1.uri);
							return true;
						}
						Intent intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", item1.uri);
						intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;
			}
			case 13: {
				// Cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem item1 = playlist.getItem(position);
					if (null != item1) {
						audioCacheService.cancelDownload(item1.uri);
						return true;
					}
				}
				break;
			}
			case 14:
			case 15: {
				// Play
				playTrack(position);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				return true;
			}
			case 16: {
				// Pause
				if (audioService != null && playlist != null) {
					boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Pause and stop act only when the service plays this list and the position is
					// its current track.
					if (playingPlaylist && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			}
			case 17: {
				// Stop
				if (audioService != null && playlist != null) {
					boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (playingPlaylist && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			}
			case 18: {
				// Reset
				if (audioService != null && playlist != null) {
					boolean postProcess = false;
					// For the current track of this list, playback stops as well; otherwise only
					// the saved progress is reset, which needs the cache service.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						postProcess = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						postProcess = true;
					}
					// Rows are redrawn only when something was reset and an adapter exists.
					if (postProcess) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			case 19: {
				// Delete cached file
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (null != item1) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item1.uri);
							return true;
						}
						Intent intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", item1.uri);
						startService(intent);
						return true;
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		// Cases that break out of the switch still report the item as handled; only id -1 and
		// unknown groups reach super.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio100286_activity_title);
		// The controls stub is replaced by the radio controls layout; NO_ID lets the inflated root
		// keep its own id.
		ViewStub pcForm = (ViewStub) findViewById(R.id.music_controls);
		if (pcForm != null) {
			pcForm.setLayoutResource(R.layout.radio_controls);
			pcForm.setInflatedId(View.NO_ID);
			if (null == pcForm.inflate()) {
				pcForm.setVisibility(View.GONE);
			}
		}

		// The play, pause and stop buttons all route to onClick.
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
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once and kept for the share fallback text.
		if (appIconColor == -1) {
			appIconColor = AppInfo.getAppNameResId(this);
		}

		// Whether the track info dialog is showing or being fetched.
		boolean trackInfoActive;

		// trackInfoActive is true when dialog 2 was showing or a fetch was pending; the track info
		// text and the menu flags are restored from the keys that onSaveInstanceState writes.
		if (null != savedInstanceState) {
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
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
			if (null != statusText) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoActive = false;
		}

		Intent intent = getIntent();
		// Only a fresh start reads the auto-play extra, so a restart after rotation does not play
		// it again.
		if (null != intent && null == savedInstanceState) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		resumePlayback = false;
		// If the manager is not loading already, an expandable list is loaded from its file;
		// otherwise the list is built at once from the resource arrays.
		if (!Radio100286_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio100286_track_types, R.array.Radio100286_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// The maximum age is 86400000 ms (24 hours), or 0 while the track info dialog is
				// showing or being fetched.
				long maxAge = !showingTrackInfo && !trackInfoActive ? 86400000L : 0L;
				loadPlaylist(maxAge);
			} else {
				// The same folder, source, modes and id that refreshPlaylist gives its seed list.
				Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
				pb.folder = "Radio100286/radio_playlist_472728_260045_100286";
				pb = pb.addTracks(this, R.array.Radio100286_track_files, R.array.Radio100286_track_titles, R.array.Radio100286_track_descriptions, R.array.Radio100286_track_types);
				pb.source = Playlist.PlaylistSource.AUTOMATIC;
				pb.shuffleMode = this.getPlaylistMode();
				pb.repeatMode = Playlist.RepeatMode.OFF;
				pb.id = getClass().getName();
				playlist = pb.build();
				refreshAdapter();
			}
		} else {
			// While the manager is already loading, this screen waits for its broadcast. The
			// expandable flag is recomputed only on a fresh start, since a restart restores it.
			if (null == savedInstanceState) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio100286_track_types, R.array.Radio100286_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio100286_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// The hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}

		// -1 makes applyToolbarTint take the toolbar theme's text colour.
		applyToolbarTint(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Dialog ids: 2 is the track info dialog, 3 the progress dialog shown while the info is
		// fetched.
		switch (id) {
			case 2:
				// Kept in trackInfoView, where onPrepareDialog fills it and onSaveInstanceState
				// reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			case 3:
				// Indeterminate, since the fetch reports no progress.
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the fetch and forgets the item.
						if (currentMetadataTask != null) {
							currentMetadataTask.cancel(true);
							currentMetadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progress;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog, so dialog 2 shows the latest fields and dialog 3 starts a new
		// fetch each time it appears.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each section's heading, line and text are hidden together when its value is
				// empty.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or missing title shows the track_has_no_title text.
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
					showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
					showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
					showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
					if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted, so the scroll runs once the description has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				break;
			case 3:
				// Live streams are asked for their status page unless the uri failed before;
				// assets are read through a file descriptor and everything else by its uri.
				final AudioItem pending = pendingItem;
				if (pending != null) {
					if (pending.type.isLiveStream()) {
						if (isNewHtml(pending.uri)) {
							// The status page request reports back through this listener; a result
							// opens dialog 2 through showTrackInfo.
							currentMetadataTask = new StreamInfoTask2(new StreamInfoTask2.DialogListener() {
								@Override
								public void onError(String uri, int error) {
									// Only error codes -3 and -1 keep the failed uri as lastBadHtml.
									if (error == -3 || error == -1) {
										lastBadHtml = uri;
									}
								}

								@Override
								public void onShoutcastInfo(ShoutcastInfo info) {
									showTrackInfo(pending, info);
								}
							});
							currentMetadataTask.execute(new String[]{pending.uri});
						} else {
							// A uri that failed before skips the request and shows the item's own
							// title and description.
							showTrackInfo(pending, ShoutcastInfo.empty());
						}
					} else {
						// Shared by the asset and stream paths; it replaces the progress dialog
						// with dialog 2.
						TrackInfoCallback callback = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								removeDialog(3);
								currentMetadataTask = null;
								pendingItem = null;
								trackInfoTitle = pending.title;
								// A null info still shows the dialog, with artist, album and year
								// empty.
								if (info != null) {
									trackInfoArtist = info.artist;
									trackInfoAlbum = info.album;
									trackInfoYear = info.year;
								} else {
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
								}
								trackInfoShoutcast = "";
								trackInfoDescription = pending.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						};
						if (pending.isAsset()) {
							currentMetadataTask = new AssetInfoTask(callback);
							try {
								// Folder "f" and uri "a.mp3" open the asset "f/a.mp3"; an empty
								// folder opens "a.mp3".
								String folder = playlist != null ? playlist.folder : null;
								String path = folder != null && !"".equals(folder) ? folder + "/" + pending.uri : pending.uri;
								currentMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								// The dialog still opens, with the item's own title and
								// description.
								showTrackInfo(pending, ShoutcastInfo.empty());
							}
						} else {
							// Any other item is read by its uri.
							currentMetadataTask = new StreamInfoTask(callback);
							currentMetadataTask.execute(new String[]{pending.uri});
						}
					}
				} else if (uiHandler != null) {
					// With no item there is nothing to fetch: the progress dialog is removed on a
					// later pass of the main loop and the user is told.
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Radio100286.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Shows a section of the track info dialog with its text, or hides its heading, line and text
	 * when the text is empty. Returns whether it is shown.
	 */
	private boolean showTrackInfoSection(int headingId, int lineId, int textId, String text) {
		// Hidden views keep their old text; only a shown section is given new text.
		boolean show = text != null && text.length() > 0;
		View heading = trackInfoView.findViewById(headingId);
		if (heading != null) {
			heading.setVisibility(show ? View.VISIBLE : View.GONE);
		}
		View line = trackInfoView.findViewById(lineId);
		if (line != null) {
			line.setVisibility(show ? View.VISIBLE : View.GONE);
		}
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		if (textView != null) {
			if (show) {
				textView.setText(text);
			}
			textView.setVisibility(show ? View.VISIBLE : View.GONE);
		}
		return show;
	}

	@Override
	public void onClick(View view) {
		// Guards against a null view; otherwise the view's id picks the action.
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Hands this list to the service first, so Play always plays from this screen's
				// list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist the service starts at track 0.
				intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				// Pause and stop go to whatever the service is playing, whichever list it is.
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev || id == R.id.next) {
			// While the service plays another list, previous and next only move this list's
			// current track.
			if (isPlayingPlaylist()) {
				String action = id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
				startService(new Intent(action, null, this, audioService.getClass()));
			} else if (playlist != null) {
				if (id == R.id.prev) {
					playlist.previous();
				} else {
					playlist.next(Playlist.AdvanceReason.MANUAL);
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// SEQUENTIAL becomes SHUFFLE, and anything else SEQUENTIAL.
			Playlist.ShuffleMode currentMode = null != playlist ? playlist.shuffleMode
					: (null != audioService ? audioService.getShuffleMode() : getPlaylistMode());
			// The mode is read from the playlist, else the service, else getPlaylistMode; a null
			// mode counts as not SEQUENTIAL and turns shuffle off.
			if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS, and ALL_TRACKS becomes OFF.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// A missing playlist or repeat mode counts as OFF, so the first tap sets ONE_TRACK.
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
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// When visible, the share item is forced into the toolbar with its icon.
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when a refresh is needed; a spinner asked for before the
		// menu existed starts now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The repeat items need a playlist; without one they go to super.
			case R.id.repeat_mode_single:
				if (playlist == null) {
					return super.onOptionsItemSelected(item);
				}
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				return true;
			case R.id.repeat_mode_all:
				if (playlist == null) {
					return super.onOptionsItemSelected(item);
				}
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				return true;
			case R.id.repeat_mode_off:
				if (playlist == null) {
					return super.onOptionsItemSelected(item);
				}
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				return true;
			// The shuffle items also reach super, as in the sibling screens.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				return super.onOptionsItemSelected(item);
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				return super.onOptionsItemSelected(item);
			// Example: now-playing "Song" for a remote item with uri u gives listening_to("Song")
			// followed by a space and u. Without a current track in the service, the label comes
			// from this list's current item, or falls back to the app name.
			case R.id.share: {
				String label = "";
				// With a current track in the service, its now-playing text and the uri of a
				// remote item; otherwise this list's current item.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						label = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (label.length() > 0) {
							label += " ";
						}
						label += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					label = formatTrackLabel(playlist.getCurrentItem());
				}
				if (label.length() == 0) {
					label = getString(R.string.listening_to, AppInfo.getAppName(this, appIconColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, label);
				startActivity(intent);
				return true;
			}
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			// The list position is saved first, so refreshAdapter can restore it once the expanded
			// list arrives.
			case R.id.refresh:
				savePreferences();
				refreshPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				return true;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Seeds the manager with an empty playlist of this screen's id and modes; the manager fills it
	 * from the resource arrays, saves it to "Radio100286_playlist.json" and answers with
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio100286.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio100286_PlaylistManager.class);
		Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
		pb.folder = "Radio100286/radio_playlist_472728_260045_100286";
		pb.source = Playlist.PlaylistSource.AUTOMATIC;
		pb.shuffleMode = getPlaylistMode();
		pb.repeatMode = Playlist.RepeatMode.OFF;
		pb.id = getClass().getName();
		// The EXPAND intent carries only resource ids and flags, so the seed list goes through the
		// manager's static slot.
		Radio100286_PlaylistManager.setCurrentPlaylist(pb.build());
		intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100286_track_files);
		intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100286_track_titles);
		intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100286_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100286_track_types);
		intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", FILENAME + "_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshSpinner();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Read again on each start.
		playerMode = PodcastPreferences.getPlayerType(this);
		// A bind is started only when neither bound nor already requested.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// BIND_AUTO_CREATE creates the service if needed; the START action and player type 3
			// travel with the bind.
			Intent intent = new Intent("net.mivorio.dev260045.app472728.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// Set before bindService, so onStop can unbind a connection that has not completed
			// yet.
			cacheBinding = true;
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered once per start; onStop removes it and clears the field.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app472728.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app472728.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.Radio100286.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app472728.Radio100286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app472728.Radio100286.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app472728.Radio100286.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app472728.Radio100286.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		// For a service that is bound already, no connection callback follows.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved, unless the manager is saving or expanding already.
		if (playlistExpandable && !Radio100286_PlaylistManager.isSaving(this)
				&& !Radio100286_PlaylistManager.isExpanding(this)) {
			savePlaylist();
		}
		// Cancelled before unbinding, so the loop stops between items instead of working past the
		// stop.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Each bindService is paired with one unbindService, including a bind that never
		// completed.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Blinking starts again from the service connection on the next start.
		stopBlinking();
		// The views are looked up again on the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position on every pause, not only on stop.
		savePreferences();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set only while the retained-instance hook runs; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy() {
		// A running fetch is cancelled, so its callback opens no dialog on a screen that is gone.
		if (currentMetadataTask != null) {
			currentMetadataTask.cancel(true);
			currentMetadataTask = null;
		}
		pendingItem = null;
		// Cleared, so anything running after this sees no service.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys are those that onCreate reads back.
		if (pendingItem != null) {
			// Activity recreates its managed dialogs after a restart; dialog 3, prepared again,
			// finds the restored pendingItem and starts a new fetch.
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is taken only while the dialog is up.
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
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Code 50 returns from the write-settings screen: the stored request is retried once the
		// grant is there, and dropped otherwise.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					setAudioWithPermission(pendingRequestCode, pendingRequestType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An interrupted request gives empty arrays, which count as denied.
		boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		// Codes 1, 2 and 3 match the ones setAudioWithPermission requested with; a grant applies
		// that type to the stored position.
		switch (requestCode) {
			case 1:
				if (granted) {
					setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (granted) {
					setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (granted) {
					setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending pair is cleared whatever the outcome.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * Reads the parent class names from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static ParentChecker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Reconciles each playlist item's cache record with the files on disk and with the service's
	 * playback. radio must be set before execute; the loop checks isCancelled on each item, so
	 * onStop can end it early.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the playlist and both services through
		 * it.
		 */
		Radio100286 radio;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Records whether any record changed, so rows are redrawn only when needed.
			boolean changed = false;
			Playlist playlist = radio.playlist;
			AudioService audioService = radio.audioService;
			if (playlist != null && radio.audioCacheService != null) {
				// Both network rules are read once, before the loop.
				boolean cachingAllowed = NetworkState.isCachingAllowed();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				boolean playingPlaylist = audioService != null && playlist.isSameAs(audioService.getPlaylist());
				// While another list plays, no item of this one is current.
				AudioItem currentItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
				int count = playlist.size();
				// Example: an item flagged downloaded whose file was deleted loses the flag, and
				// changed becomes true.
				for (int i = 0; i < count && !isCancelled(); ++i) {
					AudioItem mediaItem = playlist.getItem(i);
					if (mediaItem == null) {
						continue;
					}
					String uri = mediaItem.uri;
					boolean isCurrent = AudioItem.areSame(mediaItem, currentItem);
					// Items without a cache record skip the reconciliation and only take part in
					// the playback mirroring below.
					if (radio.audioCacheService.containsItem(uri)) {
						CacheItem cacheItem = radio.audioCacheService.getItem(uri);
						// A downloaded flag stays only while caching is allowed and the file
						// exists; a DOWNLOADED record without the flag gets it, or drops to NONE.
						if (cacheItem.downloaded) {
							if (!(cachingAllowed && radio.isCachedFileAvailable(uri))) {
								radio.audioCacheService.setDownloaded(uri, false);
								changed = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (cachingAllowed && radio.isCachedFileAvailable(uri)) {
								radio.audioCacheService.setDownloaded(uri, true);
							} else {
								radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
						// Queued downloads and stale playback marks are handled only while the
						// player is bound.
						if (audioService != null) {
							CacheItem.CacheState state = cacheItem.state;
							// Queued downloads start once downloads are allowed; a PLAYING or
							// STREAMING mark on any item but the service's current one is reset.
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
								if (mediaItem.isDownloadable() && !mediaItem.type.isLiveStream()) {
									radio.audioCacheService.downloadFile(uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && !isCurrent) {
								radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
					}
					// The service's current track mirrors the player: STREAMING or PLAYING while
					// playing, PAUSED while paused.
					if (playingPlaylist && isCurrent) {
						if (audioService.isPlaying()) {
							radio.audioCacheService.setStatus(uri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							changed = true;
						} else if (audioService.isPaused()) {
							radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				}
			}
			// Wrapped as a Boolean because the untyped AsyncTask passes an Object to
			// onPostExecute.
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled run, or one that changed nothing, leaves the rows as they are.
			if (!isCancelled() && (Boolean) result && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
