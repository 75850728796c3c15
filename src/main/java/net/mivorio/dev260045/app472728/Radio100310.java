/*
 * Shows a radio playlist in a RecyclerView and controls playback by sending intents to a bound
 * AudioService, while a bound AudioCacheService tracks the download and play state of each track.
 * onCreate builds the playlist from resource arrays, or asks the playlist manager service to load
 * or expand a saved one; the manager answers through local broadcasts that swap in the new list
 * and pass it to the player. onStart binds both services and registers the broadcast receivers,
 * and onStop may save the list, then unbinds and unregisters, so the service fields are live only
 * between the two. Player broadcasts update the title, elapsed time, seek bar and play/pause
 * buttons. A context menu on each row sets sounds, shares, shows track info through managed
 * dialogs or manages downloads.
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
 * Radio activity: lists the radio playlist and controls playback through the audio service.
 */
@SuppressWarnings(value = {"unused", "SameParameterValue"})
public class Radio100310 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    // Reported by getActivityTypeForAnalytics and used to build the analytics event name.
    private static final String ACTIVITY_TYPE = "Radio";

    // Parcel keys
    private static final String PARCEL_PREFIX = "net.mivorio.dev260045.app472728.";

    // SharedPreferences file name and keys
    private static final String ACTIVITY_PREFS = PARCEL_PREFIX + "AudioActivity";
    // Keys in the ACTIVITY_PREFS file. setShuffleMode and setRepeatMode store enum names under
    // them, and getShuffleMode and getStoredRepeatMode read those names back.
    private static final String PREFS_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    // SharedPreferences keys for this activity
    private static final String PREFS_PLAYER_STATE = "playerState";
    // Keys in the activity's own preferences, written by savePlaybackPosition;
    // refreshPlaylistAdapter reads the scroll position back.
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    private static final String PREFS_SCROLL_POSITION = "listIndex";

    // Decides whether a parent activity can be reached from this one
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Instance state keys
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    // Saved in onSaveInstanceState and read back in onCreate, so the refresh item and its pending
    // animation survive recreation.
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATUS_BAR_TEXT = "StatusText";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    // Save track info state for screen rotation
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    // Keep the track info dialog contents and a running fetch across recreation.
    // GETTING_TRACK_INFO holds the item being fetched as a Parcelable.
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    // Dialog IDs
    private static final int CANCELABLE_PROGRESS_DIALOG = 3;
    // IDs for the managed dialogs. onCreateDialog builds each one, onPrepareDialog fills it on
    // every showDialog, and removeDialog forces a rebuild.
    private static final int TRACK_INFO_DIALOG = 2;

    private static boolean sEnabled = true;
    // Overwritten in onStart from PodcastPreferences.
    private PlayerType playerMode = PlayerType.STREAM;

    // View state
    private int themeColor = -1 ^ (1 << 29);
    private int themeAccentColor = -1 ^ (1 << 29);
    // Last swatch color from onToolbarSwatchReady, painted on the control bar background.
    private int toolbarSwatchColor;

    // Service connection state
    private AudioService audioService;
    // The activity's playlist. onServiceConnected may swap in the service's matching object, and
    // the manager receiver swaps in loaded or expanded lists.
    private Playlist playlist;
    // serviceBound is set in onServiceConnected and serviceBindRequested when the bind is sent.
    // onStop unbinds if either one is set and then clears both.
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    // Can set sounds to ringtone/alarm/notification
    private boolean canSetRingtone = false;
    // These flags, together with canSetRingtone, gate the sound entries in onCreateItemContextMenu
    // and the matching handlers in onContextItemSelected. While they are false, those entries are
    // not added.
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;

    // Can share song
    private boolean canShare = true;
    // Read in onCreateOptionsMenu to pin the share item in the action bar or to remove it.
    private boolean showShareAction = true;

    // Each receiver is non-null exactly while it is registered: onStart creates and registers it,
    // and onStop unregisters it and sets it to null.
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    // UI references
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // refreshMenuItem is set only while the menu has a refresh item. refreshAnimating remembers an
    // animation requested before that item existed, and refreshNeeded says whether the item
    // belongs in the menu.
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean refreshNeeded;

    private boolean retainingConfig;

    // True when the resource arrays describe a playlist that the manager must expand. It decides
    // how the list is loaded, saved and refreshed.
    private boolean playlistExpandable;
    private Toast toast = null;

    // Asks for the first track to play once the service and the playlist are both ready; it is
    // cleared when acted on.
    private boolean pendingAutoPlay;

    // Visibility that the blink timer applies to the time view on its next tick.
    private boolean blinkVisible = false;

    // Track information dialog state
    boolean showingTrackInfo;
    // Content view of the track info dialog, inflated once in onCreateDialog and read by
    // onPrepareDialog and onSaveInstanceState.
    private View trackInfoView;
    // Scroll offset of the description, saved from the live view and restored by onPrepareDialog.
    int trackInfoScrollY;
    // Track whose info is being fetched. It is set before the progress dialog is shown and cleared
    // when the fetch ends or is cancelled.
    AudioItem gettingTrackItem;

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Track information progress dialog and task state
    private CacheSession seekTracker;
    // Running info fetch. It is cancelled from the progress dialog's cancel handler or in
    // onDestroy.
    MetadataTask trackInfoTask;
    // Cache reconciliation task. It starts on each cache service connection and is cancelled in
    // onStop.
    private CacheUpdateTask trackCacheTask;
    // Last title text shown. It is kept for instance state and for the no_track comparisons in the
    // player receiver.
    private String statusText;

    // Compared with a live stream's URI to decide whether its info is fetched again. It is
    // volatile, so a write on any thread is visible to the others.
    volatile String lastFetchedHtml;

    // String resource ID of the app name. It is looked up once in onCreate and used by the share
    // fallbacks.
    int appNameRes = -1;
    private int lastRotation = -1;
    // Row to play, taken from the launch intent's AutoPlayTrack extra. A value of -1 means none,
    // and the field is reset to -1 after use.
    private int autoPlayTrackIndex = -1;

    // Sound request type (1 ringtone, 2 notification, 3 alarm) and the track index waiting on a
    // permission answer. Both are -1 when nothing is pending.
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    // Misc constants
    private static final int TRACK_TIME_UPDATE_MSECS = 1000;
    // Shown whenever the service reports no position (-1) or playback is reset.
    private static final String UNKNOWN_TRACK_TIME = "0:00";

    // Audio service connection and state
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs on each bind. It takes the service from the binder's reference, redraws the
        // controls, restarts blinking if this playlist is paused, then reconciles the playlists
        // and handles any autoplay.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            syncPlaybackUi();

            // Restart blinking once sync is done, if necessary
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // When the service already holds the same playlist, its object is adopted, so
                    // the current index and state come from the service. A different non-empty
                    // service list is left untouched, and this list is not handed over.
                    if (playlist.isSameAs(serviceList)) {
                        // Restore playlist list position from the one that exists
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // No playlist in service, set the one we've got
                    audioService.setPlaylist(playlist);
                    // Marks the service with player type 3, the same value that this activity
                    // sends as PLAYER_TYPE in its start and play intents.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A row from the launch intent takes priority over pendingAutoPlay. Returning here
                // skips the first-track autoplay below.
                if (autoPlayTrackIndex >= 0) {
                    playPlaylistTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                    return;
                }
                if (pendingAutoPlay) {
                    // Auto play first track
                    playPlaylistTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its last reference, and
            // playPlaylistTrack uses that state to notice that it must bind again.
            serviceBound = false;
        }
    };

    // Audio cache service connection and state
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Each connection reloads the cache data and starts a CacheUpdateTask to bring the row
        // states in line.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio100310_cache.dat");

            // The task is kept in trackCacheTask so that onStop can cancel it.
            trackCacheTask = new CacheUpdateTask();
            trackCacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared here; onStop still unbinds because cacheBinding stays
            // set.
            cacheBound = false;
            seekTracker = null;
        }
    };

    // Audio cache service
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBinding;

    // Blink/flash timer
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                // Each tick flips the visibility, so the time text flashes. stopBlinking forces
                // the view visible again when the flashing ends.
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Track progress timer
    private final Handler handler = new Handler();
    // Polls the service for the playback position and re-posts itself every
    // TRACK_TIME_UPDATE_MSECS (1000 ms), but only while the service reports playing, so the loop
    // ends on its own at pause or stop. A position of -1 shows 0:00. It posts through the seek bar
    // when one is cached, and through the time view otherwise.
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText(UNKNOWN_TRACK_TIME);
                    }
                    if (audioService.isPlaying())
                    {
                        // Update progress
                        seekBar.postDelayed(progressRunnable, TRACK_TIME_UPDATE_MSECS);
                    }
                }
                else
                {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText(UNKNOWN_TRACK_TIME);
                    }
                    if (audioService.isPlaying())
                    {
                        // Update progress
                        timeCurrentView.postDelayed(progressRunnable, TRACK_TIME_UPDATE_MSECS);
                    }
                }
            }
        }
    };

    // --- Methods ---

    private String buildNowPlayingText(AudioItem track)
    {
        // Builds "Title (Artist, Album, Year)", leaving out empty parts. For example, title "Song"
        // with year "1999" only gives "Song (1999)". With no title the URI is used alone. A null
        // track, or one with neither, gives an empty string.
        String title = "";
        if (track != null)
        {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                title = trackTitle;
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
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
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // A remote track gets its URI appended after a space, so a remote track titled
                // "Song" with no metadata becomes "Song <uri>". This happens only on the titled
                // branch.
                if (track.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
            }
            else
            {
                String uri = track.uri;
                if (uri != null && uri.length() > 0)
                {
                    title = track.uri;
                }
            }
        }
        if (title.length() == 0)
        {
            return "";
        }
        // The assembled text becomes the argument of the listening_to string resource. Callers
        // test for the empty return to fall back to the app name.
        return getString(R.string.listening_to, title);
    }

    // Second stage of setting a track as ringtone, notification or alarm sound. requestType 1, 2
    // or 3 picks the RingtoneManager type, and permType carries the track index, as
    // onContextItemSelected and onActivityResult pass it. Both are parked in the pending fields
    // first, because a permission answer arrives later in onRequestPermissionsResult.
    private void applySoundWithStoragePermission(final int requestType, final int permType) {
        pendingPermissionRequest = requestType;
        pendingPermissionType = permType;

        // Without the storage write permission, the runtime permission flow runs with requestType
        // as the request code. onRequestPermissionsResult maps that code back to the sound type.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When Android says a rationale is due, the explanation dialog comes first. OK
            // requests the permission, while Cancel, back or any other button clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio100310.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // The permission is already held, so the sound is applied at once. Request types
            // outside 1 to 3 do nothing, but they still clear the pending state.
            switch (requestType) {
                case 1:
                    setSoundAs(permType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSoundAs(permType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSoundAs(permType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    // Asks the playlist manager service to load the saved playlist file, passing maxAgeMillisecs
    // through unchanged; callers use 86400000 or 0. The receiver registered in onStart handles the
    // manager's PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
    private void requestPlaylistLoad(long maxAgeMillisecs)
    {
        Intent loadIntent = new Intent("net.mivorio.dev260045.app472728.Radio100310.PlaylistManager.action.LOAD",
                null, this, Radio100310_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio100310_playlist.json");
        loadIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(loadIntent);
    }

    // Both buttons share one click listener, which tells them apart by its which argument. The
    // cancel listener covers dismissal by back press.
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder alertBuilder =
                new android.support.v7.app.AlertDialog.Builder(this);

        alertBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = alertBuilder.create();
        dialog.show();
    }

    // Fills the track info fields from the track and the optional Shoutcast data, then opens the
    // info dialog. The task and item fields are cleared at once. The UI work is posted to the
    // handler created with the activity, so it runs on the main thread whichever thread calls this
    // method.
    void showTrackInfo(final AudioItem track, final ShoutcastInfo sci)
    {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // rebuilds it and onPrepareDialog starts a fresh fetch.
                    removeDialog(CANCELABLE_PROGRESS_DIALOG);

                    String shoutCast = "";
                    // A null value, or the shared empty ShoutcastInfo compared by reference, means
                    // there is no stream data. The title is then the track title alone, and the
                    // empty Shoutcast text hides that section in onPrepareDialog.
                    if (sci != null && sci != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (sci.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + newline + newline + sci.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // Builds five lines separated by the platform line separator: online or
                        // offline status, current and unique listeners, peak, maximum and bitrate.
                        // The stream's song title, when present, goes two line breaks below the
                        // track title.
                        shoutCast = getString(sci.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        shoutCast += getString(R.string.metadata_current_listeners, sci.currentListeners, sci.uniqueListeners) + newline;
                        shoutCast += getString(R.string.metadata_peak_listeners, sci.peakListeners) + newline;
                        shoutCast += getString(R.string.metadata_max_listeners, sci.maxListeners) + newline;
                        shoutCast += getString(R.string.metadata_bitrate, sci.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                    }
                    trackInfoShoutcast = shoutCast;
                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // sections in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // view only while it is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isDifferentFromLastHtml(track.uri);
                }
            });
        }
    }

    /**
     * Returns true if the given value is not null and differs from the last fetched one.
     */
    private boolean isDifferentFromLastHtml(String html)
    {
        return html != null && !html.equals(lastFetchedHtml);
    }

    /**
     * Stores the shuffle mode in the playlists and the preferences and shows the optional message.
     * @param mode New shuffle mode
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        // The service may hold its own Playlist object, so the mode is written to both lists. It
        // is then stored as the enum name, which getShuffleMode turns back into a mode with
        // valueOf.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFS_SHUFFLE_MODE, mode.name());
                // commit writes synchronously. The toast shows only for a non-empty message, so
                // menu callers pass null to stay silent.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    // Follows the same pattern as setShuffleMode for the repeat mode, except that the service
    // receives it through setRepeatMode instead of through its playlist. getStoredRepeatMode reads
    // the stored name back.
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    // Shows exactly one of play and pause. Pause shows only when playing is true and the service
    // holds this playlist; a playing service on another playlist still shows play here. The
    // buttons are looked up lazily and skipped if the layout lacks them.
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPlay = !playing || !isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPlay ? View.VISIBLE : View.GONE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPlay ? View.GONE : View.VISIBLE);
        }
    }

    // True only when the cache service is bound, the path is non-empty and a file exists at the
    // path the service resolves. It is called from the background CacheUpdateTask.
    private boolean cacheFileExists(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    // Hands the given playlist to the service, keeping the position of the track the service is on
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                // If the service holds the activity's current playlist object, compared by equals,
                // no index is carried over; only the state is copied and the list handed on.
                if (!serviceList.equals(playlist))
                {
                    // A service list that is not the same playlist as the new one is left alone,
                    // and the new list is not handed over.
                    if (!serviceList.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int playIndex = serviceList.getCurrentIndex();
                    // The service list's index is trusted only if it points at the item the
                    // service is on. Otherwise the current item is looked up in the new list,
                    // first as an item and then by URI. The result is -1 when both lookups fail or
                    // the service has no current item.
                    if (playIndex == -1 || !AudioItem.areSame(serviceList.getItem(playIndex), audioService.getCurrentItem()))
                    {
                        AudioItem playItem = audioService.getCurrentItem();
                        if (playItem != null) {
                            playIndex = newPlaylist.indexOf(playItem);
                            if (playIndex == -1) {
                                playIndex = newPlaylist.indexOfUri(playItem.uri);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(playIndex)) {
                        newPlaylist.setCurrentIndex(playIndex);
                    }
                }
                // The service's playback state is copied onto the new list, so
                // savePlaybackPosition later stores that state.
                newPlaylist.playerState = audioService.getState();
            }
            // When the service has no list, the new one is handed over directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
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
        setCurrentTimeText(UNKNOWN_TRACK_TIME);
    }

    private void startBlinking()
    {
        if (blinkHelper != null)
        {
            blinkHelper.start();
        }
    }

    // The blink timer can leave the time hidden mid-cycle, so stopping forces it visible again.
    // Nothing happens if the time view was never looked up.
    private void stopBlinking()
    {
        if (blinkHelper != null && timeCurrentView != null)
        {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Lowercases ACTIVITY_TYPE and appends a suffix, giving "radio_event".
    private static String getAnalyticsEventName()
    {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    // Handles the control bar. Play hands the activity playlist to the service and requests the
    // list's current index, or 0 without a list. Pause and stop only send the matching service
    // action. Previous and next go through the service when it holds this playlist; otherwise they
    // move the list's cursor locally and redraw the rows.
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The list is handed over first, so the TRACK_INDEX in the play intent refers
                    // to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackNumber = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", trackNumber);
                    playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);

                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Switch shuffle modes
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // The current mode comes from getShuffleMode, so the stored preference
                    // decides. SEQUENTIAL switches to SHUFFLE, and any other mode switches back to
                    // SEQUENTIAL.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Switch repeat modes
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing list or mode counts
                // as OFF, so the first tap gives ONE_TRACK.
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
    }

    // A tap on a row starts that track. Negative positions, such as RecyclerView's NO_POSITION of
    // -1, are ignored.
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playPlaylistTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // The group ID of each entry selects its action, and the item ID carries the row position for
    // onContextItemSelected to read back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An
    // invalid position adds no entries.
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone needs both the flag and a device with a phone radio, the same test that
            // setSoundAs applies.
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Also records the text in statusText, which is saved across recreation and compared with the
    // no_track string by the player receiver.
    private void setTrackTitleText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    // Looks the view up lazily. onStop does not clear this reference, unlike trackTitleView and
    // seekBar.
    private void setCurrentTimeText(String text)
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

    // A swatch of -1 leaves the control bar background as it is. bodyTextColor is passed on, where
    // -1 means the color is taken from the toolbar theme.
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor)
    {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(bodyTextColor);
    }

    // themeColor comes from the given body text color, or from the toolbar theme's text color when
    // -1 is passed and such a theme exists; otherwise it keeps its previous value.
    // themeAccentColor becomes the theme's tint color, but only themeColor is applied to the
    // controls below.
    private void applyToolbarColor(int bodyTextColor)
    {
        if (bodyTextColor == -1) {

            // Get Toolbar theme and color
            int toolbarTheme = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int primaryTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = primaryTextColor;
            }
        } else {
            themeColor = bodyTextColor;
        }
        themeAccentColor = themeColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    themeColor);
            themeAccentColor = accentColor;
        }

        {
            // Uses fresh lookups instead of the cached button fields, so it works before those
            // fields are filled. SRC_IN recolors only the icon shapes.
            ImageView playButton = (ImageView) this.findViewById(R.id.play);
            if (playButton != null) {
                playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
            }
            ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
            if (pauseButton != null) {
                pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
            }

            TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
            if (trackTitle != null) {
                trackTitle.setTextColor(themeColor);
            }

            TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
            if (timeCurrent != null) {
                timeCurrent.setTextColor(themeColor);
            }

            ImageView stopButton = (ImageView) this.findViewById(R.id.stop);
            if (stopButton != null) {
                stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio100310_activity_title);
    }

    // Request code 50 comes from the write-settings screen opened by
    // requestWriteSettingsPermission. If the app may now write settings and a request is still
    // pending, the storage stage runs with the saved type and track; otherwise the pending request
    // is dropped.
    @Override
    protected void onActivityResult(int requestCode, int result, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSystemSettings())
            {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1)
                {
                    applySoundWithStoragePermission(pendingPermissionRequest, pendingPermissionType);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, result, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Inflates the radio controls, wires the buttons and restores the dialog and refresh state. It
    // then gets the playlist in one of three ways: wait for a busy playlist manager, ask the
    // manager to load a saved expandable list, or build a fixed list straight from resource
    // arrays. The services are bound later in onStart, and the list reaches the player in
    // onServiceConnected or in a manager broadcast.
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100310_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root ID instead of taking the
            // stub's.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Get UI elements that have click handlers and set up their click handlers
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

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameResId(this);
        }
        boolean autoRotate = false;
        boolean showTrackInfo = false;
        // On recreation the track info state comes back. A non-null fetch item means a fetch was
        // under way, which is recorded in autoRotate.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = showTrackInfo;

            lastFetchedHtml = savedInstanceState.getString(LAST_BAD7_HTML);

            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            autoRotate = gettingTrackItem != null;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // Restores the title text at once, before any service connects.
            statusText = savedInstanceState.getString(STATUS_BAR_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // The intent extras are read only on a fresh start, so a rotation does not start the track
        // again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // While the manager is loading or expanding, no new request is sent, and the activity
        // waits for its broadcast. On a fresh start it still works out whether the list is
        // expandable, so the refresh item appears. The animation runs only during an expansion.
        if (Radio100310_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100310_track_types, R.array.Radio100310_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio100310_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else
        {
            // An expandable playlist is loaded through the manager. Recreation with the info
            // dialog open or a fetch running passes 0 as the maximum age instead.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100310_track_types, R.array.Radio100310_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;

                // Saved playlists younger than one day are reused
                requestPlaylistLoad(showTrackInfo || autoRotate ? 0L : 86400000L);
            }
            else
            {
                // A fixed playlist is built from parallel resource arrays, using the class name as
                // its ID. The stored shuffle mode is applied, but repeat starts at OFF.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Radio100310/radio_playlist_472728_260045_100310";
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Radio100310_track_files, R.array.Radio100310_track_titles, R.array.Radio100310_track_descriptions, R.array.Radio100310_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.id = this.getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistAdapter();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout topAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, topAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Passing -1 takes the text color from the toolbar theme until a swatch arrives.
        applyToolbarColor(-1);
    }

    // Each dialog is built once here and filled by onPrepareDialog on every showDialog.
    // trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach its child
    // views.
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag on OK or cancel keeps onPrepareDialog from
                                // filling the view and is saved with the instance state.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }

            case CANCELABLE_PROGRESS_DIALOG:
            {
                // Track information fetch progress indicator (cancelable)
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the running fetch and forgets its
                        // item. removeDialog discards the dialog, so the next request builds a new
                        // one and starts a new fetch in onPrepareDialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;

                            removeDialog(CANCELABLE_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }

        }
        if (dialog == null)
        {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    // Share is pinned to the action bar when showShareAction is set, and removed otherwise. The
    // refresh item stays only when refreshNeeded is set. An animation requested before the menu
    // existed starts now that refreshMenuItem is known.
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                startRefreshAnimation();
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

        LinearLayout topAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, topAdLayout);
    }


    // Cancels any running info fetch and drops the service reference.
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    // Returns true for items handled here. Unhandled items go on to the superclass, and so do both
    // shuffle items after they have set the mode.
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh:
            {
                // Save current list position
                savePlaybackPosition();
                // The list position is saved first. The manager then rebuilds the playlist, and
                // the refresh animation runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING
                // broadcast arrives.
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // The repeat items work only with a playlist; without one they fall through to the
            // superclass.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.share:
            {
                String shareText = "";

                // Share text is chosen in this order: what the service is playing, with the URI
                // added for remote tracks; then the activity list's current item; then the
                // listening_to text with the app name. A service title equal to no_track is not
                // used.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // An empty result, for an item with neither title nor URI, triggers the
                    // app-name fallback below.
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    // Saves the scroll position and the playlist state on every pause, so refreshPlaylistAdapter
    // can restore the position later.
    @Override
    protected void onPause()
    {
        super.onPause();

        // Save current list position
        savePlaybackPosition();

        retainingConfig = false;
    }

    // For the info dialog, copies the trackInfo fields into the view. For the progress dialog,
    // starts the fetch for gettingTrackItem. Because managed dialogs call this on every
    // showDialog, each showing of the progress dialog starts a new fetch.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                // Skipped when the dialog is not meant to be showing or when the view was never
                // built.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView;
                    View headingView;
                    View textLine;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            textView.setText(trackInfoTitle);
                        }
                        else
                        {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each optional section (artist, album, year, Shoutcast and description) shows
                    // its heading, divider and text only when its text is non-empty, and hides all
                    // three otherwise.
                    boolean hasText;
                    hasText = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    textLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (hasText)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (textLine != null) textLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (textLine != null) textLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    hasText = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    textLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (hasText)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (textLine != null) textLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (textLine != null) textLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    hasText = trackInfoYear != null && trackInfoYear.length() > 0;
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    textLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (hasText)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (textLine != null) textLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (textLine != null) textLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    hasText = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    textLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (hasText)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (textLine != null) textLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (textLine != null) textLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    hasText = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    textLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (hasText)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (textLine != null) textLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position of the description
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (textLine != null) textLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case CANCELABLE_PROGRESS_DIALOG:
            {
                // The item comes from onContextItemSelected, or from the saved state after
                // recreation.
                final AudioItem track = gettingTrackItem;
                if (track != null)
                {
                    // A live stream uses StreamInfoTask2 with the dialog listener. When its URI
                    // equals lastFetchedHtml, the dialog opens at once with empty Shoutcast data
                    // instead.
                    if (track.type.isLiveStream())
                    {
                        if (isDifferentFromLastHtml(track.uri))
                        {
                            gettingTrackItem = track;

                            StreamInfoTask2 task = new StreamInfoTask2(new TrackInfoDialogListener(this, track));
                            trackInfoTask = task;
                            task.execute(new String[]{track.uri});
                        }
                        else
                        {
                            showTrackInfo(track, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        gettingTrackItem = track;
                        TrackInfoCallbackListener callback = new TrackInfoCallbackListener(this, track);

                        // Assets are opened relative to the playlist folder when it is set. For
                        // example, folder "F" and URI "x.mp3" open "F/x.mp3".
                        if (track.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;

                            try {
                                String assetName = track.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetName = assetFolder + "/" + assetName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // If the asset cannot be opened, the fetch state is cleared and
                                // TrackInfoRefreshTask is posted in place of the task.
                                trackInfoTask = null;
                                gettingTrackItem = null;

                                if (handler != null)
                                {
                                    handler.post(new TrackInfoRefreshTask(this, track));
                                }
                            }
                        } else {
                            // Other non-live tracks are read through StreamInfoTask with the same
                            // callback listener.
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{track.uri});
                        }
                    }
                }
                else
                {
                    // No item to fetch, for example after the fetch finished or was cancelled, so
                    // the progress dialog is removed again and the user is told; the removal is
                    // posted for the same reason as above.
                    if (handler != null)
                    {
                        handler.post(new TrackInfoFailureTask(this));
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    // On a return to a stopped activity with an expandable list, an EXPANDED status rebuilds the
    // list again, and a SAVED status reloads it with the one-day limit. Other statuses leave the
    // list alone.
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio100310_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            {
                if (status == PlaylistStatus.SAVED)
                {
                    requestPlaylistLoad(86400000L);
                }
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
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    // Saves the info dialog fields and the refresh flags that onCreate reads back. The
    // description's scroll offset is read from the live view only while the dialog is showing.
    // Otherwise the key is left out, and onCreate defaults it to 0.
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO, gettingTrackItem);
        }
        outState.putString(LAST_BAD7_HTML, lastFetchedHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_BAR_TEXT, statusText);
    }

    // Reads the player type preference, binds the player and cache services, and registers the
    // three local receivers, each guarded against a repeat. syncPlaybackUi at the end acts only if
    // the service is already connected; otherwise onServiceConnected does that work.
    @Override
    protected void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested prevents a second bind while the first connection is still pending.
        if (!serviceBound && !serviceBindRequested)
        {
            // Bind to the AudioPlayer service
            serviceBindRequested = true;
            Intent startIntent = new Intent("net.mivorio.dev260045.app472728.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // cacheBinding marks a bind in progress, so onStop unbinds even if the connection never
        // came through.
        if (!cacheBound)
        {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Register for player broadcast messages
        if (audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter ("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app472728.broadcast.ERROR");
            audioFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver ();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        // Register for SetRingtone broadcast messages
        if (setRingtoneReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter ("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET");
            audioFilter.addAction("net.mivorio.dev260045.app472728.SetRingtoneService.ERROR");
            audioFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver ();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, audioFilter);
            }
        }

        // Register for Playlist Manager broadcast messages
        if (playlistManagerReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter ("net.mivorio.dev260045.app472728.Radio100310.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioFilter.addAction("net.mivorio.dev260045.app472728.Radio100310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioFilter.addAction("net.mivorio.dev260045.app472728.Radio100310.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioFilter.addAction("net.mivorio.dev260045.app472728.Radio100310.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioFilter.addAction("net.mivorio.dev260045.app472728.Radio100310.PlaylistManager.broadcast.ERROR");
            audioFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver ();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, audioFilter);
            }
        }

        syncPlaybackUi();
    }

    // Tears down what onStart set up. The playlist is saved first, unless the manager is already
    // saving or expanding.
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio100310_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToFile();
        }

        // The cache task is cancelled before the services it reads are unbound.
        if (trackCacheTask != null)
        {
            trackCacheTask.cancel(true);
            trackCacheTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound || cacheBinding)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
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

        // The cached views are dropped, so they are looked up again. With trackTitleView null, the
        // next syncPlaybackUi refreshes the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        // Blinking starts again from the service connection on the next start.
        stopBlinking();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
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

    // Reacts to the playlist manager. LOADED and EXPANDED replace the activity playlist with the
    // manager's current one, reapply the stored repeat and shuffle modes and pass the list to the
    // service. NOT_LOADED falls back to an expansion. An ERROR with ERROR_EXPANDING stops the
    // refresh animation.
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean updateService = false;

            if ("net.mivorio.dev260045.app472728.Radio100310.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether the service is updated is decided against the old playlist, before it is
                // replaced. The service gets the new list only if it holds none or holds the same
                // playlist.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                {
                    updateService = true;
                }

                // Get existing shuffle and repeat settings
                Playlist.RepeatMode playbackRepeat = getStoredRepeatMode();
                Playlist.ShuffleMode playbackShuffle = getShuffleMode();

                // The manager's current playlist is read through its static accessor. A null value
                // leaves the activity's list unchanged.
                Playlist savedPlaylist = Radio100310_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = playbackRepeat;
                    playlist.shuffleMode = playbackShuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // A loaded list is written back to the file. After an expansion no save is
                    // sent from here, because expandPlaylist already set SAVE_AFTER_EXPANDING.
                    savePlaylistToFile();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Redraws the controls for the new list and restarts the time flashing if this
                    // playlist is paused.
                    syncPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
                return;
            }
            if ("net.mivorio.dev260045.app472728.Radio100310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            if ("net.mivorio.dev260045.app472728.Radio100310.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                {
                    updateService = true;
                }

                Playlist.RepeatMode playbackRepeat = getStoredRepeatMode();
                Playlist.ShuffleMode playbackShuffle = getShuffleMode();

                Playlist expandedPlaylist = Radio100310_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = playbackRepeat;
                    playlist.shuffleMode = playbackShuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // A PLAYLIST_SAVED broadcast needs no action, and only ERROR is examined. Its STATUS
            // extra must name a PlaylistStatus constant, since valueOf throws for any other name.
            if (!"net.mivorio.dev260045.app472728.Radio100310.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app472728.Radio100310.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusExtra = intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS");
                if (statusExtra != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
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

    // Receives player broadcasts, and ignores all of them while the service holds another
    // playlist. STATE_CHANGED switches the buttons, blinking and title. POSITION_CHANGED moves the
    // seek bar and time. NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
                // for any other name.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Preparing counts as playing for the buttons, so pause shows while the track
                    // prepares, and the time resets to 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText(UNKNOWN_TRACK_TIME);
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked, unless it already reads no_track, so that
                        // message stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // When paused, play shows and the time flashes until the next state change
                    // stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            if ("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0)
                {
                    // A non-empty text that arrives while the service is stopped is replaced by an
                    // empty title, unless the title reads no_track, matching the Stopped case. An
                    // empty or missing text shows no_track.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
                else
                {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlaying);
                return;
            }
            // TRACK_CHANGED needs no work. ERROR puts its message in the title when one is
            // present.
            if (!"net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app472728.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    // The item ID carries the row position and the group ID the action, as set in
    // onCreateItemContextMenu. An ID of -1 goes straight to the superclass. Each handled group
    // returns true, even when its conditions fail.
    @Override
    public boolean onContextItemSelected (MenuItem menuItem)
    {
        int trackNumber = menuItem.getItemId();
        if (trackNumber == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:
                // Set track as ringtone
                if (canSetRingtone) {
                    // Setting a sound takes two permission steps: write-settings access first
                    // (from API 23), then external storage write access in
                    // applySoundWithStoragePermission.
                    if (canWriteSystemSettings()) {
                        applySoundWithStoragePermission(1, trackNumber);
                    } else {
                        requestWriteSettingsPermission(1, trackNumber);
                    }
                }
                return true;

            case 2:
                // Set track as notification sound
                if (canSetNotificationSound) {
                    if (canWriteSystemSettings())
                    {
                        applySoundWithStoragePermission(2, trackNumber);
                    } else {
                        requestWriteSettingsPermission(2, trackNumber);
                    }
                }
                return true;

            case 3:
                // Set track as alarm sound
                if (canSetAlarmSound) {
                    if (canWriteSystemSettings())
                    {
                        applySoundWithStoragePermission(3, trackNumber);
                    } else {
                        requestWriteSettingsPermission(3, trackNumber);
                    }
                }
                return true;

            case 4:
                // Share track
                if (canShare) {
                    // Shares the row's text from buildNowPlayingText, or the app name when that
                    // text is empty. A missing list or row shows a toast instead.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackNumber);
                        if (track != null) {
                            String shareText = buildNowPlayingText(track);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;

            case 6:
                // Get information (pop-up dialog)
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackNumber);
                    if (track != null) {
                        track.type.isLiveStream();
                        // The row is stored before showDialog, because the progress dialog's
                        // onPrepareDialog reads it to start the fetch.
                        gettingTrackItem = track;
                        showDialog(CANCELABLE_PROGRESS_DIALOG);
                    }
                }
                return true;

            case 11:
                // Queue track for playback after download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackNumber);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Download then play: the play intent is wrapped in a PendingIntent that
                        // the cache service receives with the download. It carries the track
                        // index, the playlist ID, the manager prefix and the optional title, plus
                        // a second PendingIntent that reloads the saved playlist. Each
                        // PendingIntent takes a request code from RequestCodes.next.
                        int requestCode = RequestCodes.next();
                        Playlist thePlaylist = playlist;
                        String name = track.title;

                        Intent autoPlayIntent = new Intent("net.mivorio.dev260045.app472728.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", trackNumber);
                        autoPlayIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                        if (thePlaylist != null) {
                            autoPlayIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_ID", thePlaylist.id);
                        }
                        autoPlayIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_MANAGER_PREFIX", Radio100310_PlaylistManager.getActionPrefix());
                        if (name != null && !name.isEmpty()) {
                            // Send the track name along, so Audio Service can display it sooner
                            autoPlayIntent.putExtra("net.mivorio.dev260045.app472728.extra.TITLE", name);
                        }

                        Intent loadIntent = Radio100310_PlaylistManager.createLoadIntent(this, "Radio100310_playlist.json");

                        autoPlayIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (autoPlayPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download starts through a direct call.
                        // Otherwise the same request goes out as a DOWNLOAD intent with the
                        // pending intent as an extra.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(track.uri, false, true, autoPlayPendingIntent);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                            startService(cacheIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case 12:
                // Download track to local storage
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackNumber);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // A plain download, routed the same way as above but without autoplay.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(track.uri);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(trackNumber);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                return true;

            case 14:
            case 15:
                // Play track
                playPlaylistTrack(trackNumber);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only on the current row of the playlist the service holds; other
            // rows are ignored.
            case 16:
                // Pause if playing
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackNumber))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;

            case 17:
                // Stop if playing
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackNumber))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;

            case 18:
                // Reset track; if it is the current one, clear the service queue first
                if (audioService != null && playlist != null)
                {
                    // A current row is stopped directly through the service. When the cache
                    // service is bound, the saved progress for the row's URI is set to 0. The rows
                    // are redrawn if either of these happened.
                    boolean playCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber);

                    boolean itemChanged = false;
                    if (playCurrent)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        itemChanged = true;
                    }
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(trackNumber), 0);
                        itemChanged = true;
                    }
                    if (itemChanged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deleting is routed like downloading: a direct call when the cache service is bound,
            // or else a DELETE intent to it.
            case 19:
                // Remove from cache
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackNumber);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent deleteIntent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    // Checks, in order: mounted external storage, a playlist, a valid row, not a live stream, and
    // for ringtones a phone radio. Each failure shows its own toast. On success,
    // SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
    private void setSoundAs(int trackNumber, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(trackNumber))
                {
                    item = playlist.getItem(trackNumber);
                }
                if (item != null)
                {
                    // getSoundTypeName fills in the message, so ringtoneType must be one of its
                    // three RingtoneManager types, or it throws.
                    if (item.type.isLiveStream()) {
                        String errFormat = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, errFormat, Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                            ringtoneIntent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                        else
                        {
                            String errFormat = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, errFormat, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String errFormat = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, errFormat, Toast.LENGTH_LONG).show();
        }
    }

    // Updates the controls from the service only while the service holds this playlist; otherwise
    // they are left as they are. It is called on service connect, in onStart, after manager
    // broadcasts, on the Playing state and after a track starts.
    private void syncPlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                // The title is refreshed only when trackTitleView is null, which happens after
                // onStop or playPlaylistTrack clears it. At other times the broadcasts keep the
                // title current.
                if (trackTitleView == null)
                {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : UNKNOWN_TRACK_TIME);
                // Starts the progress loop while playing; progressRunnable then keeps re-posting
                // itself.
                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        // Update progress
                        timeCurrentView.postDelayed(progressRunnable, TRACK_TIME_UPDATE_MSECS);
                    }
                }
            }
            else
            {
                setCurrentTimeText(UNKNOWN_TRACK_TIME);
            }

            boolean isPlaying = audioService.isPlaying();

            updatePlayPauseButtons(isPlaying);
        } 
    }

    private void startRefreshAnimation ()
    {
        // Start refresh animation, or remember to start it once the menu item exists
        if (refreshMenuItem != null)
        {
            // The item's action view is expanded, and the deferred flag is cleared because the
            // start has happened.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else
        {
            refreshAnimating = true;
        }
    }
    
    // Collapses the refresh action view and clears any deferred start.
    private void stopRefreshAnimation ()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    // Binds the playlist to the recycler, creating the adapter the first time and swapping its
    // list afterwards. It then scrolls to the position savePlaybackPosition stored and handles any
    // pending autoplay once the service is connected.
    private void refreshPlaylistAdapter() {

        if (recyclerView == null) {return;}
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100310));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREFS_SCROLL_POSITION, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // A row from the launch intent plays only when the service is stopped, or paused on a
            // playlist that is not this one. The index is cleared either way, so it is used at
            // most once.
            if (autoPlayTrackIndex >= 0) {
                Playlist serviceList = audioService.getPlaylist();
                boolean differentPlaylist = playlist.isSameAs(serviceList);
                if (audioService.isStopped() || (audioService.isPaused() && !differentPlaylist)) {
                    playPlaylistTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Otherwise the first track plays under the same condition, but only when
                // pendingAutoPlay is set.
                if (!pendingAutoPlay) {
                    return;
                }
                Playlist serviceList = audioService.getPlaylist();
                boolean differentPlaylist = playlist.isSameAs(serviceList);
                if (audioService.isStopped() || (audioService.isPaused() && !differentPlaylist)) {
                    // Auto play first track
                    playPlaylistTrack(0);
                }
            }
            pendingAutoPlay = false;
        }

    }

    private SharedPreferences getActivityPrefs() {
        return
            getSharedPreferences(ACTIVITY_PREFS,
                    Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getStoredRepeatMode()
    {
        SharedPreferences prefs = getActivityPrefs();
        String storedMode = prefs != null ? prefs.getString(PREFS_REPEAT_MODE, null) : null;
        // A missing key gives OFF. A stored name that is not a RepeatMode constant makes valueOf
        // throw.
        return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    // The stored preference comes first, then the activity list's mode, as it is, then the
    // service's mode, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
    // valueOf throw.
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getActivityPrefs();
        String storedMode = prefs != null ? prefs.getString(PREFS_SHUFFLE_MODE, null) : null;
        if (storedMode != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    // Stores the first fully visible row, saving -1 (no row fully visible) as 0. It also stores
    // the playlist's player state and current index, all in the activity's own preferences rather
    // than the ACTIVITY_PREFS file.
    private void savePlaybackPosition () {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1) {firstVisible = 0;}
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFS_SCROLL_POSITION, firstVisible);
                    if (playlist != null) {
                        editor.putString(PREFS_PLAYER_STATE, playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt(PREFS_CURRENT_TRACK, currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    // The check used throughout: the service is connected and its playlist is the same playlist as
    // the activity's, by isSameAs.
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // Below API 23 there is no per-app write-settings permission, so writing counts as allowed.
    private boolean canWriteSystemSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    // Keeps the request type and track in the pending fields and shows an explanation. On OK, it
    // opens the system write-settings screen for this package with request code 50, which
    // onActivityResult answers.
    private void requestWriteSettingsPermission(final int requestType, final int trackNumber)
    {
        pendingPermissionRequest = requestType;
        pendingPermissionType = trackNumber;

        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app472728"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        });
    }

    // A missing TelephonyManager falls back to PHONE_TYPE_CDMA and so counts as telephony. Only
    // PHONE_TYPE_NONE returns false.
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // None means tablet
        int phoneType = telephonyManager == null ? TelephonyManager.PHONE_TYPE_CDMA : telephonyManager.getPhoneType();
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Request codes 1 to 3 are the request types from applySoundWithStoragePermission, and a grant
    // applies the sound to the pending track. The pending fields are cleared afterwards in every
    // case, including codes passed to the superclass.
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int trackNumber = pendingPermissionType;
                    setSoundAs(trackNumber, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int trackNumber = pendingPermissionType;
                    setSoundAs(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int trackNumber = pendingPermissionType;
                    setSoundAs(trackNumber, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    // One Toast is created lazily and its text replaced each time, so repeated mode changes reuse
    // the same toast.
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Names the sound type for error messages. Any other type throws IllegalArgumentException.
    private String getSoundTypeName(int ringtoneType)
    {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    // Sends the current playlist to the manager to be saved. The list object goes through the
    // manager's static current-playlist slot, set before the service starts, and the file name
    // goes in the intent.
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio100310.PlaylistManager.action.SAVE", null, this, Radio100310_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio100310_playlist.json");

        Radio100310_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Asks the manager to rebuild the playlist from the resource arrays. An empty list shell with
    // folder, modes and ID goes into the static slot, the array resource IDs and file name go in
    // the intent, and SAVE_AFTER_EXPANDING requests a save of the result. The refresh animation
    // runs until an expansion broadcast stops it.
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio100310.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio100310_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Radio100310/radio_playlist_472728_260045_100310";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;

        playlistBuilder.id = this.getClass().getName();

        Playlist newPlaylist = playlistBuilder.build();
        Radio100310_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100310_track_files);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100310_track_titles);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100310_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100310_track_types);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio100310_playlist.json");

        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    // Plays a row. It sets the list's current index; then, if the adapter has that row and the
    // service reference exists, it hands the list to the service and sends a play intent for the
    // index. If the connection was lost, the same intent is used to bind again, and
    // onServiceConnected redraws the controls.
    private void playPlaylistTrack (int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem rowItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (rowItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the title view makes syncPlaybackUi refresh the title from the service.
            trackTitleView = null;

            if (!serviceBound) {
                // Bind to the AudioPlayer service
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheUpdateTask extends AsyncTask
    {
        /**
         * Runs off the main thread. For each row with a cache entry, it makes the downloaded flag
         * agree with the file, starts queued downloads when allowed, and stops a PLAYING or
         * STREAMING state left on a row that is not current. With the player connected, it also
         * sets the current row to PLAYING, STREAMING or PAUSED. It returns whether anything
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            // The fields are read once into locals for the whole run. isCancelled is checked on
            // each row, so a cancel from onStop ends the loop early.
            Playlist playlist = Radio100310.this.playlist;
            AudioService audioService = Radio100310.this.audioService;
            if (playlist != null && audioCacheService != null)
            {
                // Evaluated once per run: NetworkState decides whether cached files count as
                // present and whether queued downloads may start.
                boolean storageAvailable = NetworkState.isCachingAllowed();
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (audioService != null)
                {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem track = playlist.getItem(index);
                        if (track != null)
                        {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // The downloaded flag is set but the file is missing or caching is
                                // not allowed, so the flag is cleared.
                                if (cacheItem.downloaded)
                                {
                                    if (!(storageAvailable && cacheFileExists(cacheItem.path)))
                                    {
                                        audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // The state says DOWNLOADED but the flag is not set: the flag
                                    // is set if the file exists, and otherwise the state is reset
                                    // to NONE.
                                    if (storageAvailable && cacheFileExists(cacheItem.path))
                                    {
                                        audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued row starts downloading only when downloads are allowed
                                // and the track is downloadable and not live.
                                if (canDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                    {
                                        audioCacheService.downloadFile(track.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent))
                                {
                                    // A PLAYING or STREAMING state on a row the service is not on,
                                    // or on any row while the service holds another playlist,
                                    // becomes STOPPED.
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's state follows the service. When the service is
                            // neither playing nor paused, the row is left unchanged.
                            if (playingThisPlaylist && isCurrent)
                            {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the player, only the downloaded flag and the file are reconciled, by
                    // the same rules as above.
                    int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem track = playlist.getItem(index);
                        if (track != null)
                        {
                            String uri = track.uri;
                            if (audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (storageAvailable && cacheFileExists(cacheItem.path))
                                    {
                                        continue;
                                    }
                                    audioCacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && cacheFileExists(cacheItem.path))
                                    {
                                        audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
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
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // The adapter redraws only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
