/*
 * Shows a radio playlist in a list with play, pause and stop controls, drives playback through a
 * bound audio service, and uses a bound cache service to track downloaded files. The playlist is
 * either built straight from resource arrays or loaded and expanded by a separate playlist manager
 * service. The manager's results come back as local broadcasts to PlaylistManagerReceiver, and the
 * audio service's state, position and now-playing changes arrive through AudioServiceReceiver.
 * Both services are bound and the receivers registered in onStart, then released in onStop, so the
 * handlers check audioService and the cached views for null. Shuffle and repeat modes persist in
 * shared preferences and are written onto each playlist that arrives. A per-track context menu
 * opens a track info dialog fed by background metadata tasks, shares a track, or runs ringtone
 * requests through the write-settings and storage permission flows.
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

//
// Activity to list and play radio streams.
//
public class Radio223810 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls. Id 2 is the
     * track info dialog and id 3 the indeterminate progress shown while metadata is fetched.
     * Preparing dialog 3 starts the fetch, and the fetch's callback removes dialog 3 and shows
     * dialog 2.
     */
    private static final int SHOWING_TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write-settings screen, under which onActivityResult resumes a
     * parked ringtone request. It differs from the permission request codes 1 to 3, which reuse
     * the ringtone type number.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private static boolean verbose = true;
    /**
     * Shared by every instance of this activity; isParentReachable queries it with the fixed key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private AudioService audioService;
    /**
     * serviceBound turns true only when onServiceConnected runs, while bindRequested turns true as
     * soon as bindService is called. onStart checks both so it never binds twice, and onStop
     * unbinds if either is set, so a bind still in flight is released as well.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioCacheService cacheService;
    /**
     * The same bound and requested pair as for the audio service, here governing the cache service
     * binding.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested = false;
    /**
     * Each receiver reference is non-null only between onStart and onStop: onStart creates and
     * registers it when it is null, and onStop unregisters it and clears the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Handles local broadcasts from the playlist manager service. A loaded or expanded playlist
     * replaces this activity's playlist and takes the stored modes. A missing saved playlist
     * triggers an expand from the resource arrays. An expand error ends the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Decided before the playlist field is replaced, because the check compares the
            // service's playlist with the old list. The new list is pushed to the service only
            // then, so a different playlist the service is busy with is not taken over.
            boolean replaceService = false;

            if ("net.mivorio.dev260045.app472728.Radio223810.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    // Replace the playlist in the service if the service has none or it is the same playlist
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || servicePlaylist.isSameAs(playlist)) {
                        replaceService = true;
                    }
                }

                // Whatever repeat and shuffle modes the loaded playlist carried are overwritten:
                // repeat comes from getStoredRepeatMode and shuffle from getShuffleMode.
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands its result through a static holder rather than through the
                // intent, so it is read here while handling the broadcast. A null result leaves
                // the current playlist and view untouched.
                Playlist loadedPlaylist = Radio223810_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before savePlaylist, so the current index and player state copied from
                    // the service are already on the object handed to the manager for saving.
                    Radio223810.this.attachPlaylist(playlist);
                    refreshPlaylistView();
                    // Saving straight away stores the repeat and shuffle modes just applied, so
                    // the next load already carries them.
                    savePlaylist();
                    if (replaceService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Refreshes title, time and buttons, because isPlayingPlaylist may have become
                    // true now that the field holds the loaded list.
                    syncPlayerState();

                    // Matches what onServiceConnected does, so paused playback shows the blinking
                    // time whether the playlist or the service connection arrives last.
                    if ((audioService != null) && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app472728.Radio223810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start the expand operation...
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app472728.Radio223810.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that the expanded list is not saved
                // here and the controls are not resynced. The expand intent already asks the
                // manager to save after expanding.
                if (audioService != null) {
                    // Replace the playlist in the service if the service has none or it is the same playlist
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || servicePlaylist.isSameAs(playlist)) {
                        replaceService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Radio223810_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Radio223810.this.attachPlaylist(playlist);
                    refreshPlaylistView();
                    if (replaceService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager returned no playlist, so this broadcast always stops
                // the spinner that expandPlaylist started.
                endRefreshAnimation();
            } else if ("net.mivorio.dev260045.app472728.Radio223810.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev260045.app472728.Radio223810.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Load or save or expand failed
                String status = intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS");
                // valueOf needs the extra to be an exact PlaylistStatus name. Only ERROR_EXPANDING
                // changes anything here: it stops the spinner the failed expand left running.
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            endRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Listens for the RINGTONE_SET and ERROR actions of SetRingtoneService; onStart registers it
     * and onStop unregisters it.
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
     * Mirrors the audio service's broadcasts into the controls. State changes switch the play and
     * pause buttons and the blinking time, position changes move the seek bar, and text changes
     * update the title. Every broadcast is dropped while the service holds some other playlist, so
     * another screen's playback does not overwrite these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore intents from service when current playlist isn't playing
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED".equals(action)) {
                String state2 = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 0);

                // valueOf needs the STATE extra to be a non-null PlaybackState name; the
                // PLAYER_TYPE extra read just above is not used.
                switch (AudioService.PlaybackState.valueOf(state2)) {
                    // The seek bar is looked up again because onStop clears the cached reference.
                    // The title is blanked only when it is not already the no-track text, so that
                    // message stays on screen.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkTask != null) && (currentTimeView != null)) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Shows the pause button as soon as preparing starts, and resets the time to
                    // 0:00 because the new track has no position yet.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinkTask != null) && (currentTimeView != null)) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // syncPlayerState posts the once-a-second progress runnable again; that
                    // runnable stops reposting itself when playback stops.
                    case Playing:
                        syncPlayerState();
                        updatePlayPauseButtons(true);
                        if ((blinkTask != null) && (currentTimeView != null)) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // The time display blinks only while paused. The other states stop the blinker
                    // and force the view visible, so it is not left hidden mid-blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    default:
                        break;
                }

                // Redraws all rows after any state change, so each row is rebound against the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION value is used raw as seek bar progress and formatted by
                // TimeFormatter for the text, so both use its unit. A missing extra shows 0, the
                // start.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track message. A real text that arrives after the
                // service has stopped blanks the title instead, unless the no-track message is
                // already shown.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null)
                           && (audioService.getState() == AudioService.PlaybackState.Stopped)
                           && (statusText != null) && !statusText.equals(getString(R.string.no_track))
                ) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev260045.app472728.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. Because setTrackTitle also stores it in
                // statusText, the message survives recreation through onSaveInstanceState.
                String message = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Builds the share text for one item. For example, title "Song", album "A", artist "B" and no
     * genre give "Song (A, B)". A shareable uri is added after a space. With no title, the uri
     * alone is used. A null item, or one with neither, yields "".
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String track = item.title;
            track = (track != null && track.length() > 0) ? track : "";
            if (track.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                // The third bracketed part is taken from item.year.
                String genre = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasGenre = (genre != null) && (genre.length() > 0);
                // Parts are joined by ", " in the fixed order album, artist, year. For example,
                // only artist "B" and year "1999" give "Song (B, 1999)"; with none of the three,
                // no brackets are added.
                if ((hasAlbum) || (hasArtist) || (hasGenre)) {
                    track += " (";
                    if (hasAlbum) {
                        track += album;
                        if (hasArtist) {
                            track += ", " + artist;
                        }
                        if (hasGenre) {
                            track += ", " + genre;
                        }
                    } else if (hasArtist) {
                        track += artist;
                        if (hasGenre) {
                            track += ", " + genre;
                        }
                    } else if (hasGenre) {
                        track += genre;
                    }
                    track += ")";
                }
                // Remote items append their uri after a space so the shared text carries the
                // stream address; local items add nothing.
                if (item.isRemote()) {
                    track += (track.length() > 0) ? " " : "";
                    track += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                track = item.uri;
            }
            nowPlayingText += track;
        }

        // The text is wrapped in the listening_to format string. Callers substitute the app name
        // when this returns empty.
        return (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache records of this playlist's tracks with the files on disk and with the
     * audio service's current item, then redraws the list if any record changed. It runs once per
     * cache service connection and reads the activity's fields from a background thread. onStop
     * cancels it, and both loops check isCancelled before each track.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set by the cache service connection before execute; doInBackground reads it first thing.
         */
        Radio223810 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            // Local copies keep the playlist and service seen at the start, even if the activity's
            // fields change while the loop runs.
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;

            // Brings the cache records of the playlist's tracks in line with the files and player state
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // Read once per run, so a network change during the loop takes effect on the next
                // sync.
                boolean cacheAllowed = NetworkState.isCachingAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                // With a connected audio service, the loop also updates the playing states.
                // Without one, it only reconciles the downloaded flags.
                if (audioService != null) {
                    boolean playlistPlaying = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is compared
                    // instead of the service's current track.
                    AudioItem playingItem = playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = currentPlaylist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = currentPlaylist.getItem(trackIndex);
                        if (item == null) {
                            continue;
                        }

                        String path = item.uri;
                        boolean playingThisItem = item.isSameAs(playingItem);

                        if (activity.cacheService.containsItem(path)) {
                            CacheItem cacheItem = activity.cacheService.getItem(path);

                            // A record marked downloaded keeps that mark only while caching is
                            // allowed and its file exists. For example, deleting the file or
                            // disallowing caching clears the flag.
                            if (cacheItem.downloaded) {
                                if (!(cacheAllowed && activity.isCachedFileAvailable(cacheItem.path))) {
                                    // File doesn't exist... drop the folder record
                                    activity.cacheService.setDownloaded(path, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED state without the flag is settled either way: the
                                // flag is set if the file exists, otherwise the state drops to
                                // NONE. Both outcomes count as a change.
                                if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.path)) {
                                    activity.cacheService.setDownloaded(path, true);
                                } else {
                                    // File doesn't exist... change item to have no cached file
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued records start downloading only when downloads are allowed and
                            // the item is a downloadable, non-live file. PLAYING or STREAMING
                            // records for any track other than the one playing now are reset to
                            // STOPPED.
                            if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                if (!playlistPlaying || !playingThisItem) {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING, depending on
                        // whether the service streams, or PAUSED when paused. This runs even for a
                        // track with no cache record yet.
                        if (playlistPlaying && playingThisItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // The same downloaded-flag reconciliation as above, written with continue so
                    // that only records actually rewritten set changed.
                    int trackCount = currentPlaylist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = currentPlaylist.getItem(trackIndex);
                        if (item == null) {
                            continue;
                        }

                        String path = item.uri;
                        if (activity.cacheService.containsItem(path)) {
                            CacheItem cacheItem = activity.cacheService.getItem(path);
                            if (cacheItem.downloaded) {
                                if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.path)) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(path, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.path)) {
                                    activity.cacheService.setDownloaded(path, true);
                                } else {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Only a finished run that is not cancelled and that changed a record redraws the
            // list, and only if the list view exists.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A value of -1 marks this as unset, so onCreate fills it only once. It is later passed to
     * AppInfo.getAppName for the fallback share text.
     */
    int accentColor = -1;
    /**
     * The last text shown in the title view. It is saved and restored across recreation, and the
     * receivers compare it with the no-track message.
     */
    private String statusText;
    private int themeTextColor = -536870913;
    private int tintColor = -536870913;
    /**
     * The track whose info is being fetched. It is set from the context menu and cleared when the
     * fetch finishes, fails or is cancelled. It is saved with the instance state so
     * onPrepareDialog can start the fetch again for the restored progress dialog.
     */
    AudioItem gettingTrackItem;
    /**
     * True while the info dialog is open. The trackInfo strings and the scroll offset below are
     * that dialog's content, kept in fields so they survive in the saved state.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * autoPlayTrack comes from the launching intent's AutoPlayTrack extra, with -1 meaning none.
     * It is consumed once both the service and the playlist are ready, in refreshPlaylistView or
     * onServiceConnected; autoPlayFirst plays index 0 the same way.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    private View trackInfoView;
    /**
     * Compared by isNewHtml: a live stream whose uri equals this value skips the stream info fetch
     * and shows the plain info at once. It is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    MetadataTask trackInfoTask;
    /**
     * True when the track list needs the playlist manager to expand it. It selects the load,
     * expand and save path over building the list directly, and it keeps the refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it is saved with the instance state.
     */
    private boolean needRefreshAction;
    private boolean retaining;
    private CacheSession cacheWatcher;
    private Playlist playlist;
    /**
     * A ringtone request parked across a permission dialog: its type (1 ringtone, 2 notification,
     * 3 alarm) and its track index. Both are -1 when nothing is pending, and the paths that finish
     * a request reset both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private CacheSyncTask cacheTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Preferences file holding the shuffle and repeat modes. getPreferences, which is per
     * activity, separately holds the list scroll index and the playback state.
     */
    private static final String RadioActivityPreferences = "net.mivorio.dev260045.app472728.AudioActivity";
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;

    private int initialRotation = -1;

    /**
     * Preference keys for the two modes; the shuffle mode is stored under "PLAYLIST_MODE".
     */
    private static final String CURRENT_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String CURRENT_REPEAT_MODE = "REPEAT_MODE";

    // Options for the track context menu and the share action
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * With these initial values only sharing is on, so among groups 1 to 4 the context menu offers
     * only share; the ringtone, notification and alarm entries need their flags set.
     */
    private boolean shareTrackEnabled = true;
    private boolean shareActionEnabled = true;
    private int toolbarColor;
    /**
     * Created while the activity is constructed on the main thread, so work posted to it runs
     * there; the metadata paths use it to show dialogs.
     */
    private final Handler handler = new Handler();

    private LocalBroadcastManager broadcastManager;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio223810_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Besides the base class work, loads the content ad into contentAdLayout; onCreate also loads
     * it directly.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A private preferences file shared by every instance; getShuffleMode, setShuffleMode,
     * setRepeatMode and getStoredRepeatMode all go through it.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(RadioActivityPreferences, MODE_PRIVATE);
    }

    /**
     * Wires up the controls and the list and restores the dialog, title and spinner state. It then
     * either asks the playlist manager to load the saved playlist, for an expandable list, or
     * builds the list directly. Service binding and receiver registration happen in onStart, which
     * follows.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio223810_activity_title);

        // Add the "radio_controls.xml" layout in place of the music controls stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play, pause and stop buttons are cached here; updatePlayPauseButtons looks them up
        // again while they are still null.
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

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        // Records that a track info fetch was in progress when the activity was destroyed;
        // together with the dialog flags, it forces an immediate load below.
        boolean stateChanged = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                stateChanged = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the title here keeps the last message, such as an error, on screen until
            // the service reports again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The auto-play extra is read only on a fresh start. After recreation autoPlayTrack keeps
        // its default of -1, so rotating the screen does not start the track again.
        Intent intent2 = getIntent();
        if ((intent2 != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent2.getIntExtra("AutoPlayTrack", -1);
            intent2.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is already loading, no second load is started; only the expandable flag
        // and the spinner are restored.
        if (!Radio223810_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio223810_track_types, R.array.Radio223810_track_files);
            if (playlistExpandable) {
                // Make playlist

                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The product fits in an int before
                // it is widened to long.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                if (stateChanged || (gettingTrackItem != null) || showingTrackInfo) {
                    // Load the playlist right away because a track info dialog is being restored
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Make playlist directly and refresh the recycler
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                // For a list that needs no expanding, it is built from four parallel resource
                // arrays (files, titles, descriptions, types), with this class's name as its id.
                // Shuffle uses the stored mode, while repeat starts OFF whatever is stored.
                pb.folder = "Radio223810/radio_playlist_472728_260045_223810";
                Playlist.PlaylistBuilder tracksBuilder = pb.addTracks(this, R.array.Radio223810_track_files, R.array.Radio223810_track_titles, R.array.Radio223810_track_descriptions, R.array.Radio223810_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // After recreation, playlistExpandable comes from the saved state, so it is recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio223810_track_types, R.array.Radio223810_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expand still running from before recreation gets its spinner back. If the menu
            // does not exist yet, beginRefreshAnimation parks the request in
            // startProgressWhenReady.
            if (Radio223810_PlaylistManager.isExpanding(this)) {
                beginRefreshAnimation();
            }
        }

        // The hardware volume keys adjust music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            initialRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColor read the text color from the toolbar theme;
        // onToolbarSwatchReady calls it again later with a real color.
        applyToolbarColor(-1);
    }

    /**
     * Runs a ringtone request of type 1, 2 or 3 for trackIndex once WRITE_EXTERNAL_STORAGE is
     * granted. If the permission is already held, the sound is set at once and the parked pair
     * cleared. Otherwise the pair stays set until onRequestPermissionsResult, which receives the
     * type as its request code, or until the rationale dialog is dismissed.
     */
    private void handleStoragePermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // Type numbers map to RingtoneManager types here and again in
            // onRequestPermissionsResult; a type outside 1 to 3 sets nothing.
            switch (type) {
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
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                // Display a dialog with rationale
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            switch (whichButton) {
                                case DialogInterface.BUTTON_POSITIVE: // OK
                                    // pendingRequestCode equals the type at this point, so the
                                    // result comes back under the same code, 1 to 3.
                                    ActivityCompat.requestPermissions(Radio223810.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE: // Cancel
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
                            // Dialog was cancelled... clear pending request
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // The result will be received in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    /**
     * Before API 23 (M), writing system settings needed no runtime grant, so it is reported as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony being present; only a phone type of NONE
     * reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Parks the request, then offers to open the system write-settings screen for this package;
     * onActivityResult resumes the request from the parked pair.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE: // OK
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:net.mivorio.dev260045.app472728"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE: // Cancel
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
                    // Dialog was cancelled... clear pending request
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument;
     * cancelListener covers dismissing the dialog without pressing a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Binds the audio service with the START action and player type 3, binds the cache service,
     * and registers the three receivers with the local broadcast manager. Each step is guarded by
     * the bound and requested flags or by a null receiver field.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playerIntent = new Intent("net.mivorio.dev260045.app472728.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev260045.app472728.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null ) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev260045.app472728.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null ) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev260045.app472728.Radio223810.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app472728.Radio223810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app472728.Radio223810.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev260045.app472728.Radio223810.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev260045.app472728.Radio223810.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null ) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Runs before the new binding completes, with either null or whatever audioService
        // reference is left from an earlier connection; onServiceConnected syncs again.
        syncPlayerState();
    }

    /**
     * Copies the service position into the seek bar and the time text. It reposts itself every
     * second only while the service is playing, so it stops by itself after a pause or stop. A
     * position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // ProgressBar.setProgress clamps -1 to the bar's minimum, so the bar shows
                        // the start.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Without a seek bar, the repost goes through currentTimeView.
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info dialog state, the spinner and menu flags, and the title text; onCreate
     * reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open; otherwise no
        // TrackInfoScrollY entry is written.
        if (showingTrackInfo && (trackInfoView != null)) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Coming back from the background, an expandable list is refreshed according to the manager's
     * stored status. EXPANDED starts a fresh expand and SAVED loads the saved list with a one-day
     * age limit; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio223810_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Start the expand operation...
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When enabled, sharing is pinned to the action bar with the share icon; otherwise the
        // item is removed.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when the refresh action is wanted, so that
        // beginRefreshAnimation and endRefreshAnimation can reach it. A spinner requested before
        // the menu existed starts now.
        if (needRefreshAction) {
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

    /**
     * Builds each managed dialog once per id. onPrepareDialog fills in its content or starts its
     * work each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case SHOWING_TRACK_INFO_DIALOG: {
                final Dialog[] currentDialog = {null};
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                currentDialog[0] = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so onSaveInstanceState stores
                            // false and a later onCreate does not take the immediate-load path for
                            // this dialog.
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

                return currentDialog[0];
            }
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running metadata task and clears the
                // fetch state. removeDialog drops the dialog, so the next showDialog builds a
                // fresh one. It acts only while a task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * For the info dialog, fills the views from the trackInfo fields. For the progress dialog,
     * starts the metadata fetch, so a fetch begins each time that dialog is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case SHOWING_TRACK_INFO_DIALOG: {
                // Preparing the info dialog while nothing is meant to be shown leaves its views as
                // they are.
                if (!showingTrackInfo) {
                    break;
                }
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = trackInfoTitle;
                        // A null or empty title falls back to the track_has_no_title text.
                        title = (title != null && title.length() > 0) ? title : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field (artist, album, year, stream status, description) shows
                    // its heading, divider line and text only when it is non-empty, and hides all
                    // three otherwise.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout, when the new
                                // description's height is known; without a description, no scroll
                                // offset is restored.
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
            }
            case GETTING_TRACK_INFO_DIALOG: {
                final AudioItem item = gettingTrackItem;
                if (item != null) {
                    // A live stream fetches its stream status with StreamInfoTask2 unless its uri
                    // equals lastBadHtml. In that case the dialog shows the plain track info with
                    // ShoutcastInfo.empty().
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            gettingTrackItem = item;
                            StreamInfoTask2 task = new StreamInfoTask2(new Radio223810StreamInfoListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                            break;
                        }
                        showTrackInfo(item, ShoutcastInfo.empty());
                        break;
                    }

                    gettingTrackItem = item;
                    // A callback shared by the asset and stream metadata tasks. It clears the
                    // fetch state, closes the progress dialog and opens the info dialog. A null
                    // info or an empty title falls back to the item's own title, and a null info
                    // leaves album, artist and year empty.
                    TrackInfoCallback metadataListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                            trackInfoTitle = ((info != null) && (info.title != null) && (info.title.length() > 0)) ? info.title : item.title;
                            trackInfoAlbum = (info != null) ? info.album : "";
                            trackInfoArtist = (info != null) ? info.artist : "";
                            trackInfoYear = (info != null) ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(SHOWING_TRACK_INFO_DIALOG);
                        }
                    };
                    // Bundled tracks are read from the app's assets through a file descriptor;
                    // other tracks go to StreamInfoTask with their uri.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String string1 = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // For example, folder "radio" and uri "a.mp3" open "radio/a.mp3". A
                            // null or empty folder, or no playlist, opens the uri alone.
                            String string2 = ((folder != null) && !"".equals(folder)) ? folder + "/" + string1 : string1;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(string2)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared and the
                            // item is handed to Radio223810ShowInfoRunnable, posted so it runs
                            // after this prepare call returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio223810ShowInfoRunnable(this, item));
                            }
                        }
                        break;
                    }
                    StreamInfoTask streamInfoTask = new StreamInfoTask(metadataListener);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{item.uri});
                } else {
                    // With no item (for example a restore that saved none), the progress dialog is
                    // removed once prepare has finished, and the user is told.
                    if (handler != null) {
                        handler.post(new Radio223810ErrorRunnable(this));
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

    /**
     * Items the switch handles return true. The repeat cases count as handled only when a playlist
     * exists, and the shuffle cases never set handled, so they are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlayingText = "";
                // The share text prefers the service's current track: its now-playing text unless
                // that is the no-track message, plus the uri for a remote item. Without a current
                // service track, it falls back to the playlist's current item, then to the app
                // name.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText += getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.isRemote()) {
                        nowPlayingText += (nowPlayingText.length() > 0) ? " " : "";
                        nowPlayingText += item2.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = getNowPlayingText(currentItem);
                }

                nowPlayingText = (nowPlayingText.length() == 0) ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : nowPlayingText;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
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
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            // Saves the scroll position first, then rebuilds the list through the manager. The
            // spinner runs until the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                handled = true;

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index, or at
     * 0 without a playlist. Prev and next move the service when it plays this playlist; otherwise
     * they only move the local current index. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The playlist is set before the play intent is sent, so the service starts this
                // list rather than the one it held.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A null repeat mode counts as OFF, so the first tap sets ONE_TRACK.
            Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id carries the track index and the group id picks the action. Groups 1, 2, 3, 4 and
     * 6 must match the groups added in onCreateItemContextMenu. When a disabled option breaks out
     * of the switch, it still returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no track and goes to the superclass.
        int sourceIndex = item.getItemId();
        if (sourceIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // For track info, storing the item and showing the progress dialog is enough, because
            // onPrepareDialog starts the fetch from gettingTrackItem.
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(sourceIndex);
                    if (infoItem != null) {
                        infoItem.type.isLiveStream();
                        gettingTrackItem = infoItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                return true;
            }
            case 1:
                if (!ringtoneEnabled) {
                    break;
                }
                // The write-settings grant comes first; once it holds, the flow goes on to the
                // storage permission and then to setRingtone.
                if (canWriteSettings()) {
                    handleStoragePermission(1, sourceIndex);
                } else {
                    requestWriteSettingsPermission(1, sourceIndex);
                }
                return true;
            case 2:
                if (!notificationSoundEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    handleStoragePermission(2, sourceIndex);
                } else {
                    requestWriteSettingsPermission(2, sourceIndex);
                }
                return true;
            case 3:
                if (!alarmSoundEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    handleStoragePermission(3, sourceIndex);
                } else {
                    requestWriteSettingsPermission(3, sourceIndex);
                }
                return true;
            case 4: {
                if (!shareTrackEnabled) {
                    break;
                }
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(sourceIndex);
                    if (item2 != null) {
                        String nowPlayingText = getNowPlayingText(item2);
                        nowPlayingText = (nowPlayingText.length() == 0) ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : nowPlayingText;

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
                break;
            }
            // Builds a PendingIntent to the audio service's PLAY action carrying this track's
            // index, player type 3, the playlist id and the manager's action prefix. A second
            // PendingIntent that reloads the saved playlist file goes along inside it. Both are
            // handed to the cache download request.
            case 11: {
                // Download the track and play it when the download completes
                if (playlist != null) {
                    AudioItem itemToPlay = playlist.getItem(sourceIndex);
                    if ((itemToPlay != null) && itemToPlay.isDownloadable() && !itemToPlay.type.isLiveStream()) {
                        // Separate request codes keep successive requests from sharing one
                        // PendingIntent. Identity includes the request code but not the extras,
                        // and with flags 0 an existing match would be returned with its old
                        // extras.
                        int requestCode = RequestCodes.next();
                        Playlist servicePlaylist = playlist;
                        String itemTitle = itemToPlay.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app472728.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", sourceIndex);
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                        if (servicePlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_ID", servicePlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_MANAGER_PREFIX", Radio223810_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TITLE", itemTitle);
                        }
                        Intent playlistLoadIntent = Radio223810_PlaylistManager.createLoadIntent(this, "Radio223810_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, it is called directly; otherwise the same
                        // request goes out as a DOWNLOAD intent that starts the service. Cases 12
                        // and 19 follow the same pattern.
                        if (cacheService != null) {
                            cacheService.startDownload(itemToPlay.uri, false, true, pendingIntent);
                        } else {
                            Intent cacheDownloadIntent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheDownloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", itemToPlay.uri);
                            cacheDownloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", true);
                            cacheDownloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(cacheDownloadIntent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case 12: {
                // Download the track without playing it
                if (playlist != null) {
                    AudioItem item4 = playlist.getItem(sourceIndex);
                    if ((item4 != null) && item4.isDownloadable() && !item4.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item4.uri);
                        } else {
                            Intent cacheDownloadIntent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheDownloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", item4.uri);
                            cacheDownloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", false);
                            startService(cacheDownloadIntent);
                        }
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service; without it, nothing happens.
            case 13: {
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item5 = playlist.getItem(sourceIndex);
                    if (item5 != null) {
                        cacheService.cancelDownload(item5.uri);
                    }
                }
                return true;
            }
            // Both ids play the track at the selected index.
            case 14:
            case 15: {
                playTrack(sourceIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause (16) and stop (17) act only when the selected track is the service's current
            // track in this same playlist; autoplay is switched off first.
            case 16: {
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(sourceIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(sourceIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            // Resets the track's saved progress to 0, stopping playback first if it is the track
            // playing now. The list redraws only when something was reset.
            case 18: {
                boolean stateChanged = false;
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(sourceIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(sourceIndex), 0);
                        }
                        stateChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(sourceIndex), 0);
                        stateChanged = true;
                    }

                    if (stateChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                // Delete the cached file
                if (playlist != null) {
                    AudioItem itemToDelete = playlist.getItem(sourceIndex);
                    if (itemToDelete != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(itemToDelete.uri);
                        } else {
                            Intent cacheDeleteIntent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheDeleteIntent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", itemToDelete.uri);
                            startService(cacheDeleteIntent);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Reached when a disabled ringtone, notification, alarm or share option breaks out of the
        // switch, or when sharing found no item.
        return true;
    }

    /**
     * Creates the adapter on first use, or swaps the playlist into the existing one, restores the
     * saved scroll position, and starts any pending auto-play. Auto-play starts only when the
     * service is stopped, or paused on another playlist, so playback already running and this
     * list's paused playback are left alone.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio223810);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }
        int listIndex = 0;
        // listIndex is the first fully visible row stored by savePlaybackState, or 0 when none is
        // stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean autoPlayPlaylistIsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !autoPlayPlaylistIsServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The request is consumed even when playback was not started, so it fires at most
                // once.
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean firstPlaylistIsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !firstPlaylistIsServicePlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Hands newPlaylist to the service when the service has no playlist or one that isSameAs the
     * new list. A different playlist in the service is left alone and the method returns. Unless
     * the service's playlist equals the activity's playlist field, the new list first takes the
     * service's current track. The service's player state is also copied onto the new list.
     */
    private void attachPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on as the current track of the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service list's own index is kept if it still points at the service's
                    // current item; otherwise the item is looked up in the new list by object,
                    // then by uri. For example, with item X at index 4 in the service and at index
                    // 2 in the new list, the result is 2.
                    if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Order of sources: the stored preference first; without one, the activity playlist's mode,
     * then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String storedShuffleMode = getPrefs().getString(CURRENT_SHUFFLE_MODE, null);
        if (storedShuffleMode != null) {
            // valueOf needs the stored text to be an exact ShuffleMode name, as written by
            // setShuffleMode using name().
            shuffleMode = Playlist.ShuffleMode.valueOf(storedShuffleMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to both the activity's and the service's playlist objects, which may be the
     * same object after onServiceConnected, then stores it so later loads and builds reuse it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(CURRENT_SHUFFLE_MODE, shuffleMode.name());
                // commit writes the preference to disk on the calling thread before returning.
                editor.commit();
            }
        }
        // Optional toast
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Unlike shuffle, the service is told through its own setRepeatMode rather than by editing its
     * playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(CURRENT_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        // Optional toast
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Without a stored mode the default is OFF, the same mode the list builders use.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        String storedRepeatMode = getPrefs().getString(CURRENT_REPEAT_MODE, null);
        return (storedRepeatMode != null) ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Before the menu exists, the
     * request is parked in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void beginRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a parked request, so no spinner starts later for a refresh that has already
     * finished.
     */
    private void endRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Stores the first fully visible row (0 if none) and, with a playlist, its player state name
     * and current index, in this activity's own preferences. It does nothing before the layout
     * manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstViewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            firstViewIndex = (firstViewIndex != -1) ? firstViewIndex : 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstViewIndex);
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
     * A real color becomes the text color. With -1 the color is read from the toolbar theme
     * attribute, and the old value is kept if that theme is missing.
     */
    private void applyToolbarColor(int newColor) {
        if (newColor != -1) {
            themeTextColor = newColor;
        } else {
            int resid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resid != 0) {
                newColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resid));
                themeTextColor = newColor;
            }
        }

        tintColor = themeTextColor;
        int resid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resid != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resid), themeTextColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN paints each icon solid in the text color while keeping its shape; the same is
            // done for pause and stop, and the title and time get the color as text color.
            playView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(themeTextColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeTextColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Colors the controls bar background with the primary color unless it is -1, then the icons
     * and text with the primary text color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryTextColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(primaryTextColor);
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and, for ringtones only, the device has telephony. Each failure
     * shows a toast. Otherwise the item, the playlist folder and the type go to
     * SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_ITEM", item);
        ringtoneIntent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(ringtoneIntent);
    }

    /**
     * True for any non-null uri except the one recorded in lastBadHtml; null is never new.
     */
    private boolean isNewHtml(String newHtml) {
        return (newHtml != null) && !newHtml.equals(lastBadHtml);
    }

    /**
     * Resolves a cache record's file name through the bound cache service and checks that the file
     * exists on disk. It returns false without the service or with an empty name, and
     * CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Pause is shown and play hidden only while the argument is true and this activity's playlist
     * is the one in the service; otherwise play is shown and pause hidden.
     */
    private void updatePlayPauseButtons(boolean isStreamingPlaylist) {
        // Only show the pause button while this playlist is the one being played
        isStreamingPlaylist = isStreamingPlaylist && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isStreamingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isStreamingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Back from the write-settings screen, canWriteSettings is checked rather than resultCode. If
     * the grant now holds, the parked ringtone request moves on to the storage permission step;
     * otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Request codes 1 to 3 are the ringtone types from handleStoragePermission; on a grant, the
     * parked track gets that type. The parked pair is cleared afterwards for every code, granted
     * or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults, as for an interrupted request, counts as denied.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Saves the scroll position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retaining = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
     * the cache sync. Then it unbinds both services, unregisters the receivers, stops the blinker
     * and drops the cached views. audioService itself is kept until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist for the next session of this app
        if (playlistExpandable && !Radio223810_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Also unbinds when only a bind was requested, so a connection that is still pending is
        // released.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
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
        // The blinker is started again from the service connection while the service is paused.
        if ((blinkTask != null) && (currentTimeView != null)) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // The title view and seek bar are looked up again on demand. A null trackTitleView also
        // lets syncPlayerState rewrite the title on the next sync.
        trackTitleView = null;
        seekBar = null;
        endRefreshAnimation();
    }

    /**
     * Cancels a running metadata fetch and drops the service reference; the binding itself was
     * undone in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    private void setCurrentTimeText(final String newTime) {
        // Cache the view when it's found to avoid using findViewById
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newTime);
        }
    }

    /**
     * The text is recorded in statusText even when the view is not found, so it is still saved
     * with the instance state.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        // Cache the view when it's found to avoid using findViewById
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Moves the playlist to position, hands the playlist to the service, and sends a play intent
     * with that index. Nothing is sent when the adapter has no item there or the service is not
     * connected. If the service is not bound yet, the same play intent is used to bind; otherwise
     * the controls resync at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so position is used as both an adapter row and a
        // playlist index.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", position);
            startService(playIntent);
            trackTitleView = null;  // So it can be reassigned in syncPlayerState
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlayerState();
            }
        }
    }

    /**
     * Gives the label of a RingtoneManager type for the error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        String setKind;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                setKind = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                setKind = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                setKind = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return setKind;
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    /**
     * Clears the fetch state at once and posts the switch from the progress dialog to the info
     * dialog through the handler, so the switch runs on the main thread wherever this is called
     * from.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // Only null, or the very object returned by ShoutcastInfo.empty(), counts as
                    // no info; the comparison is by reference.
                    if ((info == null) || (info == ShoutcastInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String line = System.getProperty("line.separator");
                        String trackTitle = item.title;
                        // A song title is added under the track title after two line breaks. For
                        // example, "Station" and "Song" give "Station", a blank line, then "Song".
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? trackTitle + line + line + info.getSongTitle() : trackTitle;
                        // A nonzero status shows as online; the listener counts, peak, maximum and
                        // bitrate follow on one line each.
                        String streamStatus = (info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = streamStatus + line +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + line +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + line +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0; // Scroll view to top of showing dialog
                    showingTrackInfo = true;
                    showDialog(SHOWING_TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Always yields "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Puts a playlist with no tracks added (folder, source, modes, id) into the manager's static
     * holder. It then asks the manager to fill it from the four resource arrays and save it to
     * Radio223810_playlist.json afterwards. PlaylistManagerReceiver ends the spinner started here
     * on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev260045.app472728.Radio223810.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio223810_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.folder = "Radio223810/radio_playlist_472728_260045_223810";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.id = getClass().getName();
        // The holder is set before startService, so the playlist is in place before the intent is
        // sent.
        Radio223810_PlaylistManager.setCurrentPlaylist(pb.build());
        expandIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID", R.array.Radio223810_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio223810_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio223810_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio223810_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio223810_playlist.json");
        expandIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        beginRefreshAnimation();
    }

    /**
     * The playlist travels through the manager's static holder; only the file name goes in the
     * intent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev260045.app472728.Radio223810.PlaylistManager.action.SAVE", null, this, Radio223810_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio223810_playlist.json");
        Radio223810_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager for the saved playlist file, passing maxAgeMilliseconds as the allowed age.
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED answer.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("net.mivorio.dev260045.app472728.Radio223810.PlaylistManager.action.LOAD", null, this, Radio223810_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio223810_playlist.json");
        loadIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * One Toast object is reused, so a quick series of mode changes replaces the text shown
     * instead of queuing separate toasts.
     */
    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds the track info entry (group 6) for an existing item, then the enabled groups 1 to 4.
     * Each entry uses the track index as its item id, which onContextItemSelected reads back. The
     * ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if ((playlist == null) || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);  // Track title
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled)  {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled)  {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareTrackEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * True when the service holds a playlist that isSameAs this activity's; the receivers and
     * controls use it to tell this screen's playback from another's.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Pulls the title, elapsed time and play or pause state from the service when it holds this
     * playlist, and starts the progress runnable while it is playing. The title is taken from the
     * service only when the cached view is null, as after playTrack or onStop.
     */
    private void syncPlayerState() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    setTrackTitle(nowPlayingText);
                }

                int position = audioService.getPosition();
                if ((position) != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                boolean streaming = audioService.isPlaying();
                if (streaming) {
                    if (currentTimeView != null) {
                        // The first update comes a second later; after that the runnable keeps
                        // itself going while playback continues.
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Switches the time view between visible and invisible on each tick; blinkOn flips only while
     * the view exists. The blinker is started on pause, and in the other states it is stopped with
     * the view forced visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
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

    private boolean blinkOn = false;

    /**
     * On connect, takes the service from the binder's reference, resyncs the controls, and starts
     * the blinker if the service is paused on this playlist. A non-empty service playlist that
     * isSameAs this one then replaces the activity's copy, so both share one object. An empty or
     * missing one receives this activity's list, and a service busy with another playlist keeps
     * it. A pending auto-play starts last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            syncPlayerState();

            if ((audioService != null) && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                // If the service's playlist is the same as this activity's playlist, use the service's playlist
                Playlist servicePlaylist = audioService.getPlaylist();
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
                    // Service playlist is empty, so give it this activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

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
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, calls changeFile with audio_cache.dat and loadAndMerge with
     * Radio223810_cache.dat on the cache service. It then starts a CacheSyncTask to reconcile the
     * records with the files; onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.changeFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio223810_cache.dat");

            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio223810.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheWatcher = null;
        }
    };

}
