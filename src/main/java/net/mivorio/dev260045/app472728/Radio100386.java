/*
 * Shows a radio playlist with play, pause and stop controls, handing playback to a bound
 * AudioService and cached downloads to a bound AudioCacheService. The playlist is either built
 * straight from resource arrays in onCreate or loaded and expanded by the
 * Radio100386_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver; each loaded list is then shared with AudioService. Playback changes
 * reach the screen through AudioServiceReceiver broadcasts and a progress runnable that reposts
 * itself once a second while playing. The context menu drives track info dialogs, setting a track
 * as a ringtone or other sound through a chain of permission prompts that carry pendingSoundType
 * and pendingTrackIndex, sharing, and cache actions. onStart binds both services and registers the
 * receivers, and onStop saves, unbinds and unregisters them, so those two calls must stay paired.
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
 * Listens to clicks on the control buttons and takes row taps and row context menus from
 * PlaylistAdapter, so every row action comes back into this activity.
 */
public class Radio100386 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; the progress dialog (3) is
     * shown while a task fetches track details and is then swapped for the info dialog (2) by
     * showTrackInfoDialog.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Context menu groups; groups 1 to 3 also serve as permission request codes
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATIONSOUND = 2;
    private static final int MENU_GROUP_SET_ALARMSOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 are handled in onContextItemSelected; like the groups above, each passes the
     * playlist index of its row as the menu item id.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_ADD_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_FROM_CACHE = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

    private static boolean enabledFlag = true;
    /**
     * Shared by all instances; isParentReachable asks it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker materialChecker = new MivorioActivity.ParentChecker();

    /**
     * Background color taken from the toolbar swatch and applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text put in the title view; saved in instance state and compared with the no_track
     * string when playback stops.
     */
    private String statusText;

    /**
     * Set when the binding connects and cleared in onDestroy; it may be null before that, so
     * callers test it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The bound flag is set on connection, while the binding flag is set as soon as bindService is
     * called, so onStop also releases a bind that has not connected yet.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * Cache service instance; while it is null, cache actions fall back to intents sent to
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created when the cache service connects and cancelled in onStop.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * The info dialog's content view, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * Track info dialog state; all of it is written to the saved instance state and read back in
     * onCreate so an open dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog is up; null when no fetch is
     * pending.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running fetch task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    MetadataTask currentTask;
    /**
     * Volatile, so a value written on another thread is seen here; isDifferentFromLastHtml
     * compares item URIs with it.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays mark the playlist as expandable; the list is then loaded,
     * expanded and saved through the playlist manager service instead of being built in place.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both the playlist and the service are ready; onCreate
     * clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Present only when needRefreshAction is set; startProgressWhenReady records a spinner request
     * made before the options menu existed.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; set before showDialog and cleared by the dialog's
     * OK and cancel handlers.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession pendingLoadTask;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppNameResId and it is passed back
     * to AppInfo.getAppName for the share fallback text.
     */
    int accentColor = -1;
    /**
     * Sound request kept across permission prompts: a menu group 1 to 3 and a playlist index, with
     * -1 in both meaning nothing is pending.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colors, replaced by applyToolbarTheme.
     */
    private int themeColor = -536870913;
    private int adjustedThemeColor = -536870913;
    /**
     * serviceBound is true only after onServiceConnected, while serviceBindRequested is set as
     * soon as bindService is called, so onStart and playTrack do not bind twice while a connection
     * is still on its way.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blinker tick to alternate the elapsed time between shown and hidden.
     */
    private boolean timeTextVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it; used to move
     * dialog changes out of task callbacks and dialog preparation.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; used once by
     * whichever of the service connection or refreshPlaylistView runs with both playlist and
     * service present.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding to AudioService: on connect it refreshes the controls, reconciles the two playlists
     * and carries out any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder hands out the service through a reference whose get() may return null,
            // which the null checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused service on this playlist makes the elapsed time blink.
            if (audioService != null && isServicePlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                restartTimeBlinker();
            }
            // If the service already holds a non-empty list that isSameAs ours, the activity
            // adopts the service's instance so both share one current index and state; if the
            // service holds nothing or an empty list, ours is handed over; a different non-empty
            // list is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track wins over the generic first-track request, and the return
                // skips that check; launched with AutoPlayTrack 2, track 2 plays and both requests
                // are cleared.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Binding to AudioCacheService: on connect it selects the shared cache file, merges this
     * activity's own cache file into it and then starts PlaylistCacheTask, which therefore sees
     * the merged entries.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio100386_cache.dat");

            cacheTask = new PlaylistCacheTask();
            cacheTask.owner = Radio100386.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Drops the bound state so onStop does not unbind a connection that is already gone.
            cacheServiceBound = false;
            pendingLoadTask = null;
        }
    };

    // Toggles the visibility of the elapsed time text
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick applies the current flag and then inverts it, so successive ticks
            // alternate VISIBLE and INVISIBLE.
            if (timeCurrentView != null)
            {
                if (timeTextVisible) timeCurrentView.setVisibility(View.VISIBLE);
                else timeCurrentView.setVisibility(View.INVISIBLE);
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    /**
     * Polls the service for the position and reposts itself every 1000 ms while the service
     * reports playing; once playback stops the chain ends, and refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none, and the time text falls back to
                    // "0:00".
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the repost goes through
                // the time view instead.
                int pos = audioService.getPosition();
                if (pos != -1)
                {
                    setTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text "title (album, artist, year) url", leaving out empty parts. Example:
     * title "Song", album "A", year "1999", no artist, and a URL give "Song (A, 1999) <url>". With
     * no title only the URL is used. A null item, or one with nothing to share, gives an empty string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            final StringBuilder sb = new StringBuilder();
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    sb.append(title).append(" (");
                    if (hasAlbum)
                    {
                        sb.append(album);
                        if (hasArtist)
                        {
                            sb.append(", ").append(artist);
                        }
                        if (hasYear)
                        {
                            sb.append(", ").append(year);
                        }
                    }
                    else if (hasArtist)
                    {
                        sb.append(artist);
                        if (hasYear) sb.append(", ").append(year);
                    }
                    else if (hasYear)
                    {
                        sb.append(year);
                    }
                    sb.append(')');
                }
                else
                {
                    sb.append(title);
                }
                // The URI is appended only for remote items, so a local track with only a title
                // shares just the title.
                if (item.isRemote())
                {
                    if (sb.length() > 0) sb.append(' ');
                    sb.append(item.uri);
                }
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0) sb.append(item.uri);
            }
            text = sb.toString();
        }
        // The pieces are wrapped in the listening_to format string; an empty result stays empty so
        // callers can fall back to the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Records the request first so a later permission grant can resume it; without storage
     * permission it defers to the permission flow and leaves the request pending.
     */
    private void applyRingtoneWithPermission(final int type, final int index)
    {
        pendingSoundType = type;
        pendingTrackIndex = index;
        final int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            requestWriteStoragePermission(type, index);
            return;
        }
        // Menu groups are translated to RingtoneManager types because the group numbers differ
        // from them; group 3, for example, becomes TYPE_ALARM.
        switch (type)
        {
            case MENU_GROUP_SET_RINGTONE:
                setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case MENU_GROUP_SET_NOTIFICATIONSOUND:
                setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case MENU_GROUP_SET_ALARMSOUND:
                setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        // Cleared only on the direct path, since the permission path needs the values later.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the system says a rationale should be shown, a confirm dialog comes first; otherwise
     * the permission is requested at once.
     */
    private void requestWriteStoragePermission(final int type, final int index)
    {
        pendingSoundType = type;
        pendingTrackIndex = index;
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The menu group is used as the request code, so
                                    // onRequestPermissionsResult can tell which sound type to set.
                                    ActivityCompat.requestPermissions(Radio100386.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingSoundType);
                                    break;

                                // Declining or cancelling the rationale drops the pending request.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingSoundType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
        }
        else
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is no older than
     * maxAge milliseconds; 86400000 is 24 hours, and 0 from onCreate is passed while track info is
     * shown. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent(
                "net.mivorio.dev260045.app472728.Radio100386.PlaylistManager.action.LOAD", null,
                this, Radio100386_PlaylistManager.class);
        intent.putExtra(
                "net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio100386_playlist.json");
        intent.putExtra(
                "net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * May be reached from a fetch callback; the task fields are cleared at once, while the dialog
     * swap is posted to the handler so it runs on the activity's thread.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info)
    {
        currentTask = null;
        gettingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // builds it afresh; the scroll offset resets so a new info dialog opens at the
                    // top.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on both the activity's list and the service's list, which may be separate
     * objects, and stores it under PLAYLIST_MODE; getCurrentShuffleMode reads it back from the
     * lists, not from this preference.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null) playlist.shuffleMode = mode;
        Playlist p = null;
        if (audioService != null) p = audioService.getPlaylist();
        if (p != null) p.shuffleMode = mode;
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Goes through the service's setter and the activity list's field, and stores the mode under
     * REPEAT_MODE, which getSavedRepeatMode reads back for the repeat button cycle.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Fills the dialog fields from the item plus any stream status; the status object is compared
     * by reference with ShoutcastInfo.empty().
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcast;
        if (info != null && info != ShoutcastInfo.empty())
        {
            String nl = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
            {
                // Example: item title "Station" and song title "Tune" give "Station", two line
                // breaks, then "Tune".
                trackInfoTitle = item.title + nl + nl + info.getSongTitle();
            }
            else trackInfoTitle = item.title;
            // A nonzero status picks the online string; listeners, peak, maximum and bitrate
            // follow on separate lines.
            shoutcast = getString(info.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + nl +
                    getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) + nl +
                    getString(R.string.metadata_peak_listeners,
                            info.peakListeners) + nl +
                    getString(R.string.metadata_max_listeners,
                            info.maxListeners) + nl +
                    getString(R.string.metadata_bitrate,
                            info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared, so onPrepareDialog hides those sections for every
        // item shown through this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The pause button appears only when playback is on and the service holds this playlist;
     * otherwise the play button shows, so exactly one of them is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = (playing && isServicePlayingThisPlaylist());
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null string gives false; any other value counts as different unless it equals lastBadHtml.
     */
    private boolean isDifferentFromLastHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Resolves the name through the cache service and checks that the file exists; false when the
     * service is not connected or the name is null or empty.
     */
    private boolean isCachedFile(String filename)
    {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getPath(filename)).exists();
    }

    /**
     * After confirmation opens the system screen that grants this package permission to write
     * settings; the outcome returns through onActivityResult with REQUEST_CODE_WRITE_SETTINGS,
     * which resumes the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int index)
    {
        pendingSoundType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                final Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                i.setData(Uri.parse("package:net.mivorio.dev260045.app472728"));
                                startActivityForResult(i, REQUEST_CODE_WRITE_SETTINGS);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One Toast is created lazily and reused, with only its text changed between calls; null or
     * empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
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
    }

    // Hands the loaded playlist to the service, keeping the service's current track
    private void replaceServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null)
            {
                // When the service already holds the activity's own list object, no index fixing
                // is needed and only the state is copied.
                if (!oldList.equals((Object) playlist))
                {
                    // The service holds some other playlist, so it is left untouched.
                    if (!oldList.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The old list's current index is kept only if it still points at the
                    // service's current item; otherwise the new list is searched by item, then by
                    // URI.
                    int index = oldList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldList.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            // Example: the service plays the item at index 4 and the new list has
                            // one extra entry before it; indexOf finds it at 5 and the new list's
                            // current index becomes 5.
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service state lets the list and its rows show playing or paused
                // straight away.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A color of -1 asks for the toolbar theme's text color; if the theme attribute resolves to 0,
     * themeColor keeps its previous value.
     */
    private void applyToolbarTheme(int sourceColor)
    {
        if (sourceColor == -1)
        {
            int toolbarId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarId != 0)
            {
                sourceColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarId));
                themeColor = sourceColor;
            }
        }
        else
        {
            themeColor = sourceColor;
        }
        adjustedThemeColor = themeColor;
        int toolbarId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarId != 0)
        {
            // A tinted variant is derived from the toolbar's themed context; the controls below
            // use themeColor.
            adjustedThemeColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarId), themeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            // SRC_IN keeps the icon's shape and paints its pixels with the given color.
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and a phone radio when the target is the ringtone. Each failure shows a long
     * toast; success hands the item, its folder and the RingtoneManager type to
     * SetRingtoneService.
     */
    private void setAsRingtoneOrSound(final int index, final int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem;
                if (playlist.isValidIndex(index))
                {
                    audioItem = playlist.getItem(index);
                }
                else
                {
                    audioItem = null;
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(
                            "net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    intent.putExtra(
                            "net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra(
                            "net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // type must be one of the three RingtoneManager types, since getSoundTypeName throws for
        // any other.
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Finds the view lazily, because onCreate does not look it up and the view may be missing from
     * the layout.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Marks the track current in the activity's list, gives the list to the service and sends a
     * play intent carrying the index; when not yet bound it also binds, so the connection callback
     * refreshes the controls.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes refreshPlaybackUi load the service's now-playing
            // text, since it sets the title only when this field is null.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Kept in statusText as well, so the text survives recreation and the receiver can compare it
     * with the no_track string.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Gives the display name used in error toasts; any value other than the three RingtoneManager
     * types throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int nameId;
        switch (type)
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Always gives "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return ("Radio").toLowerCase() + "_event";
    }

    /**
     * Sets an empty playlist description on the manager (folder, automatic source, current shuffle
     * mode, repeat off, this class's name as id) and asks it to fill it from the track resource
     * arrays and save it; the answer comes as PLAYLIST_EXPANDED or an ERROR broadcast, and the
     * spinner runs until then.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent(
                "net.mivorio.dev260045.app472728.Radio100386.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio100386_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio100386/radio_playlist_472728_260045_100386";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getCurrentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio100386_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio100386_track_files);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio100386_track_titles);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100386_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio100386_track_types);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME",
                "Radio100386_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * saved by savePlaybackState.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio100386));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Pending auto-play is handled here only when the service is already connected; otherwise
        // the service connection handles it.
        if (playlist != null && audioService != null)
        {
            boolean isModified;
            if (autoPlayTrack >= 0)
            {
                isModified = !playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only if the service is stopped, or paused on a different list,
                // so playback already running is not interrupted; the request is dropped either
                // way.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && isModified))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending) return;

                isModified = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && isModified))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file that holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("net.mivorio.dev260045.app472728.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        final SharedPreferences prefs = getAudioPreferences();
        String saved = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        // valueOf throws IllegalArgumentException if the stored text is not a constant name; with
        // nothing stored, OFF is used.
        return saved != null ? Playlist.RepeatMode.valueOf(saved) : Playlist.RepeatMode.OFF;
    }

    /**
     * Takes the mode from the activity's list, then the service, then SEQUENTIAL; the local starts
     * as null, so the first branch is always taken.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * list's player state and current track; nothing is saved before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) position = 0;
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor prefsEd = prefs.edit();
                if (prefsEd != null)
                {
                    prefsEd.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        prefsEd.putString("playerState", playlist.playerState.name());
                        prefsEd.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEd.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a list that isSameAs ours, whether or not it is actually
     * playing.
     */
    private boolean isServicePlayingThisPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private void restartTimeBlinker()
    {
        if (timeBlinker != null && timeCurrentView != null)
        {
            timeBlinker.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 there is no runtime grant for writing settings, so this reports true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony manager counts as having a radio; a device whose phone type is NONE gets
     * false, which hides the ringtone entry.
     */
    private boolean hasPhoneRadio()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * When the options menu does not exist yet, the request is remembered and onCreateOptionsMenu
     * starts the spinner.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else startProgressWhenReady = true;
    }

    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service holds this playlist. The title is filled only when the cached
     * view is null, and the progress updater is scheduled only while playing.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null && isServicePlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is passed through the manager's static slot before the SAVE intent is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "net.mivorio.dev260045.app472728.Radio100386.PlaylistManager.action.SAVE", null,
                this, Radio100386_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME",
                "Radio100386_playlist.json");
        Radio100386_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Leaves the time text visible so it does not stay hidden after the last blink.
     */
    private void stopTimeBlinker()
    {
        if (timeBlinker != null && timeCurrentView != null)
        {
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the row position as its item id, which onContextItemSelected uses as the
     * playlist index; the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            final AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneRadio())
            {
                menu.add(MENU_GROUP_SET_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundAllowed)
            {
                menu.add(MENU_GROUP_SET_NOTIFICATIONSOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundAllowed)
            {
                menu.add(MENU_GROUP_SET_ALARMSOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio100386_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes resource array.
     */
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
        return materialChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * After the settings screen returns, a granted right resumes the pending request, which then
     * also checks storage permission; a refusal drops it. The superclass always sees the result
     * too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingSoundType != -1 && pendingTrackIndex != -1)
                {
                    applyRingtoneWithPermission(pendingSoundType, pendingTrackIndex);
                }
            }
            else
            {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id; null views are ignored.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) return;
        final int id = v.getId();
        if (id == R.id.play)
        {
            // Play gives the activity's list to the service and plays its current index, or index
            // 0 without a list.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next go through the service when it holds this list; otherwise only the
            // local current index moves and the rows are redrawn.
            if (isServicePlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isServicePlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the current list's mode.
            if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
            // saved mode, not the list's.
            Playlist.RepeatMode mode = getSavedRepeatMode();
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int itemId = item.getItemId();
        // An id of -1 goes to the superclass.
        if (itemId == -1) return super.onContextItemSelected(item);
        final int group = item.getGroupId();
        // Track info remembers the item and shows the progress dialog; onPrepareDialog then starts
        // the fetch.
        if (group == MENU_GROUP_TRACK_INFO)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    gettingTrackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (group)
        {
            // Each sound group first checks the write-settings right and asks for it if missing;
            // applyRingtoneWithPermission then checks storage permission.
            case MENU_GROUP_SET_RINGTONE:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        applyRingtoneWithPermission(MENU_GROUP_SET_RINGTONE, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(MENU_GROUP_SET_RINGTONE, itemId);
                    }
                }
                break;

            case MENU_GROUP_SET_NOTIFICATIONSOUND:
                if (notificationSoundAllowed)
                {
                    if (canWriteSettings())
                    {
                        applyRingtoneWithPermission(MENU_GROUP_SET_NOTIFICATIONSOUND, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(MENU_GROUP_SET_NOTIFICATIONSOUND, itemId);
                    }
                }
                break;

            case MENU_GROUP_SET_ALARMSOUND:
                if (alarmSoundAllowed)
                {
                    if (canWriteSettings())
                    {
                        applyRingtoneWithPermission(MENU_GROUP_SET_ALARMSOUND, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(MENU_GROUP_SET_ALARMSOUND, itemId);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String text = buildNowPlayingText(audioItem);
                            // Falls back to the app name when the item yields no text.
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, accentColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // A fresh request code per PendingIntent keeps it from matching and
                        // reusing an earlier one created with the same flags.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app472728.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                        {
                            playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio100386_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio100386_PlaylistManager.createLoadIntent(this,
                                "Radio100386_playlist.json");
                        // The load intent lets whoever runs the play intent reload this playlist
                        // from its saved file.
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service connected the download starts directly; otherwise
                        // a DOWNLOAD intent carries the URI, the auto-play flag and the play
                        // PendingIntent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(audioItem.uri, false, true, pendingPlay);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent(
                                    "net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY_INTENT",
                                    pendingPlay);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case MENU_GROUP_ADD_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Same fallback as above, but without auto-play.
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                        else
                        {
                            final Intent intent = new Intent(
                                    "net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the connected cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_FROM_CACHE:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service holds this list and the row is its current
            // track.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;

            // Reset stops playback if the row is the current track of this list and sets its saved
            // cache progress to 0; otherwise only the progress is reset, which needs the cache
            // service. Rows are redrawn after a change.
            case MENU_GROUP_RESET:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file directly, or through a DELETE intent when the cache service
            // is not connected.
            case MENU_GROUP_DELETE_FROM_CACHE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            final Intent intent = new Intent(
                                    "net.mivorio.dev260045.app472728.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", audioItem.uri);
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

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100386_activity_title);

        // The stub is filled with the radio controls layout; NO_ID keeps the inflated view's own
        // id, and if inflation yields null the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) accentColor = AppInfo.getAppNameResId(this);

        boolean showingInfo;
        if (savedInstanceState != null)
        {
            // A pending fetch also counts as showing info, which makes the playlist load below ask
            // for a fresh file.
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) showingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showingInfo = false;
        }

        final Intent i = getIntent();
        // AutoPlayTrack is read only on a fresh start, so recreation does not play the track
        // again.
        if (i != null && savedInstanceState == null)
        {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is not busy: an expandable list is loaded through it, and the answer
        // arrives by broadcast; otherwise the list is built from the resource arrays and shown at
        // once.
        if (!Radio100386_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio100386_track_types, R.array.Radio100386_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Accept a day-old saved playlist unless track info is being shown
                loadPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.folder = "Radio100386/radio_playlist_472728_260045_100386";
                Playlist.PlaylistBuilder resourceBuilder = pb.addTracks(this,
                        R.array.Radio100386_track_files,
                        R.array.Radio100386_track_titles,
                        R.array.Radio100386_track_descriptions,
                        R.array.Radio100386_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getCurrentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is already loading, the activity waits for its broadcast; the
            // flags are recomputed only on a fresh start, and the spinner resumes if expansion is
            // under way.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio100386_track_types, R.array.Radio100386_track_files);
            }
            if (Radio100386_PlaylistManager.isExpanding(this)) startRefreshSpinner();
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            initialRotation = display.getRotation();
        }
        // Initial colors come from the theme; onToolbarSwatchReady may recolor later.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it each time the dialog is
                // shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog so a later showDialog builds
                // it again; nothing happens when no task is running.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface di)
                    {
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            gettingTrackInfoItem = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action is forced onto the toolbar with its icon, or removed when sharing is
        // disabled.
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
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
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists, and a spinner request made earlier
        // is carried out now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running fetch and drops the service reference before the activity goes.
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt by expansion.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Repeat entries need a playlist; without one they go to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
            {
                String text = "";
                // Prefers the service's now-playing text, ignoring the no_track placeholder, and
                // appends the URI for remote items; otherwise builds text from the list's current
                // item; failing both, uses the app name.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, s);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote())
                    {
                        if (text.length() > 0) text = text + " ";
                        text = text + current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to,
                            AppInfo.getAppName(this, accentColor));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            // The shuffle entries change the mode but report unhandled, so the superclass sees
            // them as well.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll position and state each time the activity leaves the front.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, stream status, description) shows its heading,
        // divider and text only when its text is non-empty.
        if (id == DIALOG_SHOW_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (v != null)
                {
                    // An empty title shows the track_has_no_title string.
                    v.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View h = trackInfoView.findViewById(R.id.artist_heading);
                View l = trackInfoView.findViewById(R.id.artist_line);
                v = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (h != null) h.setVisibility(View.VISIBLE);
                    if (l != null) l.setVisibility(View.VISIBLE);
                    if (v != null)
                    {
                        v.setText(trackInfoArtist);
                        v.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (h != null) h.setVisibility(View.GONE);
                    if (l != null) l.setVisibility(View.GONE);
                    if (v != null) v.setVisibility(View.GONE);
                }
                h = trackInfoView.findViewById(R.id.album_heading);
                l = trackInfoView.findViewById(R.id.album_line);
                v = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (h != null) h.setVisibility(View.VISIBLE);
                    if (l != null) l.setVisibility(View.VISIBLE);
                    if (v != null)
                    {
                        v.setText(trackInfoAlbum);
                        v.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (h != null) h.setVisibility(View.GONE);
                    if (l != null) l.setVisibility(View.GONE);
                    if (v != null) v.setVisibility(View.GONE);
                }
                h = trackInfoView.findViewById(R.id.year_heading);
                l = trackInfoView.findViewById(R.id.year_line);
                v = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (h != null) h.setVisibility(View.VISIBLE);
                    if (l != null) l.setVisibility(View.VISIBLE);
                    if (v != null)
                    {
                        v.setText(trackInfoYear);
                        v.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (h != null) h.setVisibility(View.GONE);
                    if (l != null) l.setVisibility(View.GONE);
                    if (v != null) v.setVisibility(View.GONE);
                }
                h = trackInfoView.findViewById(R.id.shoutcast_heading);
                l = trackInfoView.findViewById(R.id.shoutcast_line);
                v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (h != null) h.setVisibility(View.VISIBLE);
                    if (l != null) l.setVisibility(View.VISIBLE);
                    if (v != null)
                    {
                        v.setText(trackInfoShoutcast);
                        v.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (h != null) h.setVisibility(View.GONE);
                    if (l != null) l.setVisibility(View.GONE);
                    if (v != null) v.setVisibility(View.GONE);
                }
                h = trackInfoView.findViewById(R.id.description_heading);
                l = trackInfoView.findViewById(R.id.description_line);
                v = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (h != null) h.setVisibility(View.VISIBLE);
                    if (l != null) l.setVisibility(View.VISIBLE);
                    if (v == null)
                    {
                        return;
                    }
                    v.setText(trackInfoDescription);
                    v.setVisibility(View.VISIBLE);
                    final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null)
                    {
                        // Scrolling is posted so it runs after the dialog lays out its content,
                        // restoring the offset saved in onSaveInstanceState.
                        sv.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
                else
                {
                    if (h != null) h.setVisibility(View.GONE);
                    if (l != null) l.setVisibility(View.GONE);
                    if (v != null) v.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Preparing the progress dialog starts the fetch that fills the info dialog.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A live stream whose URI differs from lastBadHtml is queried with
                    // StreamInfoTask2; otherwise the dialog opens with an empty status.
                    if (isDifferentFromLastHtml(item.uri))
                    {
                        gettingTrackInfoItem = item;
                        StreamInfoTask2 task = new StreamInfoTask2(new Radio100386StreamInfoListener(this, item));
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfoDialog(item, ShoutcastInfo.empty());
                    return;
                }
                gettingTrackInfoItem = item;
                // For non-live items the dialog shows the item with the file's tags.
                Radio100386TrackInfoCallback listener = new Radio100386TrackInfoCallback(this, item);
                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    currentTask = task;
                    try
                    {
                        String filename = item.uri;
                        String folder = playlist != null ? playlist.folder
                                : "Radio100386/radio_playlist_472728_260045_100386";
                        // Example: folder "Radio100386/radio_playlist_472728_260045_100386" and
                        // uri "a.mp3" give that folder plus "/a.mp3"; an empty folder uses the uri
                        // alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        currentTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null)
                        {
                            // Posted so that the dialog is not removed while showDialog is still
                            // preparing it; the track is then shown alone.
                            handler.post(new Radio100386ShowInfoRunnable(this, item));
                        }
                    }
                    return;
                }
                // Other items are read from their URI by StreamInfoTask.
                StreamInfoTask task = new StreamInfoTask(listener);
                currentTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // Without an item the error runnable is posted in place of a fetch.
            if (handler != null)
            {
                handler.post(new Radio100386ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        // The request code is the menu group passed in requestWriteStoragePermission; a grant sets
        // the pending index directly, without checking the permission again.
        switch (requestCode)
        {
            case MENU_GROUP_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_GROUP_SET_NOTIFICATIONSOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_GROUP_SET_ALARMSOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is dropped after any result, including codes passed to the
        // superclass.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // For expandable playlists, a manager status of EXPANDED rebuilds the list again and SAVED
        // reloads it with a one-day age limit; any other status does nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio100386_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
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
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being carried over, until the next onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The keys written here are the ones onCreate reads back.
        if (gettingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // The scroll offset is read from the live dialog view only while the dialog is
                // open.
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
    protected void onStart()
    {
        super.onStart();
        // The player preference is read every time the activity starts.
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind request flag blocks a second bind while the first has not connected yet.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            final Intent intent = new Intent("net.mivorio.dev260045.app472728.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound again on each start, since onStop always unbinds it.
        if (!cacheServiceBound)
        {
            cacheServiceBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and sets the field back to null.
        if (audioServiceReceiver == null)
        {
            final IntentFilter audioServiceFilter =
                    new IntentFilter("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev260045.app472728.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            final IntentFilter ringtoneFilter =
                    new IntentFilter("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev260045.app472728.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            final IntentFilter playlistFilter = new IntentFilter(
                    "net.mivorio.dev260045.app472728.Radio100386.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "net.mivorio.dev260045.app472728.Radio100386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "net.mivorio.dev260045.app472728.Radio100386.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "net.mivorio.dev260045.app472728.Radio100386.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "net.mivorio.dev260045.app472728.Radio100386.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // Has an effect here only if the service is already connected; otherwise the connection
        // callback refreshes the controls.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio100386_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even when the bind has not connected yet, then resets both flags so onStart
        // binds again.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound || cacheServiceBinding)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The views are dropped so they are found again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
        // The blinker is started again from the service connection when the service is still
        // paused.
        stopTimeBlinker();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor)
    {
        // A swatch of -1 leaves the controls bar color unchanged; the title color goes to
        // applyToolbarTheme, where -1 falls back to the theme.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) ll.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Called by the parent class to set this activity's layout.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!"net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "net.mivorio.dev260045.app472728.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Receives load, save and expansion results from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // serviceHasNoList is computed before the field is replaced, so it compares the
            // service's list with the old playlist; true also when the service has no list at all.
            if ("net.mivorio.dev260045.app472728.Radio100386.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                final boolean serviceHasNoList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                // The saved repeat mode and the old list's shuffle mode are carried onto the newly
                // loaded list.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist pl = Radio100386_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    Radio100386.this.playlist = pl;
                    Radio100386.this.playlist.repeatMode = mode;
                    Radio100386.this.playlist.shuffleMode = shuffleMode;
                    replaceServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded list is saved again right away through the manager.
                    savePlaylist();
                    if (serviceHasNoList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isServicePlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        restartTimeBlinker();
                    }
                }
            }
            else if ("net.mivorio.dev260045.app472728.Radio100386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // With no usable saved file, the list is built from the resource arrays instead.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app472728.Radio100386.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same steps as for a loaded list without a separate save, since expandPlaylist
                // already asks the manager to save; the spinner stops even when no playlist came
                // back.
                final boolean serviceHasNoList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist pl = Radio100386_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    Radio100386.this.playlist = pl;
                    Radio100386.this.playlist.repeatMode = mode;
                    Radio100386.this.playlist.shuffleMode = shuffleMode;
                    replaceServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (serviceHasNoList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("net.mivorio.dev260045.app472728.Radio100386.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
                // nothing to do
            }
            else if ("net.mivorio.dev260045.app472728.Radio100386.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                String sStatus = intent.getStringExtra(
                        "net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS");
                if (sStatus != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only an expansion error changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist.
            if (!isServicePlayingThisPlaylist())
            {
                return;
            }

            if ("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED".equals(action))
            {
                final String nameState = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(nameState))
                {
                    // Preparing shows the new title and the pause button and resets the time to
                    // 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlinker();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Stopped resets progress and clears the title unless it already shows the
                    // no_track string.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlinker();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlinker();
                        break;

                    // Paused shows the play button and makes the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        restartTimeBlinker();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so each one can show its status.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position counts as 0.
                    final int pos = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; real text is blanked while the service
                // is stopped and the title is not already no_track, so a stopped player keeps an
                // empty title.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to do
            }
            else if ("net.mivorio.dev260045.app472728.broadcast.ERROR".equals(action))
            {
                // Error messages replace the title; a null message changes nothing.
                final String text = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.ERROR_MESSAGE");
                if (text != null)
                {
                    setTrackTitle(text);
                }
            }
        }
    }

    // Brings the cache states of the playlist items up to date
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Set before execute; the background code reads the activity's fields through it.
         */
        Radio100386 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Runs off the main thread and walks each playlist item known to the cache, stopping
            // early once cancelled; isDirty records whether any cache entry changed.
            Playlist pl = owner.playlist;
            final AudioService service = owner.audioService;
            boolean isDirty = false;
            if (pl != null && owner.audioCacheService != null)
            {
                boolean cacheUsable = NetworkState.isCachingAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (service != null)
                {
                    boolean sameList = pl.isSameAs(service.getPlaylist());
                    // When the lists differ, AudioItem.empty() takes the place of the service's
                    // current item.
                    AudioItem current = sameList ? service.getCurrentItem() : AudioItem.empty();
                    int size = pl.size();
                    isDirty = false;
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem currentItem = pl.getItem(i);
                        if (currentItem != null)
                        {
                            String url = currentItem.uri;
                            boolean isCurrentItem = currentItem.isSameAs(current);
                            if (owner.audioCacheService.containsItem(url))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                // A downloaded flag whose file is missing, or whose cache may not
                                // be used, is cleared.
                                if (cacheItem.downloaded)
                                {
                                    if (!(cacheUsable && owner.isCachedFile(cacheItem.path)))
                                    {
                                        owner.audioCacheService.setDownloaded(url, false);
                                        isDirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheUsable && owner.isCachedFile(cacheItem.path))
                                    {
                                        owner.audioCacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    isDirty = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when downloads are allowed and
                                // the item is downloadable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (currentItem.isDownloadable() && !currentItem.type.isLiveStream())
                                    {
                                        owner.audioCacheService.downloadFile(currentItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !isCurrentItem))
                                {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    isDirty = true;
                                }
                            }
                            // The service's current item is marked STREAMING or PLAYING while
                            // playing, or PAUSED while paused.
                            if (sameList && isCurrentItem)
                            {
                                if (service.isPlaying())
                                {
                                    owner.audioCacheService.setStatus(url, service.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    isDirty = true;
                                }
                                else if (service.isPaused())
                                {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    isDirty = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded flags are reconciled; entries that are
                    // already consistent are skipped by the continue statements.
                    int size = pl.size();
                    isDirty = false;
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem currentItem = pl.getItem(i);
                        if (currentItem != null)
                        {
                            String url = currentItem.uri;
                            if (owner.audioCacheService.containsItem(url))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.downloaded)
                                {
                                    if (cacheUsable && owner.isCachedFile(cacheItem.path))
                                    {
                                        continue;
                                    }
                                    owner.audioCacheService.setDownloaded(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cacheUsable && owner.isCachedFile(cacheItem.path))
                                    {
                                        owner.audioCacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                isDirty = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            // The result is boxed for the untyped AsyncTask signature.
            return new Boolean(isDirty);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean result = (Boolean) obj;
            // Runs on the main thread; rows are redrawn only if something changed and the task was
            // not cancelled.
            if (!isCancelled() && result && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
