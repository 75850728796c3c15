/*
 * Shows a list of radio tracks and controls their playback through a bound AudioService, while a
 * bound AudioCacheService keeps track of cached copies. onStart binds both services and registers
 * three local receivers, and onStop undoes this, so the service fields are usable only after the
 * connection callbacks have run. The playlist is either built from resource arrays or loaded,
 * expanded and saved by Radio253130_PlaylistManager, which answers through
 * PlaylistManagerReceiver. Each new playlist is reconciled with the service's. Ringtone-style
 * context actions pass through permission steps that carry pendingRequestType and
 * pendingRequestTrack, and track details are fetched in the background behind a progress dialog.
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

public class Radio253130 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean initialized;
    /**
     * Shared by every instance and created in the static initializer. isParentReachable asks it
     * whether the parent screen is reachable, passing "material".
     */
    private static MivorioActivity.ParentChecker parentChecker;
    private int toolbarColor;
    private String statusText;
    /**
     * Service instance taken from the binder's serviceReference when the audio connection is made.
     * It stays null until then and is cleared in onDestroy, which is why nearly every method
     * checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBound is set once the cache connection succeeds, and cacheBinding while a bind request
     * is outstanding. onStart binds only when both are false, and onStop unbinds when either is
     * true, so a bind that is still pending is also released.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache states, started from the cache connection callback and
     * cancelled in onStop.
     */
    private CacheSyncTask syncTask;
    /**
     * Content view of the track info dialog. onCreateDialog inflates it, and onPrepareDialog and
     * onSaveInstanceState read it.
     */
    private View trackInfoView;
    /**
     * Text and scroll offset shown by the track info dialog. setTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides any
     * section whose string is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. It is set before the progress dialog (id 3) is shown
     * and cleared when results arrive or the fetch is cancelled. It is also saved in the bundle,
     * so a recreated activity treats the info dialog as being restored.
     */
    AudioItem gettingTrackItem;
    /**
     * Running metadata fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    MetadataTask metadataTask;
    /**
     * Compared with a live stream's uri by differsFromLastBadHtml; when they match,
     * onPrepareDialog shows empty stream info without starting a fetch. It is volatile so a write
     * from another thread is seen here, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is managed by Radio253130_PlaylistManager rather than built directly
     * from resources. onRestart and onStop use it to decide whether to reload or save.
     */
    private boolean playlistExpandable;
    /**
     * Set when the first track should start once both the playlist and the service exist. It is
     * consumed by the audio connection callback or by refreshAdapter, whichever gets there first.
     */
    private boolean autoPlayFirst;
    private int rotation;
    private boolean retainingInstance;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinker;
    /**
     * Repeating timer that copies the service position to the seek bar and time text once a
     * second. It reposts itself only while the service reports playing, so pausing ends the loop
     * until updatePlaybackUi schedules it again.
     */
    private Runnable progressUpdater;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu. It is null before the menu is built or when the
     * refresh entry was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request for the refresh animation made before the menu existed, so
     * onCreateOptionsMenu can start it. The flag is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; onCreate sets it only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is open. It makes onPrepareDialog fill the dialog, and the
     * dialog's OK and cancel handlers reset it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession positionTimer;
    private PlayerType playerMode;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Toast toast;
    private int tintColor;
    private int tintColorResolved;
    /**
     * serviceBound is set by the audio connection callback, and bindingInProgress while a bind is
     * outstanding. onStart uses both to avoid a second bind, and onStop unbinds if either is set.
     */
    private boolean serviceBound;
    private boolean bindingInProgress;
    /**
     * Gates for the ringtone, notification, alarm and share context entries. onContextItemSelected
     * checks them again, so a selection whose flag is false falls through to the final return true
     * without acting.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * When false, onCreateOptionsMenu removes the share action.
     */
    private boolean shareMenuVisible;
    private boolean blinkState;
    /**
     * Built with the no-argument Handler constructor, so it is tied to the looper of the thread
     * constructing the activity. Posted runnables run there, which is how fetch results get back
     * to the UI.
     */
    private final Handler handler;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is read
     * only on a fresh start and reset to -1 once a playback attempt consumes it.
     */
    private int autoPlayTrack;
    /**
     * Resource id from AppInfo.getAppNameResId, looked up in onCreate while still -1. It is passed
     * to AppInfo.getAppName for share text.
     */
    int colorIndex;
    /**
     * Action waiting on a permission: type 1, 2 or 3 selects ringtone, notification or alarm
     * sound, and the track is the playlist index. Both fields are -1 when nothing is pending, and
     * each decline, cancel or result path resets them.
     */
    private int pendingRequestType;
    private int pendingRequestTrack;

    /**
     * Sets defaults and creates the two service connections, the blink timer and the progress
     * timer. The handler is built here, so it belongs to the thread constructing the activity.
     */
    public Radio253130() {
        colorIndex = -1;
        pendingRequestType = -1;
        pendingRequestTrack = -1;
        playerMode = PlayerType.STREAM;
        toast = null;
        tintColor = -536870913;
        tintColorResolved = -536870913;
        serviceBound = false;
        bindingInProgress = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareMenuVisible = true;
        blinkState = false;
        handler = new Handler();
        rotation = -1;
        autoPlayTrack = -1;
        // Runs when AudioService is bound. It stores the service and refreshes the controls, and
        // restarts blinking if the service is paused on this playlist. It then reconciles the two
        // playlists and handles any pending auto-play.
        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                serviceBound = true;
                updatePlaybackUi();
                if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
                // Reconciling needs both playlists. If the service already holds a non-empty
                // playlist that isSameAs this one, the activity adopts the service's object, so
                // the current index and state are shared. If the service holds none or an empty
                // one, it is given this activity's playlist. When the service holds a different
                // non-empty playlist, neither side changes here.
                if (playlist != null && audioService != null) {
                    final Playlist playlist = audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0) {
                        if (Radio253130.this.playlist.isSameAs(playlist)) {
                            Radio253130.this.playlist = playlist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(playlist);
                            }
                        }
                    }
                    else {
                        audioService.setPlaylist(Radio253130.this.playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // An explicit auto-play track takes priority over autoPlayFirst. Both are
                    // cleared so that refreshAdapter does not start playback a second time.
                    if (Radio253130.this.autoPlayTrack >= 0) {
                        playTrack(Radio253130.this.autoPlayTrack);
                        Radio253130.this.autoPlayTrack = -1;
                        Radio253130.this.autoPlayFirst = false;
                        return;
                    }
                    if (Radio253130.this.autoPlayFirst) {
                        playTrack(0);
                        Radio253130.this.autoPlayFirst = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the bound flag is reset; audioService keeps its last value until onDestroy
                // clears it.
                serviceBound = false;
            }
        };
        // Runs when AudioCacheService is bound. It switches the service to "audio_cache.dat" and
        // merges this screen's "Radio253130_cache.dat" into it. Only then does it start
        // CacheSyncTask, so the sync sees the merged entries.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                cacheBound = true;
                audioCacheService.changeFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Radio253130_cache.dat");

                syncTask = new CacheSyncTask();
                syncTask.activity = Radio253130.this;
                syncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                positionTimer = null;
            }
        };
        // Each tick flips currentTimeView between visible and invisible, which makes the paused
        // time blink; blinkState records what the next tick will set. stopBlinking ends the cycle
        // and forces the view visible.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkState) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkState = !blinkState;
                }
            }
        });
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Nothing is scheduled once the service is gone. With a seek bar, the bar is
                // updated too and the repost goes through it. Without one, only the time text
                // changes and the repost goes through currentTimeView, which setTimeText has just
                // looked up.
                if (audioService != null) {
                    if (seekBar != null) {
                        final int position = audioService.getPosition();
                        // A position of -1 shows "0:00" instead of a formatted time.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            seekBar.setProgress(position);
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(this, 1000L);
                        }
                    }
                    else {
                        final int position = audioService.getPosition();
                        if (position != -1) {
                            setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(this, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share text: the title plus any of artist, album and year in brackets. For
     * example, title "Song" with artist "A" and year "1999" gives "Song (A, 1999)". Remote items
     * append a space and the path. An item without a title falls back to its path, and with
     * neither the result is "".
     */
    private String describeTrack(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String string = title + " (";
                    if (hasArtist) {
                        string += artist;
                        if (hasAlbum) {
                            string = string + ", " + album;
                        }
                        if (hasYear) {
                            string = string + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        string += album;
                        if (hasYear) {
                            string = string + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        string += year;
                    }
                    title = string + ")";
                }
                if (audioItem.isRemote()) {
                    s = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {
                    s = title;
                }
            }
            else {
                final String path = audioItem.uri;
                if (path != null && path.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to string resource, so callers never receive
        // the bare title. An empty result tells them to fall back to the app name.
        return s.length() > 0 ? this.getString(R.string.listening_to, s) : "";
    }

    /**
     * Second step of setting a sound, run once write-settings access is settled. Without storage
     * access it asks for WRITE_EXTERNAL_STORAGE, first through a rationale dialog when the system
     * suggests one. With access, it sets the sound at once. The permission request code is the
     * pending type, so onRequestPermissionsResult knows which sound to set.
     */
    private void applySoundWithPermission(final int pendingRequestType, final int pendingRequestTrack) {
        this.pendingRequestType = pendingRequestType;
        this.pendingRequestTrack = pendingRequestTrack;
        // A result other than 0, PackageManager.PERMISSION_GRANTED, means storage access is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // which is -1 for the positive button and -2 for the negative one. Only OK
                        // goes on to the system request; every other outcome clears the pending
                        // action.
                        switch (which) {
                            default: {
                                Radio253130.this.pendingRequestType = -1;
                                Radio253130.this.pendingRequestTrack = -1;
                                break;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Radio253130.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio253130.this.pendingRequestType);
                                break;
                            }
                            case -2: {
                                Radio253130.this.pendingRequestType = -1;
                                Radio253130.this.pendingRequestTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio253130.this.pendingRequestType = -1;
                        Radio253130.this.pendingRequestTrack = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestType);
        }
        else {
            // Pending types 1, 2 and 3 become sound types 1, 2 and 4, the values soundTypeName
            // accepts. For example, an alarm request stored as 3 calls setRingtone(track, 4).
            switch (pendingRequestType) {
                case 1: {
                    this.setRingtone(pendingRequestTrack, 1);
                    break;
                }
                case 2: {
                    this.setRingtone(pendingRequestTrack, 2);
                    break;
                }
                case 3: {
                    this.setRingtone(pendingRequestTrack, 4);
                    break;
                }
            }
            this.pendingRequestType = -1;
            this.pendingRequestTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved "Radio253130_playlist.json", passing the
     * maximum acceptable age in milliseconds. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED; the latter makes the receiver rebuild the list through expandPlaylist.
     */
    private void startPlaylistLoad(final long maxAge) {
        final Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio253130.PlaylistManager.action.LOAD", null, this, Radio253130_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio253130_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     * Dismissing the dialog without a button goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Completion point of a metadata fetch. The task fields are cleared at once, and the dialog
     * work is posted to the handler so it runs on the UI thread. There the progress dialog is
     * removed, the text fields are filled, the scroll is reset and the info dialog (id 2) is
     * shown.
     */
    void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo shoutcastInfo) {
        this.metadataTask = null;
        this.gettingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio253130.this.removeDialog(3);
                    Radio253130.this.setTrackInfo(trackItem, shoutcastInfo);
                    Radio253130.this.trackInfoScrollY = 0;
                    Radio253130.this.showingTrackInfo = true;
                    Radio253130.this.showDialog(2);
                    Radio253130.this.differsFromLastBadHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Applies the order to both the activity's and the service's playlist, and stores its enum
     * name under "PLAYLIST_MODE", which currentPlayOrder reads first. The toast appears only for a
     * non-empty message, so menu calls pass null to stay silent.
     */
    private void setPlayOrder(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Follows the same pattern as setPlayOrder for repeat mode. The service is updated through
     * setRepeatMode and the local playlist directly, and the name is stored under "REPEAT_MODE"
     * for getStoredRepeatMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    private void setTrackInfo(final AudioItem trackItem, final ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        // The comparison with ShoutcastInfo.empty() is by reference, so only that shared empty
        // instance counts as no information. With data, the title gains the stream's song title
        // after a blank line, and the stream text lists status, listeners, peak, maximum and
        // bitrate, one per line.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            final String property = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = trackItem.title + property + property + shoutcastInfo.getSongTitle();
            }
            else {
                this.trackInfoTitle = trackItem.title;
            }
            shoutcastText = this.getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property
                    + this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + property
                    + this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + property
                    + this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + property
                    + this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }
        else {
            this.trackInfoTitle = trackItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always cleared here. onPrepareDialog therefore hides those
        // sections, and only title, stream text and description can appear.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = trackItem.description;
    }

    /**
     * False for a null uri, so a live stream without a uri shows empty stream info instead of
     * starting a fetch.
     */
    private boolean differsFromLastBadHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * True only with a bound cache service and a non-empty name whose resolved path exists on
     * disk. CacheSyncTask uses it to check that a cached file is still present.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Exactly one of play and pause is visible when both exist. Pause shows only when the service
     * is playing and holds this playlist, so while another playlist plays, this screen still
     * offers play. The buttons are looked up when not yet cached.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * First step of setting a sound when settings cannot be written. OK opens the system screen
     * that grants this package write-settings access, using request code 50. onActivityResult then
     * checks again and continues with applySoundWithPermission. Any other outcome clears the
     * pending action.
     */
    private void requestWriteSettingsPermission(final int pendingRequestType, final int pendingRequestTrack) {
        this.pendingRequestType = pendingRequestType;
        this.pendingRequestTrack = pendingRequestTrack;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    default: {
                        Radio253130.this.pendingRequestType = -1;
                        Radio253130.this.pendingRequestTrack = -1;
                        break;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app472728"));
                        Radio253130.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case -2: {
                        Radio253130.this.pendingRequestType = -1;
                        Radio253130.this.pendingRequestTrack = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio253130.this.pendingRequestType = -1;
                Radio253130.this.pendingRequestTrack = -1;
            }
        });
    }

    /**
     * A single Toast is created on first use and then reused, with its text replaced for each
     * message. Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Gives the service a newly loaded playlist while keeping its place. When the service holds
     * this activity's own playlist object, only the player state is copied. When it holds another
     * object that is not isSameAs the new list, the service is left alone. Otherwise the service's
     * index is kept if its item still matches the service's current item; if not, that item is
     * found in the new list by identity, then by uri. For example, index 4 that no longer matches,
     * with the current uri at position 2 of the new list, gives index 2.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or outside the new list leaves the new list's current
                    // index unchanged.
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
     * The time view is looked up on first use and cached. Nothing happens if the layout has no
     * such view.
     */
    private void setTimeText(final String s) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(s);
        }
    }

    /**
     * A tint of -1 means deriving it from the text color of the toolbar theme; if that theme
     * attribute is missing, the previous tint stays. tintColorResolved is then recomputed against
     * the theme. The plain tint, not the resolved one, colors play, pause, stop, the title and the
     * time text.
     */
    private void applyToolbarColor(int tintColor) {
        if (tintColor == -1) {
            final int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                this.tintColor = tintColor;
            }
        }
        else {
            this.tintColor = tintColor;
        }
        this.tintColorResolved = this.tintColor;
        final int themeRes2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes2 != 0) {
            this.tintColorResolved = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeRes2), this.tintColor);
        }
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.tintColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.stop);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The checks run in order, and each failure shows a long toast and stops. They require mounted
     * storage, a playlist, a valid index and a track that is not a live stream, plus a phone radio
     * for type 1. SetRingtoneService does the work itself, given the item, the playlist folder and
     * the type.
     */
    private void setRingtone(final int track, final int ringtoneType) {
        final String externalStorageState = Environment.getExternalStorageState();
        if (!"mounted".equals(externalStorageState)) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem trackItem = null;
        if (this.playlist.isValidIndex(track)) {
            trackItem = this.playlist.getItem(track);
        }
        if (trackItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (trackItem.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!this.hasPhoneService() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_ITEM", trackItem);
        intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(intent);
    }

    /**
     * Keeps the text in statusText, which is saved with the instance state and compared with the
     * no_track string by the receivers.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Sets the playlist index, takes the item from the adapter, hands the playlist to the service
     * and starts the play action for that index. trackTitleView is cleared so the next
     * updatePlaybackUi reads the now-playing text again. If the service is not bound, the same
     * intent binds it and the connection callback refreshes the UI. Nothing is sent when the
     * adapter has no item there or the service is null.
     */
    private void playTrack(final int track) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(track);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (playlistAdapter != null) {
            trackItem = (AudioItem)playlistAdapter.getItem(track);
        }
        if (trackItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", track);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindingInProgress = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlaybackUi();
        }
    }

    /**
     * Turns a sound type into its display name for toasts. Only 1, 2 and 4 are accepted; any other
     * value throws IllegalArgumentException.
     */
    private String soundTypeName(final int ringtoneType) {
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resource arrays in the manager service. A skeleton playlist
     * (folder, play order, repeat OFF, class name as id) is placed with setCurrentPlaylist. The
     * intent names the files, titles, descriptions and types arrays, and SAVE_AFTER_EXPANDING asks
     * for the result to be saved. The refresh animation runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio253130.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio253130_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio253130/radio_playlist_472728_260045_253130";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.currentPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio253130_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID", R.array.Radio253130_track_files);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio253130_track_titles);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio253130_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio253130_track_types);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio253130_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or hands it the current playlist, then scrolls to the
     * "listIndex" row saved by savePlaylistState. Auto-play runs only once both playlist and
     * service exist. Returning early keeps the pending flags for the connection callback.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio253130));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        // Playback starts only when the service is stopped, or is paused on a different playlist,
        // so a playing track is not interrupted. The requested index is dropped even when it was
        // not played.
        if (this.autoPlayTrack >= 0) {
            final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        }
        else {
            if (!this.autoPlayFirst) {
                return;
            }
            final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrack(0);
            }
        }
        this.autoPlayFirst = false;
    }

    /**
     * A named preferences file, which every activity opening the same name shares, unlike the
     * per-activity getPreferences. It holds the repeat and play order settings.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("net.mivorio.dev260045.app472728.AudioActivity", 0);
    }

    /**
     * Returns the stored name, or OFF when nothing is stored. Enum.valueOf throws for an unknown
     * name.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        final SharedPreferences appPreferences = this.getAppPreferences();
        final String savedMode = appPreferences != null ? appPreferences.getString("REPEAT_MODE", null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Order of precedence is the stored "PLAYLIST_MODE", then the activity's playlist, then the
     * service, then SEQUENTIAL. A stored value always wins over the live playlists.
     */
    private Playlist.ShuffleMode currentPlayOrder() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final String savedMode = appPreferences.getString("PLAYLIST_MODE", null);
            if (savedMode != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
            }
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row to the activity's private preferences, along with the
     * playlist's player state and current index. refreshAdapter restores the row position.
     */
    private void savePlaylistState() {
        if (this.layoutManager == null) {
            return;
        }
        int findFirstCompletelyVisibleItemPosition;
        // -1 here means no row is fully visible, for example with an empty list, so row 0 is
        // stored instead.
        if ((findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
            findFirstCompletelyVisibleItemPosition = 0;
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences == null) {
            return;
        }
        final SharedPreferences.Editor edit = preferences.edit();
        if (edit == null) {
            return;
        }
        edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
        if (this.playlist != null) {
            edit.putString("playerState", this.playlist.playerState.name());
            edit.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        edit.commit();
    }

    /**
     * Means the service holds a playlist isSameAs this one, not that audio is playing. Most UI
     * updates and the audio receiver depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Also forces the time view visible, so stopping never leaves it hidden mid-blink. Nothing
     * happens before the time view has been found.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 there is no runtime check, so write access is assumed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * 0 is TelephonyManager.PHONE_TYPE_NONE. A missing manager is treated as having a phone, so
     * the ringtone entry stays offered.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * If the refresh action exists, its view is expanded now. Otherwise progressWhenReady records
     * the request, so onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        boolean progressWhenReady = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            progressWhenReady = false;
        }
        this.progressWhenReady = progressWhenReady;
    }

    /**
     * Zeroes the seek bar, looked up on first use, and resets the time text.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Acts only when the service holds this playlist. The title is set only while trackTitleView
     * is null, which playTrack and onStop arrange, so the text is not re-read on every refresh.
     * When playing, progressUpdater starts one second later.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist from its static current slot, so the playlist is placed there
     * before the SAVE intent starts.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio253130.PlaylistManager.action.SAVE", null, this, Radio253130_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio253130_playlist.json");
        Radio253130_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Negative positions are ignored; any other tapped row is played.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        eventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The entry's group id selects the action, and its item id carries the row position, which
     * onContextItemSelected reads back with getItemId. Group 6 is track info, 1 to 3 are the sound
     * types and 4 is share. The ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem trackItem = this.playlist.getItem(position);
            if (trackItem != null) {
                contextMenu.setHeaderTitle(trackItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio253130_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio253130.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. If write access is now available
     * and an action is pending, the storage step runs next; otherwise the pending action is
     * dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingRequestTrack != -1) {
                    this.applySoundWithPermission(this.pendingRequestType, this.pendingRequestTrack);
                }
            }
            else {
                this.pendingRequestType = -1;
                this.pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts at its current index, or 0 without a
     * playlist. Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles through OFF,
     * ONE_TRACK and ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                eventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service is on another playlist or unbound, previous and next only move the
            // local index and redraw the list; no playback starts.
            if (!this.isPlayingThisPlaylist()) {
                if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.next) {
            if (!this.isPlayingThisPlaylist()) {
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // currentPlayOrder returns the stored order first, so the toggle follows the saved
            // preference.
            if (this.currentPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlayOrder(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Without a playlist or a repeat mode the cycle starts from OFF, so the first tap
            // turns on ONE_TRACK.
            final Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id is the action. An id of -1 and unknown
     * groups go to the superclass. Sound groups first need write-settings access and then storage
     * access. A group whose playlist is missing or whose flag is off still returns true without
     * acting.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            case 1: {
                if (!this.ringtoneAllowed) {
                    break;
                }
                // With write access already present, this goes straight to the storage permission
                // step. Otherwise it asks for write access first and continues from
                // onActivityResult.
                if (this.canWriteSettings()) {
                    this.applySoundWithPermission(1, itemId);
                }
                else {
                    this.requestWriteSettingsPermission(1, itemId);
                }
                return true;
            }
            case 2: {
                if (!this.notificationAllowed) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.applySoundWithPermission(2, itemId);
                }
                else {
                    this.requestWriteSettingsPermission(2, itemId);
                }
                return true;
            }
            case 3: {
                if (!this.alarmAllowed) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.applySoundWithPermission(3, itemId);
                }
                else {
                    this.requestWriteSettingsPermission(3, itemId);
                }
                return true;
            }
            case 4: {
                if (!this.shareAllowed) {
                    break;
                }
                Intent intent = null;
                if (this.playlist != null) {
                    final AudioItem trackItem = this.playlist.getItem(itemId);
                    if (trackItem != null) {
                        String s;
                        // The share text falls back to "listening to" the app name when the track
                        // yields none.
                        if ((s = this.describeTrack(trackItem)).length() == 0) {
                            s = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.colorIndex));
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", s);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent == null) {
                    return true;
                }
                this.startActivity(intent);
                return true;
            }
            // Stores the track and shows the progress dialog; onPrepareDialog for id 3 then starts
            // the matching fetch.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem trackItem = this.playlist.getItem(itemId);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        this.gettingTrackItem = trackItem;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // Downloads the track and then plays it. A PendingIntent carrying the play action, the
            // index, the playlist id and a load intent for the saved playlist goes to the bound
            // cache service, or in a DOWNLOAD intent when the service is not bound. The two
            // PendingIntents use separate RequestCodes.next() values, so the system does not treat
            // them as the same PendingIntent.
            case 11: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem trackItem = this.playlist.getItem(itemId);
                // Nothing happens for missing, non-downloadable or live stream items.
                if (trackItem == null || !trackItem.isDownloadable() || trackItem.type.isLiveStream()) {
                    return true;
                }
                final int requestCode = RequestCodes.next();
                final Playlist targetPlaylist = this.playlist;
                final String title = trackItem.title;
                final Intent playIntent = new Intent("net.mivorio.dev260045.app472728.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                if (targetPlaylist != null) {
                    playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_ID", targetPlaylist.id);
                }
                playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_MANAGER_PREFIX", Radio253130_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TITLE", title);
                }
                final Intent loadIntent = Radio253130_PlaylistManager.loadIntent(this, "Radio253130_playlist.json");
                playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (service != null) {
                    if (this.audioCacheService != null) {
                        this.audioCacheService.startDownload(trackItem.uri, false, true, service);
                    }
                    else {
                        final Intent downloadIntent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", trackItem.uri);
                        downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY_INTENT", service);
                        this.startService(downloadIntent);
                    }
                    eventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
            }
            // Downloads without auto-play, through the bound cache service or through a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem trackItem = this.playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(trackItem.uri);
                        }
                        else {
                            final Intent downloadIntent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service; otherwise nothing happens.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem trackItem = this.playlist.getItem(itemId);
                    if (trackItem != null) {
                        this.audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                eventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause acts only when the row is this playlist's current track in the service, and
            // stop below uses the same test.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            // Resets the saved progress of the row's uri to 0, stopping playback first when the
            // row is the service's current track. The list is redrawn only if something changed,
            // which needs a bound cache service or the current track.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached copy through the bound service, or by a DELETE intent when the
            // service is not bound.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem trackItem = this.playlist.getItem(itemId);
                    if (trackItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(trackItem.uri);
                        }
                        else {
                            final Intent deleteIntent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", trackItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                return true;
            }
        }
        return true;
    }

    /**
     * Builds the controls and the list, restores saved state, then decides where the playlist
     * comes from. When the manager is idle, an expandable playlist is loaded asynchronously, and a
     * fixed one is built from the resource arrays and shown at once. When the manager is busy, its
     * pending broadcast supplies the playlist, and only the flags and the refresh animation are
     * set here.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio253130_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout instead of
            // taking one from the stub.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.colorIndex == -1) {
            this.colorIndex = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo = false;
        // A saved bundle means the activity is being recreated. The info dialog state, texts,
        // title and refresh flags come back, and a track whose info was still being fetched also
        // counts as restoring the dialog.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.gettingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        // The launching intent's auto-play track is read only on a fresh start, so recreation does
        // not replay it.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        if (!Radio253130_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio253130_track_types, R.array.Radio253130_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // The load normally accepts a saved playlist up to one day old: 86,400,000 ms = 24
                // × 60 × 60 × 1000. It passes 0 instead while the track info dialog is open or
                // being restored.
                this.startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio253130/radio_playlist_472728_260045_253130";
                final Playlist.PlaylistBuilder loadedBuilder = builder.addTracks(this, R.array.Radio253130_track_files, R.array.Radio253130_track_titles, R.array.Radio253130_track_descriptions, R.array.Radio253130_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = this.currentPlayOrder();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                loadedBuilder.id = this.getClass().getName();
                this.playlist = loadedBuilder.build();
                this.refreshAdapter();
            }
        }
        else {
            if (bundle == null) {
                // On a fresh start during a running load, the flags are recomputed from the
                // resource arrays so the refresh entry is offered.
                this.refreshNeeded = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio253130_track_types, R.array.Radio253130_track_files));
            }
            // If an expansion is under way, the refresh animation is requested; the EXPANDED or
            // error broadcast stops it.
            if (Radio253130_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarColor take the tint from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        this.applyToolbarColor(-1);
    }

    /**
     * Dialog 3 is the indeterminate progress dialog; cancelling it cancels the fetch and forgets
     * the track. Dialog 2 is the track info dialog. Its view is kept in trackInfoView so
     * onPrepareDialog can fill it each time it is shown, and closing it clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Radio253130.this.metadataTask != null) {
                            Radio253130.this.metadataTask.cancel(true);
                            Radio253130.this.metadataTask = null;
                            Radio253130.this.gettingTrackItem = null;
                            Radio253130.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Radio253130.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio253130.this.showingTrackInfo = false;
                    }
                }).create();
            }
        }
    }

    /**
     * 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share stays in the toolbar. The refresh entry
     * survives only when refreshNeeded is set, and it is kept in refreshMenuItem for the
     * animation; a request made before the menu existed starts it here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch and drops the service reference; unbinding already happens in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.gettingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the scroll position before rebuilding the list from resources.
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                eventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // With a current track in the service, the share text is its now-playing text plus the
            // uri for remote items; the text is left out when it equals the no_track string.
            // Without one, the playlist's current item is described. When neither yields text, the
            // app name is used.
            case R.id.share: {
                String s = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = this.describeTrack(this.playlist.getCurrentItem());
                }
                String string;
                if ((string = s).length() == 0) {
                    string = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.colorIndex));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", string);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the scroll position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; each of artist, album, year, stream and
     * description is shown or hidden together with its heading and divider. Dialog 3 starts the
     * fetch for gettingTrackItem: StreamInfoTask2 with the uri for live streams, AssetInfoTask
     * with an opened file descriptor for assets, and StreamInfoTask with the uri otherwise.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filled only while showingTrackInfo is set, which showTrackInfo or the restored state
            // provides.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, so the scroll
                        // view can lay out the new text before scrolling.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio253130.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem gettingTrackItem = this.gettingTrackItem;
            if (gettingTrackItem != null) {
                if (gettingTrackItem.type.isLiveStream()) {
                    // A live stream whose uri matches lastBadHtml skips the fetch and shows empty
                    // stream information.
                    if (this.differsFromLastBadHtml(gettingTrackItem.uri)) {
                        this.gettingTrackItem = gettingTrackItem;
                        final Radio253130StreamInfoListener streamInfoCallback = new Radio253130StreamInfoListener(this, gettingTrackItem);
                        final StreamInfoTask2 streamInfoTask2 = new StreamInfoTask2(streamInfoCallback);
                        this.metadataTask = streamInfoTask2;
                        streamInfoTask2.execute(new String[] { gettingTrackItem.uri });
                        return;
                    }
                    this.showTrackInfo(gettingTrackItem, ShoutcastInfo.empty());
                    return;
                }
                this.gettingTrackItem = gettingTrackItem;
                final Radio253130TrackInfoCallback metadataCallback = new Radio253130TrackInfoCallback(this, gettingTrackItem);
                if (gettingTrackItem.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(metadataCallback);
                    this.metadataTask = assetInfoTask;
                    try {
                        final String path = gettingTrackItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset paths are taken relative to the playlist folder when it is
                        // non-empty. AssetManager.openFd throws for assets stored compressed, and
                        // that failure is reported through Radio253130ShowInfoRunnable.
                        final String s = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(s) });
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.metadataTask = null;
                        this.gettingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio253130ShowInfoRunnable(this, gettingTrackItem));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are fetched by uri through
                // StreamInfoTask, with the same callback.
                final StreamInfoTask streamInfoTask = new StreamInfoTask(metadataCallback);
                this.metadataTask = streamInfoTask;
                streamInfoTask.execute(new String[] { gettingTrackItem.uri });
                return;
            }
            // With no stored track Radio253130ErrorRunnable is posted instead of starting a task.
            if (this.handler != null) {
                this.handler.post(new Radio253130ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the pending types set by applySoundWithPermission; a granted result
     * sets the matching sound type 1, 2 or 4 for the pending track. The pending action is cleared
     * afterwards, whatever the request code or outcome.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRequestTrack, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRequestTrack, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRequestTrack, 4);
                }
                break;
            }
        }
        this.pendingRequestType = -1;
        this.pendingRequestTrack = -1;
    }

    /**
     * When returning to an expandable playlist, the ad is refreshed and the manager status decides
     * what happens. EXPANDED rebuilds the list again, SAVED reloads it with a one-day maximum age,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio253130_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the info dialog state and texts, the refresh flags and the title. The scroll offset
     * is read from the live dialog view and written only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService with a START action and AudioCacheService, unless each is already bound
     * or binding. It then registers receivers for playback, ringtone and playlist broadcasts with
     * the local broadcast manager. updatePlaybackUi uses whatever service reference is held now;
     * the connection callback refreshes again once the bind completes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindingInProgress) {
            this.bindingInProgress = true;
            final Intent intent = new Intent("net.mivorio.dev260045.app472728.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound && !this.cacheBinding) {
            this.cacheBinding = true;
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472728.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("net.mivorio.dev260045.app472728.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("net.mivorio.dev260045.app472728.Radio253130.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("net.mivorio.dev260045.app472728.Radio253130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("net.mivorio.dev260045.app472728.Radio253130.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("net.mivorio.dev260045.app472728.Radio253130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("net.mivorio.dev260045.app472728.Radio253130.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        this.updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters the receivers. The cached title and seek
     * bar views are dropped so they are looked up again, and the refresh animation stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio253130_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        if (this.serviceBound || this.bindingInProgress) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindingInProgress = false;
        }
        if (this.cacheBound || this.cacheBinding) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The blinker is started again from the service connection while the service is paused.
        this.stopBlinking();
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A toolbar color of -1 leaves the control background unchanged. The text color then becomes
     * the control tint, where -1 means deriving it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    static {
        // Runs once when the class loads, so every instance shares the same checker.
        Radio253130.initialized = true;
        Radio253130.parentChecker = new MivorioActivity.ParentChecker();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app472728.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles manager results. LOADED and EXPANDED replace the playlist with the manager's current
     * one, re-apply the stored repeat mode and play order, reconcile it with the service and
     * refresh the list. LOADED also saves the playlist and restarts blinking if the service is
     * paused. NOT_LOADED rebuilds the list through expandPlaylist. An ERROR with status
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app472728.Radio253130.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be computed before the playlist is replaced. It checks whether the
                // service has no playlist or one isSameAs the old list; only then is the service
                // given the new list.
                final boolean serviceUsesPlaylist = Radio253130.this.audioService != null && (Radio253130.this.audioService.getPlaylist() == null || Radio253130.this.audioService.getPlaylist().isSameAs(Radio253130.this.playlist));
                final Playlist.RepeatMode repeatMode = Radio253130.this.getStoredRepeatMode();
                final Playlist.ShuffleMode currentPlayOrder = Radio253130.this.currentPlayOrder();
                final Playlist loaded = Radio253130_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio253130.this.playlist = loaded;
                    Radio253130.this.playlist.repeatMode = repeatMode;
                    Radio253130.this.playlist.shuffleMode = currentPlayOrder;
                    Radio253130.this.syncServicePlaylist(Radio253130.this.playlist);
                    Radio253130.this.refreshAdapter();
                    Radio253130.this.savePlaylist();
                    if (serviceUsesPlaylist) {
                        Radio253130.this.audioService.setPlaylist(Radio253130.this.playlist);
                        Radio253130.this.audioService.playerType = 3;
                    }
                    Radio253130.this.updatePlaybackUi();
                    if (Radio253130.this.audioService != null && Radio253130.this.isPlayingThisPlaylist() && Radio253130.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio253130.this.startBlinking();
                    }
                }
                return;
            }
            if ("net.mivorio.dev260045.app472728.Radio253130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio253130.this.expandPlaylist();
                return;
            }
            if ("net.mivorio.dev260045.app472728.Radio253130.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean serviceUsesPlaylist = Radio253130.this.audioService != null && (Radio253130.this.audioService.getPlaylist() == null || Radio253130.this.audioService.getPlaylist().isSameAs(Radio253130.this.playlist));
                final Playlist.RepeatMode repeatMode = Radio253130.this.getStoredRepeatMode();
                final Playlist.ShuffleMode currentPlayOrder = Radio253130.this.currentPlayOrder();
                final Playlist expanded = Radio253130_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Radio253130.this.playlist = expanded;
                    Radio253130.this.playlist.repeatMode = repeatMode;
                    Radio253130.this.playlist.shuffleMode = currentPlayOrder;
                    Radio253130.this.syncServicePlaylist(Radio253130.this.playlist);
                    Radio253130.this.refreshAdapter();
                    if (serviceUsesPlaylist) {
                        Radio253130.this.audioService.setPlaylist(Radio253130.this.playlist);
                        Radio253130.this.audioService.playerType = 3;
                    }
                }
                // The animation stops even when the manager supplied no playlist.
                Radio253130.this.stopRefreshAnimation();
                return;
            }
            if (!"net.mivorio.dev260045.app472728.Radio253130.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "net.mivorio.dev260045.app472728.Radio253130.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // PlaylistStatus.valueOf throws for a status string that is not a constant
                    // name.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Radio253130.this.stopRefreshAnimation();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. State changes update the
     * title, buttons, blink and progress, then redraw the list so the rows reflect the new state.
     * Position changes update the bar and time, text changes update the title, and errors show
     * their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio253130.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing shows pause at once and zeroes the progress before playback
                    // begins.
                    case Preparing: {
                        if (Radio253130.this.audioService != null) {
                            Radio253130.this.setTrackTitle(Radio253130.this.audioService.getNowPlayingText());
                        }
                        Radio253130.this.updatePlayPauseButtons(true);
                        Radio253130.this.stopBlinking();
                        if (Radio253130.this.seekBar != null) {
                            Radio253130.this.seekBar.setProgress(0);
                        }
                        Radio253130.this.setTimeText("0:00");
                        break;
                    }
                    // When playback stops, a title other than the no_track text is blanked.
                    case Stopped: {
                        Radio253130.this.resetProgress();
                        Radio253130.this.updatePlayPauseButtons(false);
                        Radio253130.this.stopBlinking();
                        if (Radio253130.this.statusText != null && !Radio253130.this.statusText.equals(Radio253130.this.getString(R.string.no_track))) {
                            Radio253130.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio253130.this.updatePlaybackUi();
                        Radio253130.this.updatePlayPauseButtons(true);
                        Radio253130.this.stopBlinking();
                        break;
                    }
                    // Paused shows play and makes the time blink.
                    case Paused: {
                        Radio253130.this.updatePlayPauseButtons(false);
                        Radio253130.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Radio253130.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio253130.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    Radio253130.this.seekBar.setProgress(intExtra);
                    Radio253130.this.setTimeText(TimeFormatter.format(intExtra));
                    return;
                }
                Radio253130.this.setTimeText(TimeFormatter.format(intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0)));
                return;
            }
            // Empty text becomes the no_track string. Non-empty text is blanked while the service
            // is stopped and the current title is not no_track, so a stopped player shows no
            // title.
            if ("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusText = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.NOW_PLAYING_TEXT");
                if (statusText != null && statusText.length() != 0) {
                    if (Radio253130.this.audioService != null && Radio253130.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio253130.this.statusText != null && !Radio253130.this.statusText.equals(Radio253130.this.getString(R.string.no_track))) {
                        statusText = "";
                    }
                }
                else {
                    statusText = Radio253130.this.getString(R.string.no_track);
                }
                Radio253130.this.setTrackTitle(statusText);
                return;
            }
            if (!"net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED".equals(action) && "net.mivorio.dev260045.app472728.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio253130.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Runs off the UI thread after the cache service binds, and brings cache entries in line with
     * the files on disk and the service state. It reads the activity's fields directly and checks
     * isCancelled before each item so onStop can end it. It returns whether anything changed, and
     * onPostExecute redraws the list only for a true result that was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio253130 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean storageAvailable = NetworkState.isCachingAllowed();
                final boolean networkAvailable = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    final boolean playingThis = playlist.isSameAs(this.activity.audioService.getPlaylist());
                    final AudioItem currentItem = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            final String path = trackItem.uri;
                            final boolean isCurrent = trackItem.isSameAs(currentItem);
                            // An item marked downloaded loses the flag when its file is gone or
                            // caching is not allowed. An item in DOWNLOADED state without the flag
                            // gains it when the file exists; otherwise its state falls back to
                            // NONE.
                            if (this.activity.audioCacheService.containsItem(path)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(path);
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.path))) {
                                        this.activity.audioCacheService.setDownloaded(path, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.path)) {
                                        this.activity.audioCacheService.setDownloaded(path, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued downloadable items resume when downloads are allowed.
                                // Items still marked PLAYING or STREAMING that are not the
                                // service's current track become STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(trackItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused, and no change otherwise.
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState status;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(path, status);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the downloaded flags are reconciled; playing
                    // states are left as they are.
                    final int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            final String path = trackItem.uri;
                            if (this.activity.audioCacheService.containsItem(path)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(path);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.path)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(path, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.path)) {
                                        this.activity.audioCacheService.setDownloaded(path, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            // Boxed result read by onPostExecute to decide whether to redraw the list.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean result = (Boolean)o;
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
