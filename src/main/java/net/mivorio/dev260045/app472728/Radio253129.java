/*
 * Drives a playlist screen for radio tracks: it builds or loads a Playlist, shows it in a
 * RecyclerView through PlaylistAdapter, and hands playback to a bound AudioService while a bound
 * AudioCacheService keeps per-track cache state. Loading, expanding and saving go through the
 * Radio253129_PlaylistManager service, which is started with intents and answers with local
 * broadcasts; the Playlist object itself travels through the manager's shared-playlist slot, not
 * inside the intents. onStart binds both services and registers three local receivers, and onStop
 * unbinds and unregisters them again. Track-info dialogs, ringtone assignment with its permission
 * round trips, sharing, and shuffle and repeat settings are driven from the control buttons, the
 * row context menu and the options menu.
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
 * Implements the click listener for the control buttons and both PlaylistAdapter callbacks, so the
 * adapter reports row taps and builds row context menus through this activity.
 */
public class Radio253129 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean defaultFlag = true;
  // ParentChecker is used several times, so keep a static instance.
  private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

  /**
   * Ids for the managed-dialog calls: DIALOG_TRACK_INFO_ID shows the collected track details, and
   * DIALOG_GETTING_TRACK_INFO_ID is the progress dialog whose preparation in onPrepareDialog
   * starts the fetch that later leads to the first one.
   */
  static final int DIALOG_TRACK_INFO_ID = 2;
  static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

  /**
   * Background colour from the toolbar swatch; onToolbarSwatchReady also paints the music controls
   * with it.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle. It is kept even when the title view is missing, is saved in
   * the instance state, and is compared with R.string.no_track to decide whether a stopped player
   * clears the title.
   */
  private String statusText;
  private AudioService audioService;
  // Broadcast receiver that receives notifications from the audioService
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * cacheBound is set when the connection arrives, cacheBinding as soon as bindService is called,
   * so onStart never binds twice and onStop still unbinds a bind call that has not connected yet.
   */
  private boolean cacheBound;
  private boolean cacheBinding;
  /**
   * Reads of this field guard against null, because every cache action has a fallback that starts
   * AudioCacheService with an intent instead.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  // Broadcast receiver that receives notifications from Radio253129_PlaylistManager
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private CacheSyncTask cacheSyncTask;
  /**
   * Content view of the track-info dialog, inflated in onCreateDialog and filled in
   * onPrepareDialog; it stays null until that dialog has been created once.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track-info dialog's scroll view; it is saved across recreation and reset
   * to 0 whenever new info is shown.
   */
  int trackInfoScrollY;
  /**
   * Texts shown in the track-info dialog. applyTrackInfo or the TrackInfoCallback fills them,
   * onSaveInstanceState persists them, and onPrepareDialog reads them, hiding the heading,
   * separator and text of any section whose value is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info the progress dialog is fetching. It is set by the context menu, cleared when a
   * result arrives or the fetch is cancelled, and parcelled into the saved state so a recreated
   * activity knows a fetch was under way.
   */
  AudioItem pendingItem;
  /**
   * Running info task, kept so the progress dialog's cancel listener and onDestroy can cancel it.
   */
  MetadataTask currentTask;
  /**
   * Compared by hasNewHtml: a live stream whose uri equals this value skips the network fetch and
   * shows empty metadata. It is restored in onCreate and saved in onSaveInstanceState.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resources describe a playlist the manager has to expand. It chooses in
   * onCreate between loading through the manager and building the playlist directly, and it gates
   * the save in onStop and the reload in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or refreshList starts track 0, provided no
   * autoPlayTrack is waiting.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action whose expanded action view acts as the busy indicator; it is null before the
   * options menu exists or when the menu drops the refresh action.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a refresh-indicator request made before the menu existed, so onCreateOptionsMenu can
   * repeat it once refreshMenuItem is found; saved across recreation.
   */
  private boolean startProgressOnReady;
  /**
   * Whether the options menu keeps its refresh action; onCreate sets it for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog is meant to be visible; the dialog's OK and cancel listeners
   * clear it, and onPrepareDialog fills the view only when it is set.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private PlaybackHelper audioCacheController;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Starts at -1 and is filled once in onCreate from AppInfo.getAppNameResId; the share paths hand
   * it to AppInfo.getAppName for their fallback text.
   */
  int defaultTint = -1;
  /**
   * Request code (1 ringtone, 2 notification, 3 alarm) and playlist index of a sound assignment
   * that waits for a permission answer, with -1 meaning nothing pending. They carry the request
   * across the permission prompt or the system settings screen and are reset once the answer is
   * handled or refused.
   */
  private int pendingRequestCode = -1;
  private int pendingRingtoneType = -1;
  private PlayerType streamType = PlayerType.STREAM;
  /**
   * Created on first use by showToast and reused afterwards, which only swaps its text before
   * showing it again.
   */
  private Toast toast = null;
  /**
   * Colour applied to the player controls and the tinted variant derived from it; both are
   * recomputed by applyToolbarTheme.
   */
  private int controlColor = -536870913;
  private int tintedControlColor = -536870913;
  /** Flag indicating whether we have called bind on the audioService. */
  private boolean audioServiceBound = false;
  /**
   * Set when bindService is called and cleared in onStop, so onStart does not issue a second bind
   * while the first is still connecting.
   */
  private boolean audioServiceBinding = false;

  /**
   * The cached value of 'ringtone' from activity_000 strings.xml
   */
  private boolean ringtoneEnabled = false;

  /**
   * The cached value of 'notification' from activity_000 strings.xml
   */
  private boolean notificationEnabled = false;

  /**
   * The cached value of 'alarm' from activity_000 strings.xml
   */
  private boolean alarmEnabled = false;

  /**
   * The cached value of 'shareItem' from activity_000 strings.xml
   */
  private boolean shareEnabled = true;

  /**
   * The cached value of the Share Menu Item from activity_000 strings.xml.
   */
  private boolean shareMenuEnabled = true;

  /**
   * Flips on each blink tick; the time view is shown when it is true and hidden when it is false,
   * before it flips.
   */
  private boolean titleBlinkOn = false;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted by
   * fetchTrackInfo and onPrepareDialog run on that thread and may touch views.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start, with
   * -1 meaning none. The first of the service connection or refreshList that has both a playlist
   * and a service consumes it.
   */
  private int autoPlayTrack = -1;

  /**
   * On connection the service is stored, the controls are refreshed, and the playlists are
   * reconciled: if the service plays a playlist that isSameAs ours, its instance replaces ours so
   * activity, adapter and service share one object; if the service has none or an empty one, ours
   * is handed over. A waiting auto-play request is started last.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      audioServiceBound = true;
      updateNowPlaying();

      // if it's currently paused then blink the time
      if (audioService != null && isPlayingCurrentPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      if (playlist != null && audioService != null) {
        Playlist pl = audioService.getPlaylist();
        if (pl != null && pl.size() != 0) {
          // Adopting the service's instance keeps the index and player state the service is using,
          // which the adapter then shows.
          if (playlist.isSameAs(pl)) {
            playlist = pl;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Notify about the updated playlist
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(pl);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }

        // A specific track wins over the generic auto-play flag; both flags are cleared so a later
        // reconnect does not start playback a second time.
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
    public final void onServiceDisconnected(ComponentName arg0) {
      audioServiceBound = false;
    }
  };

  /**
   * After binding, the cache service is switched to the shared cache file and this activity's
   * cache file is merged in; then a CacheSyncTask reconciles each playlist item's cache state in
   * the background. The task reaches the activity through its radio field, and onStop cancels it.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      audioCacheService.changeFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Radio253129_cache.dat");

      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.radio = Radio253129.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      audioCacheController = null;
    }
  };

  /**
   * Each tick toggles the current-time view's visibility; nothing happens until setCurrentTimeText
   * has found that view.
   */
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
        titleBlinkOn = !titleBlinkOn;
      }
    }
  });

  /**
   * Runnable that is used to update the view with the current play position at 1 second
   * intervals, when the audioService is playing.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      // The loop posts itself again only while the service is playing, so after a pause or stop it
      // ends by itself; updateNowPlaying starts it again.
      if (audioService != null) {
        if (seekBar != null) {
          int musicPosition = audioService.getPosition();
          // A position of -1 means the service has none; the bar gets -1 and the label shows 0:00.
          if (musicPosition != -1) {
            seekBar.setProgress(musicPosition);
            setCurrentTimeText(TimeFormatter.format(musicPosition));
          }
          else {
            seekBar.setProgress(musicPosition);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
          return;
        }
        // Without a seek bar only the time label is updated, and the next run is posted on the
        // time view instead of the bar.
        int musicPosition = audioService.getPosition();
        if (musicPosition != -1) {
          setCurrentTimeText(TimeFormatter.format(musicPosition));
        }
        else {
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds the share text for an item. For example, title "Song", artist "A", no album and year
   * "1999" give "Song (A, 1999)". If the item is shareable, a space and its uri are appended. With
   * no title, only the uri is used. A non-empty result passes through R.string.listening_to, and
   * an empty one is returned as "".
   */
  private String getNowPlayingText(AudioItem currentItem) {
    String title = "";
    if (currentItem != null) {
      String currentTitle = currentItem.title;
      if (currentTitle != null && currentTitle.length() > 0) {
        String artist = currentItem.artist;
        String album = currentItem.album;
        String year = currentItem.year;
        final boolean hasArtist = (artist != null && artist.length() > 0);
        final boolean hasAlbum = (album != null && album.length() > 0);
        final boolean hasYear = (year != null && year.length() > 0);
        // Only the present parts go inside the brackets, comma-separated: title "Song" with album
        // "B" and year "2001" but no artist gives "Song (B, 2001)", and with only a year "Song
        // (2001)".
        if (hasArtist || hasAlbum || hasYear) {
          title = currentTitle + " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasYear) {
              title += ", " + year;
            }
          } else {
            if (hasAlbum) {
              title += album;
              if (hasYear) {
                title += ", " + year;
              }
            } else {
              if (hasYear) {
                title += year;
              }
            }
          }
          title += ")";
        } else {
          title = currentTitle;
        }
        // Remote items also get their uri: title "Song" with uri u gives "Song u".
        if (currentItem.isRemote()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += currentItem.uri;
        }
      } else {
        // With no title the uri alone is used; with neither, the result is "" and callers
        // substitute their own text.
        if (currentItem.uri != null && currentItem.uri.length() > 0) {
          title = currentItem.uri;
        }
      }
    }
    return title.length() > 0 ? getString(R.string.listening_to, title) : "";
  }

  /**
   * Second step of sound assignment, reached once system settings may be written. requestCode
   * selects the sound type (1 ringtone, 2 notification, 3 alarm) and is reused as the permission
   * request code, so onRequestPermissionsResult can map the answer back. With storage permission
   * granted it calls setAsSound at once; otherwise it asks, through a rationale dialog first when
   * the platform suggests one.
   */
  private void checkPermissionAndSetSound(int requestCode, int index) {
    // See if we have permission to write to external storage
    pendingRequestCode = requestCode;
    pendingRingtoneType = index;
    // checkSelfPermission returns 0, PERMISSION_GRANTED, when the permission is held.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        final String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // Cancel and any other button drop the pending request; only OK goes on to the system
            // prompt, with the stored request code.
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
                return;
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio253129.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    pendingRequestCode);
                return;
              default:
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
                return;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
          }
        };
        showConfirmDialog(message, clickListener, cancelListener);
        return;
      }
      // The pending fields stay set here; onRequestPermissionsResult reads and clears them.
      ActivityCompat.requestPermissions(this,
          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
          requestCode);
      return;
    }
    // An unknown code assigns nothing but still clears the pending state below.
    switch (requestCode) {
      case 1:
        setAsSound(index, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsSound(index, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  /**
   * Asks the playlist manager to load the saved playlist file; the answer arrives as
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in playlistManagerReceiver. onCreate passes one day
   * normally and 0 while a track-info dialog is up or being fetched, and onRestart passes one day.
   */
  private void loadPlaylist(long maxAgeMilliseconds) {
    Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio253129.PlaylistManager.action.LOAD",
        null, this, Radio253129_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio253129_playlist.json");
    // If the playlist file is newer than the MAX_AGE then it won't be fetched.
    intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(intent);
  }

  /**
   * Both buttons share clickListener, which tells them apart by its which argument; back presses
   * and outside taps reach cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Called with live-stream metadata or with ShoutcastInfo.empty() when no fetch is made. The
   * in-flight markers are cleared at once; the UI work is posted through handler, so it runs after
   * the current main-thread message, for example after the showDialog that led to onPrepareDialog
   * has finished. The progress dialog is removed and the info dialog is shown from the top.
   */
  void fetchTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
    currentTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
          applyTrackInfo(Radio253129.this, item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO_ID);
          hasNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Writes the mode into our playlist and into the service's playlist, which can be a different
   * object, then stores it as PLAYLIST_MODE so getPlaylistMode and later playlists use it. A
   * non-empty info is shown as a toast; the options menu passes null to stay silent.
   */
  private void setShuffleMode(Playlist.ShuffleMode which, String info) {
    if (playlist != null) {
      playlist.shuffleMode = which;
    }
    Playlist sp;
    if (audioService != null) {
      sp = audioService.getPlaylist();
    } else {
      sp = null;
    }
    if (sp != null) {
      sp.shuffleMode = which;
    }
    SharedPreferences prefs = getPlaylistPreferences();
    if (prefs != null) {
      SharedPreferences.Editor prefEditor = prefs.edit();
      if (prefEditor != null) {
        prefEditor.putString("PLAYLIST_MODE", which.name());
        prefEditor.commit();
      }
    }
    if (info != null && info.length() > 0) {
      showToast(info);
    }
  }

  /**
   * Unlike shuffle, the repeat mode reaches the service through setRepeatMode rather than by
   * writing its playlist; it is stored under REPEAT_MODE for getStoredRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode which, String info) {
    if (audioService != null) {
      audioService.setRepeatMode(which);
    }
    if (playlist != null) {
      playlist.repeatMode = which;
    }
    SharedPreferences prefs = getPlaylistPreferences();
    if (prefs != null) {
      SharedPreferences.Editor prefEditor = prefs.edit();
      if (prefEditor != null) {
        prefEditor.putString("REPEAT_MODE", which.name());
        prefEditor.commit();
      }
    }
    if (info != null && info.length() > 0) {
      showToast(info);
    }
  }

  /**
   * Static and writes into the given activity. The comparison with ShoutcastInfo.empty() is by
   * identity, so only that exact instance counts as "no metadata". Artist, album and year are
   * cleared so values from a previous dialog do not show.
   */
  private static void applyTrackInfo(Radio253129 radio, AudioItem item, ShoutcastInfo metadata) {
    String info;
    if (metadata != null && metadata != ShoutcastInfo.empty()) {
      final String endLine = System.getProperty("line.separator");
      // With a song title from the stream, the dialog title is the item title, a blank line and
      // the song title; with an empty one it is the item title alone.
      radio.trackInfoTitle = metadata.getSongTitle().length() > 0
          ? item.title + endLine + endLine + metadata.getSongTitle()
          : item.title;
      // Builds five lines, online or offline by status != 0, current and unique listeners, peak,
      // maximum and bitrate, joined by the platform line separator with none after the last.
      info = new StringBuilder()
          .append(radio.getString(metadata.status != 0
              ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(endLine)
          .append(radio.getString(R.string.metadata_current_listeners,
              Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(endLine)
          .append(radio.getString(R.string.metadata_peak_listeners,
              Integer.valueOf(metadata.peakListeners))).append(endLine)
          .append(radio.getString(R.string.metadata_max_listeners,
              Integer.valueOf(metadata.maxListeners))).append(endLine)
          .append(radio.getString(R.string.metadata_bitrate,
              Integer.valueOf(metadata.bitrate))).toString();
    }
    else {
      radio.trackInfoTitle = item.title;
      info = "";
    }
    radio.trackInfoShoutcast = info;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoDescription = item.description;
  }

  /**
   * Shows pause while playing and play otherwise, but playing counts only when the service plays
   * our playlist, so playback of another playlist shows the play button. The buttons are looked up
   * lazily because they come from the ViewStub inflated in onCreate.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    // when item is playing, the play button is hidden, and the pause button is displayed.
    isPlaying = isPlaying && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True for any non-null uri other than lastBadHtml: with lastBadHtml null, every non-null uri is
   * new. onPrepareDialog uses it to decide whether a live stream gets a metadata fetch.
   */
  boolean hasNewHtml(String trackListPath) {
    return trackListPath != null && !trackListPath.equals(lastBadHtml);
  }

  /**
   * Static so CacheSyncTask can call it from its worker thread with its radio reference. It
   * resolves relativePath through the cache service and checks the file exists; it is false
   * without a service or with a null or empty path.
   */
  private static boolean isCached(Radio253129 radio, String relativePath) {
    return radio.audioCacheService != null && relativePath != null && relativePath.length() > 0
        && new File(radio.audioCacheService.getPath(relativePath)).exists();
  }

  /**
   * Used when Settings.System.canWrite is false. After confirmation it opens the system
   * write-settings screen for this package with request code 50; onActivityResult then resumes the
   * pending request if writing is now allowed. Both refusals clear the pending fields.
   */
  private void requestWriteSettingsPermission(int requestCode, int index) {
    pendingRequestCode = requestCode;
    pendingRingtoneType = index;
    final String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
            return;
          case DialogInterface.BUTTON_POSITIVE:
            // The permission is granted by the user in the system settings screen.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:net.mivorio.dev260045.app472728"));
            startActivityForResult(intent, 50);
            return;
          default:
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
            return;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    };
    showConfirmDialog(message, clickListener, cancelListener);
  }

  /**
   * Null or empty text shows nothing.
   */
  private void showToast(String info) {
    if (info != null && info.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(info);
        toast.show();
      }
    }
  }

  /**
   * Hands a freshly received playlist to the service while keeping the track the service is on. If
   * the service already holds radio.playlist, the index transfer is skipped; if it holds a
   * playlist that is not isSameAs the new one, the method returns and the service keeps its own.
   * Otherwise the service's state is copied before the service adopts the new playlist.
   */
  private static void syncPlaylistFromService(Radio253129 radio, Playlist playlist) {
    if (radio.audioService != null && playlist != null) {
      Playlist sp = radio.audioService.getPlaylist();
      if (sp != null) {
        if (!sp.equals((Object) radio.playlist)) {
          if (!sp.isSameAs(playlist)) {
            return;
          }
          // Find the index of the service's current track in the new playlist
          int index = sp.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(sp.getItem(index), radio.audioService.getCurrentItem())) {
            AudioItem item = radio.audioService.getCurrentItem();
            if (item != null) {
              index = playlist.indexOf(item);
              if (index == -1) {
                index = playlist.indexOfUri(item.uri);
              }
            } else {
              index = -1;
            }
          }
          // A -1 from a failed search reaches here; the index is only set when isValidIndex
          // accepts it.
          if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
          }
        }
        playlist.playerState = radio.audioService.getState();
      }
      radio.audioService.setPlaylist(playlist);
      radio.audioService.playerType = 3;
    }
  }

  /**
   * A tint of -1 means derive the colour from the toolbar theme's text colour; any other value is
   * used as given. If the theme attribute does not resolve, controlColor keeps its previous value.
   * tintedControlColor is derived from controlColor when the theme resolves. The icons use SRC_IN,
   * which keeps each icon's shape and replaces its colour.
   */
  void applyToolbarTheme(int tint) {
    if (tint == -1) {
      final int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (resId != 0) {
        tint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
        controlColor = tint;
      }
    }
    else {
      controlColor = tint;
    }
    tintedControlColor = controlColor;

    final int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (resId != 0) {
      tintedControlColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId), controlColor);
    }

    ImageView playIcon = (ImageView) findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(controlColor);
    }
    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(controlColor);
    }
    ImageView stopIcon = (ImageView) findViewById(R.id.stop);
    if (stopIcon != null) {
      stopIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Final checks before the work goes to SetRingtoneService: external storage mounted, a playlist
   * present, a valid index, an item that is not a live stream, and telephony for a ringtone. Each
   * failure ends in a long toast. The service gets the item, the playlist folder and the
   * RingtoneManager type, and its answer comes back as a local broadcast to setRingtoneReceiver.
   */
  private void setAsSound(int index, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
          }
          if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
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
    Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
        Toast.LENGTH_LONG).show();
  }

  /**
   * The view is looked up on first use because it lives in the inflated controls; the blinker and
   * progressUpdater rely on this lookup having happened.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  // Associated with the play icon
  private void playTrack(int which) {
    if (playlist != null) {
      playlist.setCurrentIndex(which);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((adapter != null ? (AudioItem) adapter.getItem(which) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      audioIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", which);
      startService(audioIntent);
      // Clearing the cached title view makes updateNowPlaying fetch the now-playing text again,
      // because it only sets the title when this view is null.
      trackTitleView = null;
      // If the connection has dropped, the same play intent is used to bind again, and
      // onServiceConnected refreshes the view instead of the call below.
      if (!audioServiceBound) {
        audioServiceBinding = true;
        bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateNowPlaying();
    }
  }

  /**
   * statusText is stored even when the view is missing, so the title can be restored after
   * recreation.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Maps a RingtoneManager type to its display name; any other type throws
   * IllegalArgumentException, so only the three types used by setAsSound may be passed.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int resId;
    if (ringtoneType != RingtoneManager.TYPE_ALARM) {
      switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
          resId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          resId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    } else {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  /**
   * Utility method to return an event name for Analytics.
   * The string has this format: radio_event
   * @return The event activity name.
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Builds an empty template playlist with folder, id, current shuffle mode and repeat OFF, parks
   * it in the manager's shared slot, and asks the manager to fill it from the four track resource
   * arrays and save it. The slot has to be set before startService, since the intent carries only
   * resource ids. The reply is PLAYLIST_EXPANDED or ERROR, and both paths in
   * PlaylistManagerReceiver can hide the indicator shown here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio253129.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Radio253129_PlaylistManager.class);
    Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
    expander.folder = "Radio253129/radio_playlist_472728_260045_253129";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio253129_PlaylistManager.setSharedPlaylist(expander.build());
    intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio253129_track_files);
    intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio253129_track_titles);
    intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio253129_track_descriptions);
    intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio253129_track_types);
    intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio253129_playlist.json");
    intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    updateRefreshIndicator();
  }

  /**
   * Creates the adapter the first time and otherwise swaps its playlist, scrolls back to the row
   * saved by savePlaylistState, and then serves a waiting auto-play. Auto-play starts only when
   * the service is stopped, or paused on a different playlist, so playback already under way is
   * not interrupted.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_radio253129));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int savedIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(savedIndex);
      }
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Reads as isStopped() || (isPaused() && !samePlaylist): a playing service, or one paused
        // on this playlist, is left alone.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        // The request is consumed even when no playback was started.
        autoPlayTrack = -1;
      }
      else {
        if (!autoPlayPending) {
          return;
        }
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Shared file for the shuffle and repeat modes. The list position and player state go to
   * getPreferences instead, which is private to this activity.
   */
  private SharedPreferences getPlaylistPreferences() {
    return getSharedPreferences("net.mivorio.dev260045.app472728.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The stored value comes first, then the playlist's mode, then OFF. A stored name that is not a
   * RepeatMode constant makes valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode getStoredRepeatMode() {
    SharedPreferences prefs = getPlaylistPreferences();
    String stored = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
    if (stored != null) {
      return Playlist.RepeatMode.valueOf(stored);
    }
    if (playlist != null && playlist.repeatMode != null) {
      return playlist.repeatMode;
    }
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Order of sources: the stored PLAYLIST_MODE, the playlist's mode (returned even when it is
   * null), the service's mode, and finally SEQUENTIAL. A stored name that is not a constant makes
   * valueOf throw IllegalArgumentException.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPlaylistPreferences();
    String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
    if (stored != null) {
      mode = Playlist.ShuffleMode.valueOf(stored);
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
   * Records the first fully visible row, or 0 when no row is fully visible, for refreshList, plus
   * the playlist's player state and current index. It runs in onPause and before a refresh, and
   * only when the layout manager exists.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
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
   * Gate for service-driven UI updates: the service reports on whatever it is playing, and only a
   * playlist that isSameAs ours is reflected on this screen.
   */
  boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * The time view is made visible after stopping, since the blinker may stop while it is hidden.
   */
  private void stopBlinking() {
    if (titleBlinker != null && currentTimeView != null) {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Before API 23 writing system settings needs no runtime grant, so the answer is true there.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing TelephonyManager counts as available; only a phone type of PHONE_TYPE_NONE returns
   * false and blocks ringtone assignment.
   */
  private boolean isPhoneAvailable() {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Expands the refresh item's action view as a busy indicator. Without the menu item yet, the
   * request is remembered in startProgressOnReady, and onCreateOptionsMenu repeats this call.
   */
  private void updateRefreshIndicator() {
    boolean startProgressWhenRefreshActionReady;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenRefreshActionReady = false;
    } else {
      startProgressWhenRefreshActionReady = true;
    }
    startProgressOnReady = startProgressWhenRefreshActionReady;
  }

  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Also clears the remembered request, so a menu created later does not show the indicator again.
   */
  private void hideRefreshIndicator() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressOnReady = false;
  }

  /**
   * Acts only when the service plays our playlist. The title is fetched only when trackTitleView
   * is null, after onStop or playTrack cleared it; otherwise the receiver keeps it current. A
   * playing service starts the one-second progressUpdater loop.
   */
  private void updateNowPlaying() {
    if (audioService != null && isPlayingCurrentPlaylist()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int musicPosition = audioService.getPosition();
        setCurrentTimeText(musicPosition != -1 ? TimeFormatter.format(musicPosition) : "0:00");
        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      } else {
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * As in expandPlaylist, the playlist travels through the manager's shared slot, which is filled
   * before the service is started.
   */
  private void savePlaylist() {
    Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio253129.PlaylistManager.action.SAVE", null,
        this, Radio253129_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio253129_playlist.json");
    Radio253129_PlaylistManager.setSharedPlaylist(playlist);
    startService(intent);
  }

  private void startBlinking() {
    if (titleBlinker != null) {
      titleBlinker.start();
    }
  }

  /**
   * Negative positions are ignored; any other position goes to playTrack, which itself skips
   * positions without an adapter item.
   */
  @Override
  public final void onItemClick(int which) {
    if (which < 0) {
      return;
    }
    playTrack(which);
    // Send analytics event
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id carries the action and the item id the playlist index, which
   * onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
   * Track info is offered only for a non-null item, and ringtone also needs telephony.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && isPhoneAvailable()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Utility method to return a title for Analytics.
   * The activity title is from strings.xml
   * @return The event activity title.
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio253129_activity_title);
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
    return themeChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the request code given to the write-settings screen in requestWriteSettingsPermission.
    if (requestCode == 50) {
      // Returned from the write settings screen opened by requestWriteSettingsPermission.
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
          checkPermissionAndSetSound(pendingRequestCode, pendingRingtoneType);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }
    // super is called for every request code, so results meant for the base class still reach it.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }
    int viewId = v.getId();
    switch (viewId) {
      // Play restarts the playlist's current index, or 0 without a playlist, after handing our
      // playlist to the service.
      case R.id.play:
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", trackIndex);
          playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
          startService(playIntent);
          // Analytics
          getEventName();
          getActivityTitleForAnalytics();
        }
        break;

      case R.id.pause:
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;

      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;

      // Previous and next go to the service only while it plays our playlist; otherwise they just
      // move our playlist's selection and redraw the list.
      case R.id.prev:
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;

      case R.id.next:
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;

      // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode from getPlaylistMode,
      // and confirms with a toast.
      case R.id.indicator_shuffle:
        Playlist.ShuffleMode mode = getPlaylistMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          mode = Playlist.ShuffleMode.SHUFFLE;
          setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
        }
        else {
          mode = Playlist.ShuffleMode.SEQUENTIAL;
          setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
        }
        break;

      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, confirming each step with a toast.
      case R.id.indicator_repeat:
        Playlist.RepeatMode which = getStoredRepeatMode();
        switch (which) {
          case OFF:
            which = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(which, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            which = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(which, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            which = Playlist.RepeatMode.OFF;
            setRepeatMode(which, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
        break;

      default:
        break;
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the playlist index put there when the menu was built; -1 is not a row action
    // and goes to the superclass.
    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }
    // Each handled group returns true even when its preconditions fail, so the selection is not
    // passed on; unknown groups reach the superclass.
    switch (item.getGroupId()) {
      case 1:
        // Sound groups first make sure system settings may be written and then that storage may be
        // written, and either step can detour through a prompt before setAsSound runs.
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            checkPermissionAndSetSound(1, index);
          } else {
            requestWriteSettingsPermission(1, index);
          }
        }
        return true;
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            checkPermissionAndSetSound(2, index);
          } else {
            requestWriteSettingsPermission(2, index);
          }
        }
        return true;
      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            checkPermissionAndSetSound(3, index);
          } else {
            requestWriteSettingsPermission(3, index);
          }
        }
        return true;
      case 4:
        // The share text is built from the chosen row's item, not the playing track; an item with
        // neither title nor uri falls back to a sentence with the app name.
        if (shareEnabled) {
          // Share must use the playlist to get the AudioItem
          Intent intent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              String playingText = getNowPlayingText(audioItem);
              if (playingText.length() == 0) {
                playingText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTint));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, playingText);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        return true;
      // Only records the item and shows the progress dialog; the fetch itself starts in
      // onPrepareDialog when that dialog is prepared.
      case 6:    // Get track info
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            pendingItem = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO_ID);
          }
        }
        return true;
      // Downloads the track and plays it when done. The play intent carries the index, playlist
      // id, manager action prefix, title and a PendingIntent that reloads the playlist file; it is
      // wrapped in a PendingIntent and passed to the cache service directly when bound, or inside
      // a DOWNLOAD intent otherwise.
      case 11:   // Play from local cache
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;
            // Intent that plays the track once the download has completed
            Intent playCachedTrackIntent = new Intent("net.mivorio.dev260045.app472728.audio.action.PLAY",
                null, this, AudioService.class);
            playCachedTrackIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", index);
            playCachedTrackIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              playCachedTrackIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_ID",
                  currentPlaylist.id);
            }
            playCachedTrackIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_MANAGER_PREFIX",
                Radio253129_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playCachedTrackIntent.putExtra("net.mivorio.dev260045.app472728.extra.TITLE", title);
            }
            Intent loadIntent = Radio253129_PlaylistManager.createLoadIntent(this, "Radio253129_playlist.json");
            playCachedTrackIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playCachedTrackIntent, 0);
            // Without the PendingIntent there is nothing to fire after the download, so the
            // download is not started.
            if (autoPlayIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            if (audioCacheService != null) {
              audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
            } else {
              Intent downloadIntent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", true);
              downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY_INTENT", autoPlayIntent);
              startService(downloadIntent);
            }
            // Analytics
            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        return true;
      // Plain download without auto-play; live streams and items that are not downloadable are
      // skipped without a message.
      case 12:   // Download to local cache
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.downloadFile(audioItem.uri);
              return true;
            }
            Intent downloadIntent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", audioItem.uri);
            downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", false);
            startService(downloadIntent);
            return true;
          }
        }
        return true;
      // Needs the bound cache service; there is no intent fallback for cancelling.
      case 13:   // Cancel download
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
            return true;
          }
        }
        return true;
      // Both groups play the chosen track.
      case 14:
      case 15:
        playTrack(index);
        // Analytics
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      // Pause and stop act only when the chosen index is the service's current track in our
      // playlist.
      case 16:
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return true;
        }
        return true;
      case 17:
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return true;
        }
        return true;
      // Resets the stored playback progress of the track to 0; if it is the track being played,
      // playback is stopped first. The list is redrawn only when something changed.
      case 18:
        if (audioService != null && playlist != null) {
          boolean needToNotify = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.stopPlayback();
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(index), 0);
            }
            needToNotify = true;
          }
          else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(index), 0);
            needToNotify = true;
          }
          if (needToNotify) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        return true;
      // Deletes the cached copy, through the bound service or otherwise with a DELETE intent.
      case 19:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(audioItem.uri);
              return true;
            }
            Intent deleteIntent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", audioItem.uri);
            startService(deleteIntent);
            return true;
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  /**
   * Inflates the controls stub, wires the buttons, sets up the list, restores dialog and title
   * state, and then obtains a playlist: while the manager is busy its broadcast will deliver one;
   * an expandable playlist is loaded from its saved file; otherwise it is built here from
   * resources and shown at once. Binding to the services waits for onStart.
   */
  @Override
  public void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio253129_activity_title);

    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.radio_controls);
      // NO_ID keeps the id declared by the inflated layout instead of giving it a new one.
      viewStub.setInflatedId(View.NO_ID);
      if (viewStub.inflate() == null) {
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

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (defaultTint == -1) {
      defaultTint = AppInfo.getAppNameResId(this);
    }

    // True when a track info dialog is being shown or its info is being fetched
    boolean showingDialog;
    // A saved pendingItem means a fetch was under way; showingDialog then becomes true so the load
    // below uses a max age of 0.
    if (savedState != null) {
      showingDialog = savedState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = showingDialog;
      // The keys match those written in onSaveInstanceState; a missing key gives null, false or
      // the default 0.
      lastBadHtml = savedState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        showingDialog = true;
      }
      trackInfoTitle = savedState.getString("TrackInfoTitle");
      trackInfoAlbum = savedState.getString("TrackInfoAlbum");
      trackInfoArtist = savedState.getString("TrackInfoArtist");
      trackInfoYear = savedState.getString("TrackInfoYear");
      trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedState.getString("TrackInfoDescription");
      trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
      statusText = savedState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressOnReady = savedState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
    }
    else {
      showingDialog = false;
    }

    Intent intent = getIntent();
    // The auto-play extra is read only on a fresh start, so a rotation does not start playback
    // again.
    if (intent != null && savedState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // While the manager is loading or expanding no new request is made; only the flags are
    // recomputed on a fresh start and the refresh indicator is shown for an expansion.
    if (!Radio253129_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio253129_track_types,
          R.array.Radio253129_track_files);
      // If the playlist is expandable then load it, refreshing it if it is older than a day.
      if (playlistExpandable) {
        needRefreshAction = true;
        // 86400000 ms is one day; 0 is passed when a track-info dialog is showing or was being
        // fetched.
        loadPlaylist(!showingTrackInfo && !showingDialog ? 86400000L : 0L);
      }
      else {
        // Get the playlist directly from the resources.
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.folder = "Radio253129/radio_playlist_472728_260045_253129";
        Playlist.PlaylistBuilder filledExpander = expander.addTracks(this, R.array.Radio253129_track_files,
            R.array.Radio253129_track_titles,
            R.array.Radio253129_track_descriptions,
            R.array.Radio253129_track_types);
        filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle comes from the stored preference, but repeat starts as OFF here; the stored
        // repeat mode is reapplied only when the manager delivers a playlist.
        filledExpander.shuffleMode = getPlaylistMode();
        filledExpander.repeatMode = Playlist.RepeatMode.OFF;
        filledExpander.id = getClass().getName();
        playlist = filledExpander.build();
        refreshList();
      }
    }
    else {
      if (savedState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio253129_track_types,
            R.array.Radio253129_track_files);
      }
      if (Radio253129_PlaylistManager.isExpanding(this)) {
        updateRefreshIndicator();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 lets applyToolbarTheme derive the colour from the theme; onToolbarSwatchReady applies the
    // swatch colour later.
    applyToolbarTheme(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Each dialog is created once per id and reused by showDialog until removeDialog; the info
    // dialog keeps its view in trackInfoView for onPrepareDialog.
    switch (id) {
      case DIALOG_TRACK_INFO_ID:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).create();
      case DIALOG_GETTING_TRACK_INFO_ID: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Cancelling stops the running task; without a task the dialog just closes and
            // pendingItem is left as it was.
            if (currentTask != null) {
              currentTask.cancel(true);
              currentTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
            }
          }
        });
        return progressDialog;
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // refreshMenuItem exists only after inflation, so an indicator request made earlier, for
    // example in onCreate, is repeated here.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressOnReady) {
        updateRefreshIndicator();
      }
    }
    else {
      refreshMenuItem = null;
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
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Items left unhandled go to the superclass; the two shuffle items are applied here and still
    // passed on.
    boolean handled;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.refresh:
        savePlaylistState();
        expandPlaylist();
        // Analytics
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;

      case R.id.share: {
        String playingText = "";
        // Prefers the service's now-playing text, ignoring the no-track placeholder, and appends
        // the uri of a remote item; with a service text "Song (A)" and uri u the share text is the
        // listening_to sentence for "Song (A)" followed by " u".
        if (audioService != null && audioService.hasCurrentTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            playingText = getString(R.string.listening_to, title);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote()) {
            if (playingText.length() > 0) {
              playingText += " ";
            }
            playingText += audioItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          playingText = getNowPlayingText(playlist.getCurrentItem());
        }
        if (playingText.length() == 0) {
          playingText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTint));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, playingText);
        startActivity(intent);
        handled = true;
        break;
      }

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;

      default:
        handled = false;
        break;
    }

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
    // Runs on every pause so the saved list position and current track survive the activity being
    // stopped or killed.
    savePlaylistState();
    retainingInstance = false;
  }

  /**
   * Runs before each showing. For the info dialog it pushes the stored fields into the view,
   * hiding heading, separator and text of each empty section. For the progress dialog it starts
   * the fetch that matches the item's kind.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO_ID) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
        // An empty or null title shows the no-title text instead.
        if (titleTextView != null) {
          titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        }

        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
          if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
          if (artistTextView != null) {
            artistTextView.setText(trackInfoArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
          if (artistLineView != null) artistLineView.setVisibility(View.GONE);
          if (artistTextView != null) artistTextView.setVisibility(View.GONE);
        }

        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        View albumLineView = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
          if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
          if (albumTextView != null) {
            albumTextView.setText(trackInfoAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
          if (albumLineView != null) albumLineView.setVisibility(View.GONE);
          if (albumTextView != null) albumTextView.setVisibility(View.GONE);
        }

        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        View yearLineView = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
          if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
          if (yearTextView != null) {
            yearTextView.setText(trackInfoYear);
            yearTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
          if (yearLineView != null) yearLineView.setVisibility(View.GONE);
          if (yearTextView != null) yearTextView.setVisibility(View.GONE);
        }

        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
          if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
          if (shoutcastTextView != null) {
            shoutcastTextView.setText(trackInfoShoutcast);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
          if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
          if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
        }

        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
          if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
          if (descriptionTextView != null) {
            descriptionTextView.setText(trackInfoDescription);
            descriptionTextView.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after layout, when the content has a height; an
            // immediate scrollTo would land at 0.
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
        }
        else {
          if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
          if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
          if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
        }
      }
    }
    else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
      // A null pendingItem means no fetch was requested. The progress dialog is then removed in a
      // posted runnable, after the show that triggered this call has completed, and the user is told.
      final AudioItem audioItem = this.pendingItem;
      if (audioItem != null) {
        // Live streams get Shoutcast metadata over the network unless their uri equals
        // lastBadHtml, in which case the info dialog opens at once with empty metadata.
        if (audioItem.type.isLiveStream()) {
          if (hasNewHtml(audioItem.uri)) {
            this.pendingItem = audioItem;
            StreamInfoTask2 task = new StreamInfoTask2(new Radio253129StreamInfoListener(this, audioItem));
            currentTask = task;
            task.execute(new String[] { audioItem.uri });
            return;
          }
          fetchTrackInfo(audioItem, ShoutcastInfo.empty());
          return;
        }
        // An AudioItem with a local or assets file.
        this.pendingItem = audioItem;
        // Fills every field and replaces the progress dialog with the info dialog; a null info or
        // an empty title falls back to the item's title, and tags fall back to "".
        TrackInfoCallback receiver = new TrackInfoCallback() {
          @Override
          public void onTrackInfo(TrackInfo info) {
            currentTask = null;
            pendingItem = null;
            trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : audioItem.title;
            trackInfoArtist = info != null ? info.artist : "";
            trackInfoAlbum = info != null ? info.album : "";
            trackInfoYear = info != null ? info.year : "";
            trackInfoShoutcast = "";
            trackInfoDescription = audioItem.description;
            trackInfoScrollY = 0;
            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO_ID);
          }
        };
        if (audioItem.isAsset()) {
          AssetInfoTask task2 = new AssetInfoTask(receiver);
          currentTask = task2;
          try {
            String filePath = audioItem.uri;
            String folder = playlist != null ? playlist.folder : null;
            // The asset path is the folder plus "/" plus the uri. For example, folder "music" and
            // uri "a.mp3" give "music/a.mp3". A null or empty folder, or no playlist, uses the uri
            // alone.
            String fullPath = folder != null && !"".equals(folder) ? folder + "/" + filePath : filePath;
            task2.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPath) });
            return;
          }
          catch (IOException e) {
            e.printStackTrace();
            currentTask = null;
            this.pendingItem = null;
            if (handler != null) {
              handler.post(new Radio253129ShowInfoRunnable(this, audioItem));
            }
            return;
          }
        }
        // Any item that is neither a live stream nor an asset goes to StreamInfoTask with its uri.
        StreamInfoTask task = new StreamInfoTask(receiver);
        currentTask = task;
        task.execute(new String[] { audioItem.uri });
        return;
      }
      if (handler != null) {
        handler.post(new Radio253129ErrorRunnable(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Codes 1 to 3 are the sound requests; grantResults[0] == 0 is PERMISSION_GRANTED, and an
    // empty array counts as denied. pendingRingtoneType here holds the playlist index saved by
    // checkPermissionAndSetSound.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Cleared for every code, granted or not, so a later answer cannot reuse a stale index.
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // The manager's status decides what to run again: EXPANDED runs expandPlaylist, SAVED reloads
    // with a one-day max age, and any other status does nothing.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio253129_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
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
    // The item is written only while a fetch is under way; onCreate treats its presence as a
    // dialog being shown.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise the key
    // is absent and onCreate falls back to 0.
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds both services with BIND_AUTO_CREATE unless already bound or binding, registers three
   * local receivers, and refreshes the now-playing view. Each guard pairs with the cleanup in
   * onStop, so repeated start and stop cycles do not bind or register twice.
   */
  @Override
  protected void onStart() {
    super.onStart();
    streamType = PodcastPreferences.getPlayerType(this);

    // Bind to the audio service
    if (!audioServiceBound && !audioServiceBinding) {
      audioServiceBinding = true;
      Intent serviceIntent = new Intent("net.mivorio.dev260045.app472728.audio.action.START", null, this,
          AudioService.class);
      serviceIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
      bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound && !cacheBinding) {
      cacheBinding = true;
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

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

    // set the broadcast receiver to receive notifications from the playlist manager
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "net.mivorio.dev260045.app472728.Radio253129.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev260045.app472728.Radio253129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev260045.app472728.Radio253129.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev260045.app472728.Radio253129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev260045.app472728.Radio253129.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Update the view, as some things may have changed.
    updateNowPlaying();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache sync, unbinds, unregisters the receivers, and drops view references that are looked up
   * again after a restart.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Radio253129_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // The binding flag is included so a bind that never connected is still released.
    if (audioServiceBound || audioServiceBinding) {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      audioServiceBinding = false;
    }
    if (cacheBound || cacheBinding) {
      unbindService(cacheServiceConnection);
      cacheBound = false;
      cacheBinding = false;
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
    // The blinker is started again from the service connection while the service is paused.
    stopBlinking();
    trackTitleView = null;
    seekBar = null;
    hideRefreshIndicator();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    // A background of -1 means no swatch colour; the foreground colour goes to applyToolbarTheme,
    // where -1 again means use the theme.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    // Receives notifications from the SetRingtoneService
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (!"net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "net.mivorio.dev260045.app472728.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles the manager's replies. LOADED and EXPANDED both adopt the shared playlist, reapply the
   * stored repeat and shuffle modes, sync with the service and redraw; LOADED also saves again and
   * resumes blinking for a paused service, and EXPANDED hides the indicator. NOT_LOADED starts an
   * expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("net.mivorio.dev260045.app472728.Radio253129.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, so it compares the service's playlist with the old
        // one; a service with no playlist also counts as ours.
        boolean serviceOwnsPlaylist = audioService != null && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSameAs(playlist));
        final Playlist.RepeatMode repeatMode = getStoredRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        final Playlist pl = Radio253129_PlaylistManager.getSharedPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistFromService(Radio253129.this, playlist);
          refreshList();
          // Save it again, now that there are valid file paths
          savePlaylist();
          if (serviceOwnsPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updateNowPlaying();
          if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
        return;
      }
      if ("net.mivorio.dev260045.app472728.Radio253129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // The playlist manager has no saved playlist - expand it.
        expandPlaylist();
        return;
      }
      if ("net.mivorio.dev260045.app472728.Radio253129.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean serviceOwnsPlaylist = audioService != null && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSameAs(playlist));
        final Playlist.RepeatMode repeatMode = getStoredRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        final Playlist pl = Radio253129_PlaylistManager.getSharedPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistFromService(Radio253129.this, playlist);
          refreshList();
          if (serviceOwnsPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshIndicator();
        return;
      }
      // SAVED needs no action. ERROR carries a PlaylistStatus name, and valueOf throws
      // IllegalArgumentException for a name that is not a constant; only ERROR_EXPANDING hides the
      // indicator.
      if (!"net.mivorio.dev260045.app472728.Radio253129.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "net.mivorio.dev260045.app472728.Radio253129.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String playlistStatusStr = intent.getStringExtra(
            "net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS");
        if (playlistStatusStr != null) {
          final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusStr);
          switch (playlistStatus) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              hideRefreshIndicator();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    // Receives notifications from the AudioCacheService
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Ignores every broadcast while the service plays another playlist. STATE_CHANGED drives the
   * buttons, blinking and progress per state and redraws the list; POSITION_CHANGED moves the bar
   * and time label; NOW_PLAYING_TEXT_CHANGED sets the title, using R.string.no_track for an empty
   * text; ERROR shows its message as the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED".equals(action)) {
        String stateStr = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.STATE");
        intent.getIntExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 0);
        // The state arrives as a PlaybackState name; a missing STATE extra makes valueOf throw
        // NullPointerException.
        switch (AudioService.PlaybackState.valueOf(stateStr)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            // A stop clears the title to "", except when it already shows the no-track text.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updateNowPlaying();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }

      if ("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The extra defaults to 0, so a broadcast without it moves the bar to the start and the
          // label to 0:00.
          int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
          return;
        }
        int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
        setCurrentTimeText(TimeFormatter.format(seekPosition));
        return;
      }

      if ("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String title = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.NOW_PLAYING_TEXT");
        if (title != null && title.length() != 0) {
          // Once stopped, a title that has already been cleared stays cleared.
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            title = "";
          }
        }
        else {
          title = getString(R.string.no_track);
        }
        setTrackTitle(title);
        return;
      }

      if (!"net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED".equals(action)
          && "net.mivorio.dev260045.app472728.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  // Synchronizes the cache state of each playlist item with the cache service and the player.
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set by the cache connection before execute; every read of activity state in doInBackground
     * goes through it.
     */
    Radio253129 radio;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = radio.playlist;
      boolean changed = false;
      if (currentPlaylist != null && radio.audioCacheService != null) {
        boolean checkCached = NetworkState.isCachingAllowed();
        boolean download = NetworkState.isDownloadAllowed();
        if (radio.audioService != null) {
          boolean isCurrentPlaylist = currentPlaylist.isSameAs(radio.audioService.getPlaylist());
          // With another playlist playing, the current file is AudioItem.empty(), and
          // isCurrentPlaylist being false already rules out the current-track update below.
          AudioItem currentFile = isCurrentPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
          int size = currentPlaylist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem fileItem = currentPlaylist.getItem(i);
            if (fileItem != null) {
              String fileName = fileItem.uri;
              boolean isCurrentTrack = fileItem.isSameAs(currentFile);
              if (radio.audioCacheService.containsItem(fileName)) {
                CacheItem item = radio.audioCacheService.getItem(fileName);
                if (item.downloaded) {
                  // A downloaded flag is cleared when caching is not allowed or the file is
                  // missing; with caching disallowed, every downloaded item is marked not
                  // downloaded.
                  if (!(checkCached && isCached(radio, item.path))) {
                    // Indicate the track isn't cached
                    radio.audioCacheService.setDownloaded(fileName, false);
                    changed = true;
                  }
                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  if (checkCached && isCached(radio, item.path)) {
                    radio.audioCacheService.setDownloaded(fileName, true);
                  } else {
                    radio.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                // state is read from the CacheItem fetched at the top of this iteration.
                CacheItem.CacheState state = item.state;
                if (download && state == CacheItem.CacheState.QUEUED) {
                  if (fileItem.isDownloadable() && !fileItem.type.isLiveStream()) {
                    radio.audioCacheService.downloadFile(fileItem.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!isCurrentPlaylist || !isCurrentTrack)) {
                  radio.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // Update the state of the playing track
              if (isCurrentPlaylist && isCurrentTrack) {
                CacheItem.CacheState toSet;
                if (radio.audioService.isPlaying()) {
                  if (radio.audioService.isStreaming()) {
                    toSet = CacheItem.CacheState.STREAMING;
                  } else {
                    toSet = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!radio.audioService.isPaused()) {
                    // A stopped current track keeps its cache state; continue skips marking it
                    // changed.
                    continue;
                  }
                  toSet = CacheItem.CacheState.PAUSED;
                }
                radio.audioCacheService.setStatus(fileName, toSet);
                changed = true;
              }
            }
          }
        } else {
          int size = currentPlaylist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem fileItem = currentPlaylist.getItem(i);
            if (fileItem != null) {
              String fileName = fileItem.uri;
              if (radio.audioCacheService.containsItem(fileName)) {
                CacheItem item = radio.audioCacheService.getItem(fileName);
                if (item.downloaded) {
                  if (checkCached && isCached(radio, item.path)) {
                    continue;
                  }
                  radio.audioCacheService.setDownloaded(fileName, false);
                } else {
                  if (item.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (checkCached && isCached(radio, item.path)) {
                    radio.audioCacheService.setDownloaded(fileName, true);
                  } else {
                    radio.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // A cancelled task or an unchanged cache leaves the list as it is; otherwise the whole
      // adapter is redrawn.
      if (!isCancelled() && changed && radio.recyclerView != null) {
        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
