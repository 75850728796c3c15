/*
 * Shows a list of audio tracks defined by resource arrays and keeps play, pause, stop, seek and
 * title controls in step with a bound playback service. When the track arrays say the playlist can
 * be expanded, the list is requested from a playlist manager service and arrives later as a local
 * broadcast. Otherwise onCreate builds it directly from the arrays. onStart binds the playback and
 * cache services and registers three local receivers, and onStop saves, unbinds and unregisters
 * them, so any callback using audioService or audioCacheService must allow for null. Commands go
 * to the service as intents, and its state, position and title changes come back through
 * AudioServiceReceiver. The context menu sets a track as a system sound after a settings and
 * storage permission chain, shares a text line, or opens a track-info dialog filled by background
 * tasks.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Radio100367 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Resource id of the app name used in share text. -1 means not yet resolved; onCreate fills it
     * from AppInfo.getAppNameResId before any menu can be used.
     */
    int brandingIconRes = -1;
    private static boolean defaultEnabled = true;
    /**
     * A sound request kept across the system write-settings screen and the storage permission
     * prompt. The type is 1, 2 or 3 (ringtone, notification, alarm), the same numbers used as
     * context-menu group ids and permission request codes. The index is the playlist position. -1
     * in either field means nothing is pending, and every dialog exit path resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneIndex = -1;
    private LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. It is replaced as a whole by playlist manager broadcasts,
     * and by the service's own instance when the service already holds one that isSameAs this one.
     */
    private Playlist playlist;
    private CacheSession itemLoader;
    /**
     * cacheServiceBound is set by the connection callback. cacheServiceBinding is set as soon as
     * bindService is called. onStart checks both so it never binds twice, and onStop unbinds when
     * either is set.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;
    /**
     * Background loader for the track-info dialog. showTrackInfo clears it, and it is cancelled in
     * onDestroy or when the progress dialog is cancelled.
     */
    MetadataTask trackInfoTask;
    /**
     * Item whose info is being loaded. It is saved in instance state so that, after recreation,
     * preparing the progress dialog starts the load again.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * When it equals a live stream's uri, preparing the progress dialog skips the stream info
     * fetch and shows empty info at once. It is kept in instance state under "LastBad7Html".
     */
    volatile String lastBadHtml;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
     * and is carried across recreation in instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records that refresh progress was asked for before the menu existed. onCreateOptionsMenu
     * then expands the item once it has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Refresh menu item whose action view is expanded to show progress while the playlist manager
     * expands the playlist. It is null before the menu is created or when the refresh item was
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the track arrays describe entries the playlist manager must expand. It decides
     * whether the playlist comes from the manager (load, expand, save) or is built directly in
     * onCreate.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Gate both adding context-menu entries and acting on them. Only share is on, so only the
     * share and track-info entries appear.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Reused by showToast: it is created once and then only its text is changed before each show,
     * so quick messages reuse one toast.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * textColor and accentColor start from a fixed ARGB constant and are replaced in
     * applyToolbarTheme once the toolbar theme or swatch colour is known.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * Static, so one checker is shared by every instance of this activity. It backs
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * Set in onCreate. playTrackAt, onServiceConnected and the receivers call getAdapter on it
     * directly, so it must be set before any of them runs.
     */
    protected RecyclerView recyclerView;
    /**
     * Same pattern as the cache flags. boundAudioService is set on connect.
     * requestedBindToAudioService is set when bindService is called, so neither onStart nor
     * playTrackAt binds a second time.
     */
    private boolean boundAudioService = false;
    private boolean requestedBindToAudioService = false;
    /**
     * Taken from the binder when the service connects. It stays set after a disconnect and is
     * cleared only in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Request to play the first track once both a playlist and a connected service exist. onCreate
     * clears it, and it is consumed by refreshPlaylistView or onServiceConnected.
     */
    private boolean pendingAutoPlay;
    /**
     * Content view of the track-info dialog. It is inflated in onCreateDialog and read to fill the
     * dialog and to save its scroll position.
     */
    private View trackInfoView;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is read
     * only on a fresh start and reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Created with the no-argument constructor on the thread that builds the activity, so posted
     * runnables run on the main thread. Background task callbacks rely on this to touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Views are looked up lazily and cached. onStop clears trackTitleView and seekBar so they are
     * looked up again, and playTrackAt clears trackTitleView so syncPlayerUi reloads the title.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private static String buildEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the track resources into a playlist.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent(
                "net.mivorio.dev260045.app472728.Radio100367.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio100367_PlaylistManager.class);

        // An empty playlist carrying folder, modes and id is handed over through the manager's
        // static setter before the service is started. The manager receives it that way, not
        // through the intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio100367/radio_playlist_472728_260045_100367";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getDefaultPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio100367_PlaylistManager.setCurrentPlaylist(builder.build());
        // Passes the resource ids, not the contents, of the four parallel track arrays. onCreate
        // uses the same array ids to build the playlist directly when it is not expandable.
        intent.putExtra(
                "net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio100367_track_files);
        intent.putExtra(
                "net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio100367_track_titles);
        intent.putExtra(
                "net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100367_track_descriptions);
        intent.putExtra(
                "net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio100367_track_types);
        intent.putExtra(
                "net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME",
                "Radio100367_playlist.json");
        // The file name matches savePlaylist and loadPlaylistFile, so a list saved here can be
        // reloaded with the age limit on a later start or restart.
        intent.putExtra(
                "net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // Shows progress now if the menu item exists, or defers it until menu creation.
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it again.
        updateRefreshMenu();
    }

    /**
     * Attaches an adapter the first time and later only swaps its playlist, so the list keeps its
     * adapter and layout manager. It then scrolls to the saved position and serves any pending
     * auto-play. If the playlist or service is still null, the auto-play requests stay pending for
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio100367));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // These are per-activity preferences. "listIndex" is written by savePlaylistPosition on
        // every pause and before a manual refresh, so a rebuilt list returns to where the user
        // was.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int currentFirstVisiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentFirstVisiblePosition);
            }
        }

        if (playlist != null && audioService != null) {
            // Plays only if the service is stopped, or paused on a different playlist, so a track
            // of this playlist that the user paused stays paused. Example: launched with
            // AutoPlayTrack 4 while the service is stopped gives playTrackAt(4), and autoPlayTrack
            // becomes -1 either way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(
                        audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean samePlaylist = playlist.isSameAs(
                        audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing was requested, so pendingAutoPlay stays as it is.
                return;
            }
            // Reached only from the two auto-play branches; the request counts as served even when
            // the service state blocked playback.
            pendingAutoPlay = false;
        }
    }

    int trackInfoScrollY;
    private String statusText;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * per-activity preferences that hold the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(
                "net.mivorio.dev260045.app472728.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the current playlist's shuffle mode, else the service's, else SEQUENTIAL. The stored
     * PLAYLIST_MODE preference is not consulted. Callers that run before the playlist field is
     * replaced therefore get the old playlist's mode.
     */
    private Playlist.ShuffleMode getDefaultPlaylistMode() {
        Playlist.ShuffleMode mode = null;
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
     * The playlist to write is handed over through the manager's static setter before the SAVE
     * intent is sent, the same handover refreshPlaylist uses. onStop calls this only when the
     * manager is not already saving.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "net.mivorio.dev260045.app472728.Radio100367.PlaylistManager.action.SAVE",
                null, this,
                Radio100367_PlaylistManager.class);
        intent.putExtra(
                "net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME",
                "Radio100367_playlist.json");
        Radio100367_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The age limit is sent unchanged. onCreate passes one day, or 0 when track-info state is
     * being restored. onRestart passes 1000*60*60*24 = 86,400,000 ms. The answer arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers a fresh expand.
     */
    private void loadPlaylistFile(long maxAgeMilliSecs) {
        Intent intent = new Intent(
                "net.mivorio.dev260045.app472728.Radio100367.PlaylistManager.action.LOAD",
                null, this,
                Radio100367_PlaylistManager.class);
        intent.putExtra(
                "net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME",
                "Radio100367_playlist.json");
        intent.putExtra(
                "net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Records the first fully visible row so refreshPlaylistView can scroll back to it. It also
     * stores the player state name and the current track index. commit writes synchronously, so
     * the values are on disk before the activity goes to the background.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int currentFirstVisiblePosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION occurs when no row is fully visible, for example an empty list. 0 is
            // stored instead.
            if (currentFirstVisiblePosition == RecyclerView.NO_POSITION) {
                currentFirstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", currentFirstVisiblePosition);
                    if (playlist != null) {
                        e.putString("playerState",
                                playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Moves the playlist's current index, then fetches the item through the adapter, so
     * recyclerView must already be set. The playlist is handed to the service with auto-play off,
     * and a play intent carries the index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra(
                    "net.mivorio.dev260045.app472728.extra.TRACK_INDEX",
                    index);
            startService(playIntent);

            // setTrackTitle refreshes the title view only through syncPlayerUi's null check, so
            // clearing the cached view makes the new track's now-playing text appear.
            trackTitleView = null;

            // Before the service connects, the play intent is also used to bind.
            // onServiceConnected then runs syncPlayerUi, so this path returns early.
            if (!boundAudioService) {
                requestedBindToAudioService = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            syncPlayerUi();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100367_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker with the theme key "material".
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Builds the share text from the title with any of artist, album and year in brackets. For
     * example, "Song", artist "A" and year "1999" give "Song (A, 1999)", and a remote item adds "
     * " plus its uri. Without a title the uri alone is used. The result is wrapped in the
     * listening_to string, or empty when there is nothing to describe.
     */
    private String describeItem(AudioItem item) {
        String content = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Separators appear only between parts that are present. Example: no artist, album
                // "B" and year "2001" give "Song (B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                            if (hasYear) {
                                trackTitle += ", " + year;
                            }
                        } else if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }

                // The uri is appended for remote items even when a bracket was added, so the share
                // text can carry the stream address.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }

                content = trackTitle;
            } else {
                // With no title, only the uri is used and no remote check is made. An item with
                // neither title nor uri leaves content empty.
                String page = item.uri;
                if (page != null && page.length() > 0) {
                    content = item.uri;
                }
            }

        }
        // An empty result lets share callers substitute the app name instead.
        return content.length() > 0 ? getString(R.string.listening_to, content) : "";
    }

    /**
     * Can be called from a background task's callback, so all dialog and field work is posted to
     * the main-thread handler. The task fields are cleared first, so onSaveInstanceState stops
     * saving the item as in progress. item must not be null, because its uri is read inside the
     * runnable.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // for it builds a fresh dialog and its cancel listener.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    // Opens a new info dialog at the top; only a restored dialog keeps its old
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // The empty marker is compared by reference, so only that exact instance counts as no
        // stream info.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title follows the item title after two line separators. Example:
            // "Station" with song "Tune" shows "Station", a blank line, then "Tune".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always emptied, so onPrepareDialog hides those three sections
        // for this dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean differsFromLastBad(String url) {
        // False for a null url as well as for the uri recorded in lastBadHtml. Only true lets a
        // live stream's info be fetched.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String fileName) {
        // Needs the cache service to be bound and a non-empty name; the full path comes from the
        // service. CacheSyncTask calls it from its background thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Sets the mode on both the activity's playlist and the service's, which may be the same
     * object, and saves the name under PLAYLIST_MODE. mode must not be null because its name is
     * stored. A null or empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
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
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, but the service is told through setRepeatMode, and the name
     * goes under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Hands newPlaylist to the service. If the service holds a different instance of the same
     * list, the service's current track position is carried over first. A service playlist that
     * isSameAs fails on is left in place and nothing is handed over. With no service playlist,
     * newPlaylist is handed over unchanged.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept unless it is -1 or no longer points at the item
                    // the service is playing. The item is then looked up in the new list, first as
                    // an item and then by uri. Example: the playing item at old index 5 sits at
                    // new index 7, so 7 becomes current. An index that isValidIndex rejects is not
                    // applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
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
                // Copies the service's playback state, so the new list reports the same state as
                // the one it replaces.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The four fixed flags below shape behaviour at their call sites. isCacheEnabled's value is
     * what the service connection passes to setAutoPlay.
     */
    private static boolean isPodcastMode() {
        return false;
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean hasNowPlayingText() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        // A stored name that matches no RepeatMode constant makes valueOf throw an
        // IllegalArgumentException. No stored name means OFF.
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Forces the time view visible again, because the blinker may have left it INVISIBLE
     * mid-cycle.
     */
    private void stopTimeBlink() {
        if (progressBlinker != null && timeCurrentView != null) {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used only while the service is paused on this playlist, so the frozen time display flashes.
     */
    private void startTimeBlink() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            // The seek bar is looked up here too, because onStop clears the cached reference.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the service's START action and player type 3 in the intent. The guard keeps a
        // bind that is still pending from being repeated.
        if (!boundAudioService && !requestedBindToAudioService) {
            requestedBindToAudioService = true;
            Intent serviceIntent = new Intent("net.mivorio.dev260045.app472728.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app's
        // process reach these receivers.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED");
            filter.addAction(
                    "net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "net.mivorio.dev260045.app472728.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }

        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "net.mivorio.dev260045.app472728.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app472728.Radio100367.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "net.mivorio.dev260045.app472728.Radio100367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "net.mivorio.dev260045.app472728.Radio100367.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "net.mivorio.dev260045.app472728.Radio100367.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "net.mivorio.dev260045.app472728.Radio100367.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Does nothing until the service has connected; onServiceConnected calls it again then.
        syncPlayerUi();
    }

    /**
     * Refreshes the controls only while the service is playing this playlist. A position of -1
     * shows "0:00". While playing, progressRunnable is scheduled one second later and keeps
     * rescheduling itself. The title is reloaded only when trackTitleView is null, after onStop or
     * playTrackAt cleared it.
     */
    private void syncPlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(
                        position != -1 ?
                                TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Collapsing the action view ends the progress display. Clearing the deferred flag stops a
     * later menu creation from starting it again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button appears only when playing and the service's playlist is this one;
        // exactly one of the two buttons is visible.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks both references and compares with isSameAs. The receivers and the button handlers use
     * this to ignore activity for other lists.
     */
    private boolean isPlayingThisPlaylist() {
        return
                audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back on every stop unless the manager is already
        // saving it.
        if (playlistExpandable && !Radio100367_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The sync task reads the services and playlist, so it is cancelled before they are
        // unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is also done for a bind still pending, so a connection cannot arrive after the
        // activity has stopped.
        if (boundAudioService || requestedBindToAudioService) {
            unbindService(audioServiceConnection);
            boundAudioService = false;
            requestedBindToAudioService = false;
        }
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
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
        // The cached views are cleared so the next syncPlayerUi or progress update looks them up
        // again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();

        // The blink is started again by the service connection when the service is still paused.
        stopTimeBlink();
    }

    @Override
    protected void onDestroy() {
        // The info load is cancelled before super.onDestroy, so it can no longer post results into
        // a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are checked. An EXPANDED status expands again, a SAVED status
        // reloads the file with a one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio100367_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                final long MAX_PLAYLIST_AGE = 1000L * 60L * 60L * 24L;
                loadPlaylistFile(MAX_PLAYLIST_AGE);
            }
        }
    }

    int rotation = -1;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchTextColor) {
        // -1 means no swatch colour, so the controls keep their background. Text and icon colours
        // are still set through applyToolbarTheme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(swatchTextColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The in-progress item is saved only while a load is running. onCreate restores it, and
        // preparing the progress dialog then starts the load again.
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is shown;
        // otherwise the last known value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // These flags and the status text are restored in onCreate, not in onRestoreInstanceState.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause gives refreshPlaylistView a position to restore on return.
        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50 is the request code requestWriteSettingsPermission uses to open the system screen.
        // The result code is ignored and permission is checked again. Granted continues to the
        // storage step with the pending request; refused clears it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1
                    && pendingRingtoneIndex != -1) {
                    applyRingtoneWithPermission(
                            pendingRingtoneType,
                            pendingRingtoneIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingRingtoneIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Called by the base class. The layout supplies the controls ViewStub, the list and the ad
        // container used in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Empty, and the superclass version is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    private void setTimeText(String content) {
        if (timeCurrentView == null) {
            // Looked up lazily, because progressRunnable, broadcasts and onCreate's restore path
            // can all update the time before other code has found the view.
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(content);
        }
    }

    private void applyToolbarTheme(int swatchTextColor) {
        // -1 means no swatch, so the colour comes from the toolbar_theme attribute. If that
        // attribute is missing (0), textColor keeps its previous value.
        if (swatchTextColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchTextColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
                textColor = swatchTextColor;
            }
        } else {
            textColor = swatchTextColor;
        }

        // The accent starts equal to the text colour and becomes the theme's tint colour only when
        // a toolbar theme exists.
        accentColor = textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor =
                    ThemeUtils.getTintColor(
                            ThemeUtils.getThemedContext(this, toolbarTheme),
                            textColor
                    );
        }
        // Play, pause, stop, title and time are tinted with the same text colour so they read
        // against the controls' background.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Runs once a second for as long as the service reports playing. It posts itself through the
     * seek bar when one is cached, otherwise through the time view. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable =
            new Runnable() {

                @Override
                public void run() {
                    if (audioService != null) {

                        int position;
                        if (seekBar != null) {
                            position = audioService.getPosition();
                            if (position != -1) {
                                seekBar.setProgress(position);
                                setTimeText(formatTime(position));
                            } else {
                                seekBar.setProgress(position);
                                setTimeText("0:00");
                            }
                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressRunnable, 1000L);
                            }
                        } else {
                            hasTimeDisplay();
                            position = audioService.getPosition();
                            if (position != -1) {
                                setTimeText(formatTime(position));
                            } else {
                                setTimeText("0:00");
                            }
                            if (audioService.isPlaying()) {
                                timeCurrentView.postDelayed(progressRunnable, 1000L);
                            }
                        }
                    }
                }
            };

    /**
     * On connect it first syncs the controls, and starts blinking if this playlist is paused. It
     * then reconciles playlists and finally serves auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            boundAudioService = true;
            hasTimeDisplay();
            syncPlayerUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that isSameAs this one is adopted, so the activity and
                // service share index and state. An empty or missing one receives this list. A
                // non-empty service list of another kind is left alone, and the activity keeps its
                // own.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // Unlike refreshPlaylistView, this plays without checking whether the service is
                // stopped or paused. The launch track wins over pendingAutoPlay, and both requests
                // are cleared.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }
                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            boundAudioService = false;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible. titleBlinkVisible starts false,
     * so the first tick hides it and the next shows it.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (titleBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private void setTrackTitle(String status) {
        // statusText is stored even when the view is missing, so it survives recreation through
        // instance state and is compared by the receivers.
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    private boolean titleBlinkVisible = false;

    /**
     * On connect, the cache service switches to the shared cache file and merges this activity's
     * own file into it. A fresh CacheSyncTask then checks the entries, and each connection
     * replaces any earlier task reference.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio100367_cache.dat");
            isCacheEnabled();

            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio100367.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flags are cleared; audioCacheService keeps its last reference.
            cacheServiceBound = false;
            itemLoader = null;
            isCacheEnabled();
        }
    };

    /**
     * Maps a RingtoneManager type to its display name for messages. Any other value throws, and
     * callers pass only the three constants.
     */
    private String getSoundTypeName(int soundType) {
        int stringResId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringResId);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony when the target is the ringtone. Each failure shows its own long toast. On success
     * the item, folder and type go to SetRingtoneService, which reports back by local broadcast.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String soundTypeName = getSoundTypeName(soundType);
                        String text = getString(R.string.unable_to_set_live_stream, soundTypeName);
                        Toast.makeText(this,
                                text,
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                    "net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra(
                                    "net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();

                        }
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
        } else {
            String soundTypeName = getSoundTypeName(soundType);
            String text = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
            Toast.makeText(this,
                    text,
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Before Marshmallow, writing system settings needs no runtime grant, so the answer is
        // always true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Without a telephony manager the device is treated as a phone.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by button. The cancel listener
     * covers back presses and taps outside, so every way out is handled.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        AlertDialog alertDialog = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    /**
     * Keeps the request pending, because the user leaves for the system write-settings screen for
     * this package. The OK button launches it with request code 50, and onActivityResult continues
     * from there. Cancel, back or dismiss drops the request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int index) {
        pendingRingtoneType = ringtoneType;
        pendingRingtoneIndex = index;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app472728"));
                        Radio100367.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingRingtoneIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                // clear pending ringtone
                pendingRingtoneType = -1;
                pendingRingtoneIndex = -1;
            }
        };
        showConfirmDialog(msg, listener, cancelListener);
    }

    /**
     * Needs write access to external storage before a sound can be set. The ringtone type 1, 2 or
     * 3 doubles as the permission request code, so onRequestPermissionsResult knows which sound to
     * set and takes the index from the pending field. Example: an alarm for index 5 asks with code
     * 3, and a grant calls setAsSound(5, TYPE_ALARM).
     */
    private void applyRingtoneWithPermission(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingRingtoneIndex = index;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this,
                permission)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system wants an explanation first, a confirm dialog is shown. Its OK asks
            // with pendingRingtoneType as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio100367.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // clear pending ringtone
                                pendingRingtoneType = -1;
                                pendingRingtoneIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // clear pending ringtone
                        pendingRingtoneType = -1;
                        pendingRingtoneIndex = -1;
                    }
                };
                showConfirmDialog(msg, listener, cancelListener);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        ringtoneType);
            }
        } else {
            // request types 1, 2 and 3 map to ringtone, notification and alarm sounds
            switch (ringtoneType) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // clear pending ringtone
            pendingRingtoneType = -1;
            pendingRingtoneIndex = -1;
        }
    }

    private void showToast(String message) {
        // An empty or null message shows nothing.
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
     * Currently running cache consistency task, or null. onStop cancels it, and each cache service
     * connection starts a new one.
     */
    private CacheSyncTask cacheTask;

    /**
     * Checks the cache entries against the files on storage and the service's playback state, one
     * playlist item at a time. It returns whether any entry was changed, so the list is redrawn
     * only when needed.
     */
    final class CacheSyncTask
            extends AsyncTask<Object, Object, Object> {

        Radio100367 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Brings the cache entries in line with the files on storage and the current playback
            // state. It runs off the main thread; the playlist and audio service are read once here.
            // activity must be set before execute, and cancellation is checked before each track.
            Playlist activityPlaylist = activity.playlist;
            AudioService activityService = activity.audioService;
            boolean foundAny = false;
            if (activityPlaylist != null && activity.audioCacheService != null) {
                // Both permissions are read once, so every item is judged under the same
                // conditions.
                boolean storageReady = NetworkState.isCachingAllowed();
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (activityService != null) {
                    boolean isPlaying =
                            activityPlaylist.isSameAs(activityService.getPlaylist());
                    // When this playlist is not the one playing, items are compared with
                    // AudioItem.empty(), not with the service's current item.
                    AudioItem compareItem = isPlaying
                            ? activityService.getCurrentItem() : AudioItem.empty();
                    int count = activityPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activityPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean audioItemPlaying = audioItem.isSameAs(compareItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded flag whose file is missing, or storage that cannot
                                // be used, is cleared. A DOWNLOADED state without the flag is
                                // confirmed if the file exists and otherwise reset to NONE. Both
                                // outcomes count as a change.
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.path))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        foundAny = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    foundAny = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A queued item starts downloading only when downloads are
                                // allowed, and only for a downloadable, non-live item. That does
                                // not count as a change. A PLAYING or STREAMING mark on anything
                                // but the current item becomes STOPPED.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !audioItemPlaying)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    foundAny = true;
                                }
                            }
                            // The item the service is playing gets STREAMING, PLAYING or PAUSED
                            // from the service's live state. This runs even for uris not yet in
                            // the cache.
                            if (isPlaying && audioItemPlaying) {
                                if (activityService.isPlaying()) {
                                    if (activityService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    foundAny = true;
                                } else if (activityService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    foundAny = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service, only the file checks run. continue skips entries
                    // that are already consistent, so they are not counted.
                    int count = activityPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activityPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                foundAny = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the task's result type is Object.
            return new Boolean(foundAny);
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean foundAny = (Boolean) o;
            if (!isCancelled() && foundAny && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Calls only isCacheEnabled.
            isCacheEnabled();
        }
    }

    /**
     * Ignores every broadcast while the service is not playing this playlist, including while
     * audioService is null. Each action updates a different part of the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr =
                        intent.getStringExtra(
                                "net.mivorio.dev260045.app472728.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 0);

                // The STATE extra is read as a PlaybackState name. Preparing shows the pause
                // button and resets the time. Stopped resets progress and blanks a real title.
                // Playing resyncs from the service. Paused starts the time blink.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Preparing:
                        if (Radio100367.this.audioService != null) {
                            setTrackTitle(Radio100367.this.audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A stopped player blanks the title unless it already shows the no_track
                        // text, so that message stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isPodcastMode();
                        hasTimeDisplay();
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so rows can show the new playing state.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when it is missing.
                    int position =
                            intent.getIntExtra(
                                    "net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                } else {
                    hasTimeDisplay();
                    int position =
                            intent.getIntExtra(
                                    "net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(position));
                }

            } else if ("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasNowPlayingText();
                String status = intent.getStringExtra(
                        "net.mivorio.dev260045.app472728.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A non-empty text that arrives while
                // the service is stopped is blanked, unless the title already shows no_track.
                if (status != null && status.length() != 0) {
                    // stop showing the text when stopped
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        status = "";
                    }
                } else {
                    status = getString(R.string.no_track);
                }

                setTrackTitle(status);
            } else if (!"net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app472728.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "net.mivorio.dev260045.app472728.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies the results of playlist manager work: a loaded file, a missing file that must be
     * expanded, a fresh expansion, or an error status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("net.mivorio.dev260045.app472728.Radio100367.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist field is replaced. It is true when the service has
                // no playlist or its playlist isSameAs the old list, and such a service then
                // receives the new list.
                boolean audioListPlaying = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist))) {
                    audioListPlaying = true;
                }

                // Repeat comes from preferences. Shuffle comes from getDefaultPlaylistMode, which
                // still sees the old playlist because the field has not been replaced yet.
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

                Playlist tempPlaylist = Radio100367_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {
                    // The loaded list is synced to the service, shown, and saved back to the file
                    // in that order.
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (audioListPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isPodcastMode();
                    hasTimeDisplay();
                    syncPlayerUi();
                    // Paused playback of this list makes the time blink, the same as after a
                    // service connection.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    isCacheEnabled();
                }
            } else if ("net.mivorio.dev260045.app472728.Radio100367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable file, so the list is rebuilt from the track arrays.
                refreshPlaylist();

            } else if ("net.mivorio.dev260045.app472728.Radio100367.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as PLAYLIST_LOADED, but nothing is saved and the refresh progress is
                // hidden, even when the manager supplied no playlist.
                boolean audioListPlaying = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist))) {
                    audioListPlaying = true;
                }

                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

                Playlist tempPlaylist = Radio100367_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (audioListPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                hideRefreshProgress();
            } else if (!"net.mivorio.dev260045.app472728.Radio100367.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "net.mivorio.dev260045.app472728.Radio100367.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {

                // The status is parsed with valueOf, so an unknown name throws. Only
                // ERROR_EXPANDING affects the display, by ending the refresh progress.
                String errorStatus = intent.getStringExtra(
                        "net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Listens for RINGTONE_SET and ERROR from SetRingtoneService. It compares the action and
     * changes no state.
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
     * When true, share is shown as a toolbar action with its own icon; when false, the item is
     * removed.
     */
    private boolean setOptionsShareVisible = true;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (setOptionsShareVisible) {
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
        // The refresh item is kept only for expandable playlists. Progress that was deferred while
        // no menu existed starts as soon as the item is found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the base class overload, with false as its last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                // Always answers that there is no current track.
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The position is saved before the rebuild, so refreshPlaylistView can scroll back
                // to it when the expanded list arrives.
                savePlaylistPosition();
                refreshPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_off:
                // Repeat items change the mode only when a playlist exists; otherwise the item
                // goes to the superclass.
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null
                    );
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                // Shuffle items change the mode and then also pass the item to the superclass,
                // because handled is set false.
                setPlaylistMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null
                );
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null
                    );
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null
                );
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null
                    );
                } else {
                    handled = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.share:
                // Share text comes first from the service's now-playing text, plus the uri for a
                // remote item. Next comes describeItem on the playlist's current item. Last comes
                // "listening to" plus the app name. Example: now playing "Song" from remote uri U
                // gives listening_to("Song") followed by a space and U.
                String info = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0
                        && !status.equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to,
                                status);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (info.length() > 0) {
                            info += " ";
                        }
                        info += item1.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        info = describeItem(playlist.getCurrentItem());
                    }
                }
                if (info.length() == 0) {
                    String appName = AppInfo.getAppName(this, brandingIconRes);
                    info = getString(R.string.listening_to,
                            appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, info);

                startActivity(shareIntent);

                break;

            default:
                handled = false;
        }

        // Unhandled items, and the shuffle items, get the superclass's answer.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }

        } else {
            return true;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: each is created once here and refilled by onPrepareDialog on every
        // show. Id 2 is the track-info dialog and id 3 the progress dialog.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a closed dialog is not
                                // restored after recreation.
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
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the load and removes the dialog, so the next request
                        // builds it, and starts the load, afresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section's heading, divider and text are shown with the value, or all hidden when it
        // is null or empty. The local variables are reused from section to section. A missing
        // title shows track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    titleText.setText(text);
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
                View el = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView et = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (el != null) {
                        el.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (et != null) {
                        et.setText(trackInfoAlbum);
                        et.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (el != null) {
                        el.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (et != null) {
                        et.setVisibility(View.GONE);
                    }
                }
                artistHeading = trackInfoView.findViewById(R.id.year_heading);
                artistLine = trackInfoView.findViewById(R.id.year_line);
                artistText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoYear);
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

                el = trackInfoView.findViewById(R.id.shoutcast_heading);
                albumLine = trackInfoView.findViewById(R.id.shoutcast_line);
                et = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (el != null) {
                        el.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (et != null) {
                        et.setText(trackInfoShoutcast);
                        et.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (el != null) {
                        el.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (et != null) {
                        et.setVisibility(View.GONE);
                    }
                }
                el = trackInfoView.findViewById(R.id.description_heading);
                albumLine = trackInfoView.findViewById(R.id.description_line);
                et = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (el != null) {
                        el.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (et != null) {
                        et.setText(trackInfoDescription);
                        et.setVisibility(View.VISIBLE);

                        // The scroll position is restored only when a description is present.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (el != null) {
                        el.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (et != null) {
                        et.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing the progress dialog is what starts the load, so it also restarts after
            // recreation. A live stream fetches stream info unless its uri equals lastBadHtml,
            // which shows empty info at once. An asset is read from the app's assets, and any
            // other item is fetched remotely.
            final AudioItem item = this.gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (differsFromLastBad(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        StreamInfoTask2 shoutcastTask = new StreamInfoTask2(new ShowTrackInfoListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.gettingTrackInfoItem = item;
                Radio100367TrackInfoLoadedCallback listener = new Radio100367TrackInfoLoadedCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        // The playlist's folder prefixes asset paths. After recreation the
                        // playlist may still be null, and then no folder is used.
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "F" and uri "a.mp3" open "F/a.mp3"; a null or empty
                        // folder opens the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoResetRunnable(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask remoteTask = new StreamInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // A restored state with no item to fetch removes the progress dialog, on the next pass
            // of the main loop, and tells the user.
            if (handler != null) {
                handler.post(new Radio100367TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the base class sets the content view, the controls are inflated into the
        // stub, buttons and list are wired, saved state is restored, and only then is the playlist
        // loaded or built.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100367_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub is replaced by radio_controls. setInflatedId(NO_ID) keeps the inflated
            // layout's own root id.
            viewStub.setLayoutResource(R.layout.radio_controls);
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

        recyclerView =
                (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (brandingIconRes == -1) {
            brandingIconRes = AppInfo.getAppNameResId(this);
        }

        boolean needCheckForTrackInfo = false;
        // Restores the fields onSaveInstanceState wrote. A dialog that was showing, or a load in
        // progress, counts as needing track info.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needCheckForTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                needCheckForTrackInfo = true;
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
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent data = getIntent();
        // The launch track is read only on a fresh start, so recreation does not replay it.
        if (data != null && savedInstanceState == null) {
            this.autoPlayTrack = data.getIntExtra("AutoPlayTrack", -1);
            data.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // If the manager is already loading, for example across a rotation, no new request is
        // made; its broadcast will deliver the list. On a fresh start the refresh menu flag is
        // still worked out, and progress is shown if an expansion is running.
        if (!Radio100367_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio100367_track_types,
                            R.array.Radio100367_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While track info is being restored, the age limit is 0, so the file is loaded
                // regardless of age.
                boolean refresh = needCheckForTrackInfo || showingTrackInfo;
                long MAX_PLAYLIST_AGE = DateUtils.DAY_IN_MILLIS;
                if (refresh) MAX_PLAYLIST_AGE = 0L;

                loadPlaylistFile(MAX_PLAYLIST_AGE);
            } else {
                // A non-expandable list is built synchronously from the four arrays, with the same
                // folder and id refreshPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio100367/radio_playlist_472728_260045_100367";
                builder = builder.addTracks(this,
                        R.array.Radio100367_track_files,
                        R.array.Radio100367_track_titles,
                        R.array.Radio100367_track_descriptions,
                        R.array.Radio100367_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getDefaultPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio100367_track_types,
                                R.array.Radio100367_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio100367_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }

        // Colours are first taken from the theme; onToolbarSwatchReady replaces them when a swatch
        // arrives.
        applyToolbarTheme(-1);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    // Play always hands this playlist to the service and starts at its current
                    // index, or 0 when there is no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        int index = playlist != null ? playlist.getCurrentIndex() : 0;
                        serviceIntent.putExtra(
                                "net.mivorio.dev260045.app472728.extra.TRACK_INDEX",
                                index);
                        serviceIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE",
                                3);
                        startService(serviceIntent);
                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                case R.id.prev: {
                    // While the service plays this list, the service moves. Otherwise only the
                    // local playlist cursor moves, the list redraws, and nothing plays.
                    if (isPlayingThisPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    } else if (playlist != null) {
                        playlist.next(
                                Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode from the
                    // playlist or, without one, from getDefaultPlaylistMode.
                    if ((playlist != null ? playlist.shuffleMode : getDefaultPlaylistMode())
                            == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, using the stored mode
                    // when the playlist has none.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : getStoredRepeatMode();
                    switch (repeatMode) {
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
                    break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the list position. Group
        // 6 is track info, 1 to 3 are the sound types used by the permission chain, and 4 is
        // share.
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position; -1 means the entry did not come from a row.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        String sharingText;
        Intent intent;
        AudioItem audioItem;
        String errorMessage;
        switch (item.getGroupId()) {
            // Sound entries check write-settings permission first. Granted goes straight to the
            // storage step; otherwise the system screen is requested and the chain resumes in
            // onActivityResult.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            case 4:
                // Shares describeItem's text, or "listening to" plus the app name when it is
                // empty. A missing item or playlist shows an error toast instead.
                if (shareMenuEnabled) {
                    intent = null;
                    audioItem = playlist != null
                            ? playlist.getItem(position) : null;
                    if (audioItem != null) {
                        sharingText = describeItem(audioItem);
                        if (sharingText.length() == 0) {
                            String appName = AppInfo.getAppName(this, brandingIconRes);
                            sharingText = getString(R.string.listening_to,
                                    appName);
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, sharingText);

                    } else if (playlist != null) {
                        errorMessage =
                                getString(R.string.error_could_not_get_selected_item);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        errorMessage = getString(R.string.error_no_playlist);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Setting the item before showing the progress dialog lets onPrepareDialog
                        // start the matching load.
                        gettingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(position);
                    if (currentTrack != null
                            && currentTrack.isDownloadable()
                            && !currentTrack.type.isLiveStream()) {

                        // The play request is wrapped in a PendingIntent with a fresh request
                        // code, so it does not replace another pending intent. The cache service
                        // fires it after the download finishes. It carries the index, playlist id,
                        // manager prefix, title and a further pending intent that reloads the
                        // playlist file.
                        int requestCode = RequestCodes.next();
                        Playlist localPlaylist = playlist;
                        String trackTitle = currentTrack.title;
                        Intent startIntent = new Intent("net.mivorio.dev260045.app472728.audio.action.PLAY",
                                null, this, AudioService.class);
                        startIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", position);
                        startIntent.putExtra(
                                "net.mivorio.dev260045.app472728.extra.PLAYER_TYPE",
                                3);
                        if (localPlaylist != null) {
                            startIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_ID",
                                    localPlaylist.id);
                        }
                        startIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio100367_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            startIntent.putExtra("net.mivorio.dev260045.app472728.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent =
                                Radio100367_PlaylistManager.buildLoadIntent(this,
                                        "Radio100367_playlist.json");

                        startIntent.putExtra(
                                "net.mivorio.dev260045.app472728.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));
                        final PendingIntent pendingIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                startIntent,
                                0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // the same request goes as a DOWNLOAD intent with AUTOPLAY set.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(currentTrack.uri, false, true,
                                        pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "net.mivorio.dev260045.app472728.extra.FROM_URI", currentTrack.uri);
                                cacheIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", true);
                                cacheIntent.putExtra(
                                        "net.mivorio.dev260045.app472728.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(cacheIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(position);
                    if (currentTrack != null
                            && currentTrack.isDownloadable()
                            && !currentTrack.type.isLiveStream()) {
                        // Downloads without playing, and only for downloadable, non-live items.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(
                                    currentTrack.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI",
                                    currentTrack.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem currentTrack = playlist.getItem(position);
                    if (currentTrack != null) {
                        audioCacheService.cancelDownload(currentTrack.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrackAt(position);
                buildEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changedCacheState = false;
                    // Resets the stored progress of the row to 0. If the row is playing, the
                    // service is stopped first. The list redraws only if something changed.
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changedCacheState = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changedCacheState = true;
                    }
                    if (changedCacheState) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(position);
                    if (currentTrack != null) {
                        // Deletes the cached copy through the bound service, or through a DELETE
                        // intent when it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(currentTrack.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "net.mivorio.dev260045.app472728.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "net.mivorio.dev260045.app472728.extra.FROM_URI",
                                    currentTrack.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from applyRingtoneWithPermission and pick the sound type; the index
        // comes from the pending field. An empty result array means the request was cancelled, and
        // nothing is set.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, including those passed to the superclass.
        pendingRingtoneType = -1;
        pendingRingtoneIndex = -1;
    }

}
