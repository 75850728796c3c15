/*
 * Shows a list of radio tracks and plays them through a bound AudioService, while a second bound
 * AudioCacheService keeps per-track cache records that a background task reconciles with the list
 * and with files on disk. The playlist is either built at once from resource arrays or obtained
 * from Radio100294_PlaylistManager, whose load, expand, save and error broadcasts
 * PlaylistManagerReceiver turns into a new list that is synced to the service.
 * AudioServiceReceiver maps playback broadcasts onto the controls, title, time text, seek bar and
 * blinker, but only while the service holds this screen's list. Services are bound and local
 * receivers registered in onStart and released in onStop, so audioService, playlist and the cached
 * views are shared state across these callbacks. Context-menu actions cover a track info dialog,
 * sharing, downloads, and setting a track as a sound after write-settings and storage permission
 * steps.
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
 * Passes itself three times to the PlaylistAdapter built in setupList, acting as row click
 * listener and as the context-menu builder for rows, and also handles clicks on the player
 * buttons.
 */
public class Radio100294 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Stays -1 until onCreate resolves it with AppInfo.getAppNameResId; both share paths hand it
     * to AppInfo.getAppName when there is no track text to share.
     */
    int appCode = -1;

    /**
     * Replaced wholesale when the manager delivers a list, or built directly in onCreate for a
     * list that needs no expansion. After onServiceConnected it can be the very object the service
     * holds, so index changes by either side are seen by both.
     */
    private Playlist playlist;

    private static boolean enabled = true;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so the reference
     * outlives the unbind in onStop; nearly every use checks it for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean serviceBound = false;
    /**
     * Holds bindService's return value, so it becomes true as soon as binding is accepted, before
     * onServiceConnected runs; a refused bind leaves it false and onStart tries again.
     */
    private boolean cacheBound;
    /**
     * Set when bindService is called for the audio service, so onStart does not bind a second time
     * while the connection is still on its way; onStop unbinds when either this or serviceBound is
     * set and clears both.
     */
    private boolean bindRequested = false;
    /**
     * Created and executed on every cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheSession cacheSession;
    private MenuItem refreshItem;
    /**
     * When true, index 0 is played as soon as both the service and a playlist are present;
     * onCreate sets it false.
     */
    private boolean autoStartPending;
    /**
     * True when the track arrays must be expanded by the playlist manager; it decides whether
     * onStop saves the list and onRestart resyncs with the manager, and it survives recreation
     * through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Records a refresh animation requested before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is built; it is also saved with the instance
     * state.
     */
    private boolean refreshRunning;

    private LocalBroadcastManager localBroadcast;
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Visibility the blinker applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Polls the service once per second while it reports playing, updating the seek bar and time
     * text and then rescheduling itself, on the seek bar when one is cached and on the time text
     * otherwise. A position of -1 shows 0:00. The loop ends by itself at the first run where the
     * service is not playing; refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run () {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater,1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressUpdater,1000);
                    }
                }
            }
        }
    };

    /**
     * One Toast shared by showToast, which changes its text and shows it again instead of building
     * a new Toast each time.
     */
    private Toast toast = null;

    /**
     * Builds the share or now-playing line. For example, title "Song", artist "Band" and year
     * "1999" give "Song (Band, 1999)", and the parentheses are left out when no metadata part is
     * present. A web link adds its uri after a space. With no title the uri is used alone. With
     * neither, the result is an empty string.
     */
    private String getNowPlayingText (AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Album comes first when present, so album "Hits", artist "Band" and year "1999"
                // give "Song (Hits, Band, 1999)", and album "Hits" with only year "1999" gives
                // "Song (Hits, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String fromUri = item.uri;
                if (fromUri != null && fromUri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        if (text.length() == 0) {
            return "";
        }
        // A non-empty line is wrapped in the listening_to string resource; only when no text could
        // be built is the bare empty string returned, which callers test with length() == 0.
        return getString(R.string.listening_to, text);
    }

    /**
     * On connect it reconciles the two playlists and then consumes any pending auto-play request;
     * the UI refresh and blinker restart here are what bring a recreated screen back in step with
     * a service that kept playing.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName name, IBinder service) {
            // The binder exposes a reference to the service whose get() result is used as is;
            // later steps check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist existingList = audioService.getPlaylist();
                if (existingList != null && existingList.size() != 0) {
                    // When the service already holds the same list, its object replaces ours so
                    // both sides share one instance and our adapter shows it; a service holding
                    // some other non-empty list is left as it is unless the auto-play below
                    // installs ours.
                    if (playlist.isSameAs(existingList)) {
                        playlist = existingList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existingList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack index wins over autoStartPending, and both are cleared
                // so a later reconnect does not play again; for example AutoPlayTrack 2 plays
                // index 2 once and then resets to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected (ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Switches the cache service to audio_cache.dat before merging this screen's own cache file
     * into it, and only then starts a CacheSyncTask so the reconciliation sees the merged records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.changeFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio100294_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Radio100294.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected (ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Background colour from the toolbar swatch, applied to the music controls bar by
     * onToolbarSwatchReady.
     */
    private int controlsColor;
    /**
     * Colour used for the play, pause and stop icons and for the title and time texts; applyTint
     * replaces this starting value.
     */
    private int tintColor = -536870913;
    /**
     * Set by applyTint through ThemeUtils.getTintColor when a toolbar theme exists, otherwise
     * equal to tintColor.
     */
    private int accentColor = -536870913;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Looked up lazily and dropped in onStop; while it is null the updater and the position
     * broadcast update only the time text.
     */
    private SeekBar seekBar;
    /**
     * Cached lazily by setTitleText. playTrack and onStop set it to null, which forces a fresh
     * lookup and also tells refreshPlayerUi to fetch the now-playing text again.
     */
    private TextView titleText;
    /**
     * Last text passed to setTitleText, kept even when the view is missing; it is saved with the
     * instance state and compared with the no-track string on stop.
     */
    private String statusText;
    private TextView timeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Each tick toggles the time text between visible and invisible to mark a paused state; every
     * path that stops it also forces the text visible so it is not left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeText != null) {
                timeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Index from the AutoPlayTrack extra of a fresh launch, -1 meaning none; whichever of
     * onServiceConnected and setupList first finds both a service and a playlist consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * These flags decide which context-menu entries are added and whether their handlers act; as
     * initialised, only sharing is enabled.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Carry the menu group (1 ringtone, 2 notification, 3 alarm) and the track index across the
     * rationale dialog, the runtime permission request and the write-settings screen; -1 means
     * nothing pending, and each path resets both when it finishes or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Request codes equal the menu groups, and group 3 maps to sound type 4, matching the values
     * getSoundName accepts; for example a granted request 3 calls startSetSound(index, 4). An
     * empty result array counts as a denial, and the pending pair is cleared for every request
     * code, including those passed to the parent.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 comes from the write-settings screen opened by requestWriteSettings. The outcome is
     * read from canWriteSettings rather than resultCode; if granted, the flow resumes at the
     * storage-permission step with the saved group and index, otherwise the pending pair is
     * dropped.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkSetSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid and that the item is not a live stream, then hands the item, the playlist folder
     * and the type to SetRingtoneService. A ringtone (type 1) also needs telephony, while
     * notification and alarm types do not. Each failed check shows a long toast, using
     * getSoundName for the type where the message names it.
     */
    private void startSetSound (int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != 1) {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the pending pair first because the rationale dialog and the permission request both
     * answer later. The type argument is the menu group 1 to 3, which doubles as request code.
     * When the permission is already held it calls startSetSound at once, mapping group 3 to sound
     * type 4 as onRequestPermissionsResult does, and clears the pair.
     */
    private void checkSetSoundPermission (int type, int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK requests the permission with pendingRequestCode as request code, so the
                // stored group must stay in place until the user answers; Cancel, any other button
                // and dismissal all clear the pair.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio100294.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Without a rationale the request goes out directly, with the group as request
                // code so onRequestPermissionsResult can tell which sound was asked for.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1: {
                    startSetSound(pendingTrackIndex, 1);
                    break;
                }
                case 2: {
                    startSetSound(pendingTrackIndex, 2);
                    break;
                }
                case 3: {
                    startSetSound(pendingTrackIndex, 4);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by its which argument;
     * dismissing the dialog without a button goes to cancelListener.
     */
    private void showPermissionDialog (String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog cancelDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        cancelDialog.show();
    }

    /**
     * Before API 23 there is no per-app write-settings grant to check, so the answer is true.
     */
    private boolean canWriteSettings () {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a device reporting
     * PHONE_TYPE_NONE is treated as unable to take a ringtone.
     */
    private boolean hasTelephony () {
        boolean hasTelephony = false;
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app472728.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast (String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Lower-casing "Radio" and appending the suffix gives "radio_event".
     */
    private static String getEventName () {
        return "Radio".toLowerCase() + "_event";
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track where possible.
    private void syncPlaylist (Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service holds exactly our current list object no index transfer is
                // needed; otherwise its list must still be the same list by isSameAs, and a
                // service holding a different playlist is left completely untouched by the early
                // return.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newList)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's index is trusted only while it still names the service's
                    // current item; otherwise that item is searched for in the new list by indexOf
                    // and then by uri. If nothing matches, index stays invalid and the new list
                    // keeps its own current index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, which saveListState later
                // writes out as playerState.
                newList.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist at all, so a first load is handed
            // straight to the service.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * A loaded or expanded list replaces playlist, gets the stored repeat mode and the current
     * shuffle mode, and is synced to the service; a failed load falls back to a fresh expansion;
     * an expansion error or a finished expansion stops the refresh animation. Saved notices and
     * the other error statuses are received without any further action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472728.Radio100294.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Judged against the old playlist before it is replaced; a service with no
                // playlist counts as active, so the new list is installed in it.
                boolean playListWasActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Each loaded list starts with the stored repeat mode and the shuffle mode that
                // getShuffleMode returns, whatever the stored file held.
                Playlist.RepeatMode initialRepeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode initialShuffleMode = getShuffleMode();
                // The manager hands the list over through its static getter rather than the
                // intent, so the value is read only once this broadcast has arrived.
                Playlist myNewList = Radio100294_PlaylistManager.getLoadedPlaylist();
                if (myNewList != null) {
                    playlist = myNewList;
                    playlist.repeatMode = initialRepeatMode;
                    playlist.shuffleMode = initialShuffleMode;
                    syncPlaylist(playlist);
                    setupList();
                    // A loaded list is saved again right after setup; the expanded branch below
                    // skips this because refreshPlaylist already asked the manager to save after
                    // expanding.
                    savePlaylist();
                    if (playListWasActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Repeats onServiceConnected's UI refresh and blinker restart, since the new
                    // list may only now match the one the service is paused on.
                    refreshPlayerUi();
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app472728.Radio100294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt from the resource arrays through an
                // expansion.
                refreshPlaylist();
            } else if ("net.mivorio.dev260045.app472728.Radio100294.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playListWasActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode initialRepeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode initialShuffleMode = getShuffleMode();
                Playlist myNewList = Radio100294_PlaylistManager.getLoadedPlaylist();
                if (myNewList != null) {
                    playlist = myNewList;
                    playlist.repeatMode = initialRepeatMode;
                    playlist.shuffleMode = initialShuffleMode;
                    syncPlaylist(playlist);
                    setupList();
                    if (playListWasActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not a list came back, so the spinner is taken down once the
                // expansion broadcast arrives.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app472728.Radio100294.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app472728.Radio100294.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // define.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * True while dialog 2 is up; the OK button and cancel clear it, and it is saved so a recreated
     * screen can prepare the dialog with the same content.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Texts for the info dialog, filled by showTrackInfo and saved and restored with the instance
     * state; an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState while the dialog shows and
     * reapplied by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Bound to the thread that creates the activity, the main thread, so runnables posted from
     * metadata callbacks run where they may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Item whose metadata is being fetched for dialog 3; onContextItemSelected sets it before
     * showDialog(3), and it is saved as a parcelable and restored in onCreate.
     */
    AudioItem pendingItem;
    /**
     * Fetch in progress, cancelled when the spinner is cancelled and in onDestroy.
     */
    MetadataTask metadataTask;

    /**
     * Dialog 2 is the track info view and dialog 3 an indeterminate spinner; both are only built
     * here, and their content or work is set up in onPrepareDialog, which runs on each showDialog
     * call.
     */
    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog result = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
                // views later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel (DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the fetch, forgets the item and removes dialog 3,
                // so the next request builds and prepares a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = progressDialog;
                break;
            }
            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }
        return result;
    }

    @Override
    protected void onPrepareDialog (int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For artist, album, year, shoutcast and description the heading, divider and text are all
        // shown when the value is non-empty and all set to GONE otherwise; the title always shows,
        // with a placeholder string when it is empty.
        if (id == 2) {
            // Content is filled only while showingTrackInfo holds, so a prepare after the dialog
            // was dismissed leaves the view as it was.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = null;
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posting delays the scroll until after the description text has been
                            // laid out, so the restored offset is applied to the new content
                            // height.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Picks the fetch that fits the item: a live stream goes to StreamInfoTask2 unless its
            // uri matches lastBadHtml, in which case the info dialog opens with empty stream info;
            // an asset is read through an AssetFileDescriptor; anything else goes to
            // StreamInfoTask. The listener and callback are given this activity and the item.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // False for a null uri or one equal to lastBadHtml.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask2 task = new StreamInfoTask2(new Radio100294StreamInfoListener(this, item));
                        metadataTask = task;
                        task.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    Radio100294TrackInfoCallback callback = new Radio100294TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        metadataTask = task;
                        try {
                            String fullPath = item.uri;
                            // Asset uris are relative to the playlist folder when one is set, so
                            // uri "a.mp3" in folder "F" opens "F/a.mp3"; with no folder or an
                            // empty one the uri is opened as is.
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                fullPath = audioFolder + "/" + fullPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fullPath);
                            task.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio100294ShowInfoRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        metadataTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                // A restored state can ask for dialog 3 with no item. The spinner is then removed,
                // posted until preparation has finished, and the user is told.
                if (handler != null) {
                    handler.post(new Radio100294ErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Clears the pending fetch at once, then on the main thread removes the spinner and fills and
     * shows dialog 2. Stream info adds its song title to the item title after a blank line and
     * builds the shoutcast text from status, listener counts, peak, maximum and bitrate; without
     * it only the item title and description remain. Artist, album and year are always blank from
     * this path.
     */
    void showTrackInfo (final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run () {
                    // Removing dialog 3 discards it entirely, so a later info request builds a
                    // fresh spinner.
                    removeDialog(3);
                    String infoString = "";
                    // ShoutcastInfo.empty() is compared by reference, so only that exact instance
                    // counts as having no stream info.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += nl + nl + info.getSongTitle();
                        }
                        // A non-zero status selects the online text and zero the offline one.
                        infoString = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        infoString += nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        infoString += nl + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        infoString += nl + getString(R.string.metadata_max_listeners, info.maxListeners);
                        infoString += nl + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = infoString;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New content always starts scrolled to the top; only a recreation brings back
                    // a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Preferences under one fixed name holding REPEAT_MODE and PLAYLIST_MODE, separate from the
     * activity-private preferences used for the list position.
     */
    private SharedPreferences getAppPrefs () {
        return getSharedPreferences("net.mivorio.dev260045.app472728.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A missing value gives OFF; a stored name the enum does not define makes valueOf throw.
     */
    private Playlist.RepeatMode getStoredRepeatMode () {
        SharedPreferences prefs = getAppPrefs();
        String name = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
        return (name != null) ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Uri that isNewHtml treats as already seen; it round-trips through the instance state under
     * the key LastBad7Html.
     */
    volatile String lastBadHtml;

    private boolean isNewHtml (String address) {
        boolean isNew = address != null && !address.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row saved by saveListState. With a service present it also consumes a pending
     * auto-play, playing only when the service is stopped or is paused on a different list, so a
     * session of this list that is already playing or paused is not restarted.
     */
    private void setupList () {
        PlaylistAdapter adapter;
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100294);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is private to this activity, so listIndex here does not mix with the keys
        // in getAppPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playListWasActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playListWasActive)) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is reset even when the service was busy and nothing played; both
                // branches fall through to clear autoStartPending, while with neither request the
                // method returns early.
                autoPlayTrack = -1;
            } else if (autoStartPending) {
                boolean playListWasActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playListWasActive)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoStartPending = false;
        }
    }

    /**
     * Prefers the playlist's own mode, then the service's, and falls back to SEQUENTIAL only when
     * neither exists; a playlist whose shuffleMode is null yields null.
     */
    private Playlist.ShuffleMode getShuffleMode () {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, with 0 when no row is fully visible and the layout
     * manager returns -1, plus the list's player state and current index; commit writes
     * synchronously, so the values are on disk before onPause returns.
     */
    private void saveListState () {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * The list goes to the manager through setLoadedPlaylist before the SAVE intent starts it, so
     * the static value has to be set first.
     */
    private void savePlaylist () {
        Intent saveIntent = new Intent("net.mivorio.dev260045.app472728.Radio100294.PlaylistManager.action.SAVE",null, Radio100294.this, Radio100294_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio100294_playlist.json");
        Radio100294_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The age limit travels as MAX_AGE_MILLISECS; the manager answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist (long maxAgeMillis) {
        Intent loadIntent = new Intent("net.mivorio.dev260045.app472728.Radio100294.PlaylistManager.action.LOAD",null,Radio100294.this, Radio100294_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio100294_playlist.json");
        loadIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * True when the service's playlist is the same list as ours by isSameAs; the receivers and
     * most UI updates do nothing otherwise.
     */
    private boolean isPlaylistActive () {
        return audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Seeds the manager with a list that has folder, source, shuffle mode and id but no tracks
     * added, then asks it to expand the four track arrays into it and save the result under the
     * playlist file name. Repeat is OFF here and is replaced by the stored mode when
     * PLAYLIST_EXPANDED arrives.
     */
    private void refreshPlaylist () {
        Intent expandIntent = new Intent("net.mivorio.dev260045.app472728.Radio100294.PlaylistManager.action.EXPAND",null,getApplicationContext(), Radio100294_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio100294/radio_playlist_472728_260045_100294";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist existingList = builder.build();
        Radio100294_PlaylistManager.setLoadedPlaylist(existingList);
        expandIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100294_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100294_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100294_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100294_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio100294_playlist.json");
        expandIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Expands the refresh action view when the menu item exists; before the menu is built it only
     * sets refreshRunning, which onCreateOptionsMenu checks to start the animation then.
     */
    private void startRefreshAnimation () {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshRunning = false;
        } else {
            refreshRunning = true;
        }
    }

    private void stopRefreshAnimation () {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshRunning = false;
    }

    /**
     * Play shows and pause hides unless this list is active and playing; for example the service
     * playing another screen's list still shows play here.
     */
    private void updateControls (boolean playing) {
        boolean showPlayButton = !playing || !isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlayButton) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlayButton) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stores the text even when the view cannot be found, so onSaveInstanceState and the stop
     * handling still see it.
     */
    private void setTitleText (String text) {
        statusText = text;
        if (titleText == null) {
            titleText = (TextView)findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    private void setTimeText (String text) {
        if (timeText == null) {
            timeText = (TextView)findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(text);
        }
    }

    /**
     * Does nothing unless the service holds this list. The title is fetched only when titleText is
     * null, which playTrack and onStop arrange; the time shows the current position or 0:00, and
     * the one-second updater is started while playing.
     */
    private void refreshPlayerUi () {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                if (titleText == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeText != null) {
                    timeText.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Accepts only the sound types 1, 2 and 4 that startSetSound receives; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundName (int type) {
        int stringId;
        switch (type) {
            case 1: {
                stringId = R.string.ringtone;
                break;
            }
            case 2: {
                stringId = R.string.notification_sound;
                break;
            }
            case 4: {
                stringId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(stringId);
    }

    @Override
    protected void onUserLeaveHint() {}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * -1 means take the text colour of the toolbar theme, and if no toolbar theme resolves
     * tintColor keeps its previous value. The play, pause and stop icons are tinted with SRC_IN
     * and the title and time texts recoloured.
     */
    private void applyTint (int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            tintColor = color;
        }
        accentColor = tintColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), tintColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Every broadcast is ignored while the service is not playing this list. State changes drive
     * controls, blinker, seek bar and title, then redraw all rows; position and now-playing
     * broadcasts update the time and title; an error message replaces the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 0);
                // valueOf throws for an unknown state name and for a missing extra.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                switch (newState) {
                    // Preparing counts as playing for the controls, so pause shows while the track
                    // loads, and the time resets to 0:00 with the text made visible.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // A pause shows the play button and starts the blinker on the time text.
                    case Paused: {
                        updateControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlayerUi();
                        updateControls(true);
                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // The Stopped case may be the first place the seek bar is looked up. The title
                    // is then cleared unless it already shows the no-track string.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }
                }
                // Every state change redraws all rows so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string; while the service is stopped, new text
                // is blanked unless the title currently shows no-track, matching the clearing done
                // in the Stopped case.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTitleText(nowPlayingText);
            } else if ("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app472728.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * Created in onCreate before any playlist work; setupList checks recyclerView for null, while
     * playTrack and the receivers use it directly.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Background pass over the list that reconciles each item's cache record with the file on disk
     * and with what the service is playing, returning whether any record changed. It reads owner's
     * fields directly, so owner must be set before execute; onPostExecute redraws the rows when
     * something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio100294 owner;

        @Override
        protected final Object doInBackground (Object params[]) {
            boolean changed = false;
            Playlist list = owner.playlist;
            AudioService audioService = owner.audioService;
            if (list == null || owner.cacheService == null) {
                if (list != null) {
                    AudioCacheService cacheService = owner.cacheService;
                }
            } else {
                // When caching is not allowed every file check below fails, so downloaded records
                // are reset as if their files were gone.
                boolean cachingEnabled = NetworkState.isCachingAllowed();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean playlistIsLoaded = list.isSameAs(audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is compared instead,
                    // so no row is treated as the current track.
                    AudioItem currentItem = playlistIsLoaded ? audioService.getCurrentItem() : AudioItem.empty();
                    int total = list.size();
                    for (int index = 0; index < total && !isCancelled(); index++) {
                        AudioItem item = list.getItem(index);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (owner.cacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(fromUri);
                                // A record marked downloaded whose file is gone is unmarked; a
                                // record in the DOWNLOADED state but not marked is marked when the
                                // file exists and reset to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = (cachingEnabled && owner.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(owner.cacheService.getPath(cacheItem.path)).exists());
                                    if (!fileExists) {
                                        owner.cacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (cachingEnabled && owner.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(owner.cacheService.getPath(cacheItem.path)).exists());
                                    if (fileExists) {
                                        owner.cacheService.setDownloaded(fromUri, true);
                                    } else {
                                        owner.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded only when NetworkState allows
                                // downloads and the item is downloadable and not live; a record
                                // left PLAYING or STREAMING for a row that is not the service's
                                // current track drops to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistIsLoaded || !isCurrentTrack)) {
                                    owner.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state continue
                            // skips the update and moves to the next item.
                            if (playlistIsLoaded && isCurrentTrack) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState cacheState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService = owner.cacheService;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = owner.cacheService;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService = owner.cacheService;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                cacheService.setStatus(fromUri, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run, since nothing is known
                    // about the current track.
                    int total = list.size();
                    for (int index = 0; index < total && !isCancelled(); index++) {
                        AudioItem item = list.getItem(index);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (owner.cacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = (cachingEnabled && owner.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(owner.cacheService.getPath(cacheItem.path)).exists());
                                    if (!fileExists) {
                                        owner.cacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (cachingEnabled && owner.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(owner.cacheService.getPath(cacheItem.path)).exists());
                                    if (fileExists) {
                                        owner.cacheService.setDownloaded(fromUri, true);
                                    } else {
                                        owner.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled () {
        }

        @Override
        protected final void onPostExecute (Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled task skips the redraw; onStop cancels it when the activity stops.
            if (!isCancelled()) {
                if (changed && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    
    /**
     * Sets the list's current index and reads the item back from the adapter; without an item or a
     * service nothing is sent. Otherwise the list is installed in the service, the service is
     * started with the play action and index, and it is bound if not yet bound. titleText is
     * nulled so refreshPlayerUi fetches the new now-playing text.
     */
    private void playTrack (int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", index);
                startService(intent);
                titleText = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics () {
        return getString(R.string.Radio100294_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return "Radio";
    }

    /**
     * Parent class names come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    /**
     * Keeps or removes the share and refresh items according to showShareAction and needRefresh.
     * Keeping refreshItem lets startRefreshAnimation expand it, and a refresh requested before the
     * menu existed is started here; removing refresh also clears refreshItem so later animation
     * calls only set the flag.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem miShare;
        if (showShareAction) {
            miShare = menu.findItem(R.id.share);
            if (miShare != null) {
                miShare.setShowAsAction(2);
                if (miShare != null) {
                    miShare.setShowAsAction(2);
                    miShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True when the refresh action should appear; set for expandable lists and saved across
     * recreation.
     */
    private boolean needRefresh;

    @Override
    protected void setContentView () {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the radio controls into the stub, wires the buttons and recycler, and restores the
     * info dialog and status state. Unless the manager is already loading or expanding, an
     * expandable list is loaded through it and a plain list is built from the resource arrays and
     * shown at once; when the manager is busy its broadcast delivers the list and only the refresh
     * flags are set here.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100294_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View node = stub.inflate();
            if (node == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appCode == -1) {
            appCode = AppInfo.getAppNameResId(this);
        }
        boolean showTrackInfo = false;
        // A restored pendingItem means a metadata fetch was running, so it counts like an open
        // info dialog when the load age is chosen below.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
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
                setTitleText(statusText);
            }
            refreshRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh launch, so a recreation does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoStartPending = false;
        if (!Radio100294_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100294_track_types, R.array.Radio100294_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The age limit is 0 while an info dialog is showing or a fetch is being restored,
                // and 86400000 ms otherwise.
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
            } else {
                // A list that needs no expansion is built synchronously from the four arrays with
                // the current shuffle mode and repeat OFF.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio100294/radio_playlist_472728_260045_100294";
                builder = builder.addTracks(this, R.array.Radio100294_track_files, R.array.Radio100294_track_titles, R.array.Radio100294_track_descriptions, R.array.Radio100294_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                setupList();
            }
        } else {
            // While the manager is busy, only a fresh start works out expandability here; after
            // recreation the saved values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100294_track_types, R.array.Radio100294_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion already running shows the spinner, which the PLAYLIST_EXPANDED or error
            // broadcast takes down.
            if (Radio100294_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Takes the toolbar theme's text colour until onToolbarSwatchReady supplies one.
        applyTint(-1);
    }

    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs during a configuration
     * change, and false again in onPause.
     */
    private boolean configChanging;

    /**
     * Saves the fetch item, info dialog texts, refresh flags and status text that onCreate reads
     * back; the scroll offset is taken from the live view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshRunning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the first visible row and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause () {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    @Override
    protected void onResume () {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the player type preference, binds the audio service with a START intent carrying
     * player type 3 unless a bind exists or is pending, binds the cache service, and registers the
     * three local receivers, each guarded by a null check so repeated starts do not register
     * twice. The final refreshPlayerUi uses the service reference kept since the last connection,
     * if any.
     */
    @Override
    protected void onStart() {
        super.onStart();
 
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("net.mivorio.dev260045.app472728.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                localBroadcast.registerReceiver(stateReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app472728.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.Radio100294.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio100294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio100294.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio100294.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio100294.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * For an expandable list, refreshes the ad and resyncs with the manager: an EXPANDED status
     * starts a new expansion and a SAVED status a load limited to 86400000 ms; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart () {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio100294_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters all receivers and drops the cached views so
     * onStart and the lazy lookups rebuild them. audioService itself is kept until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio100294_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested covers a bind whose connection has not arrived yet, which still has to be
        // unbound.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (stateReceiver != null) {
            localBroadcast.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleText = null;
        seekBar = null;
        stopRefreshAnimation();
        // The blinker is started again by onServiceConnected when the service is still paused.
        if (blinker != null) {
            blinker.stop();
        }
        if (timeText != null) {
            timeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancels a running metadata fetch and drops the item and service references before the
     * parent's teardown.
     */
    @Override
    protected void onDestroy () {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A background of -1 leaves the controls bar colour unchanged; the body text colour goes to
     * applyTint, where -1 again means the toolbar theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsColor);
            }
        }
        applyTint(bodyTextColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Repeat items act only when a playlist exists; shuffle items always set the mode but leave
     * consumed false, so the parent handler also sees them. Stop, refresh, go-to-current and share
     * are consumed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean consumed = false;
        if (id == R.id.repeat_mode_off) {
            Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
            if (playlist != null) {
                setRepeatMode(mode, null);
                consumed = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
            if (playlist != null) {
                setRepeatMode(mode, null);
                consumed = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
            if (playlist != null) {
                setRepeatMode(mode, null);
                consumed = true;
            }
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
        } else if (id == R.id.refresh) {
            // The visible row is saved first so setupList can scroll back to it once the expanded
            // list arrives.
            saveListState();
            refreshPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            consumed = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            consumed = true;
        } else if (id ==  R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
        } else if (id == R.id.share) {
            // Prefers the service's now-playing text, skipping the no-track string, and appends a
            // remote item's uri after a space; without a service track it uses the list's current
            // item through getNowPlayingText; with nothing at all it shares the app name. For
            // example service text "Song" becomes the listening_to line for "Song".
            String listeningTo = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    listeningTo = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                listeningTo = getNowPlayingText(currentItem);
            }
            if (listeningTo.length() == 0) {
                listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this,appCode));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(intent);
            consumed = true;
        }

        if (!consumed) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Applies the mode to our list and to whatever list the service holds, even one from another
     * screen, stores it under PLAYLIST_MODE and toasts a non-empty message.
     */
    private void setShuffleMode (Playlist.ShuffleMode newMode, String messageText) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = newMode;
        }
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * Goes through audioService.setRepeatMode rather than editing its list; the REPEAT_MODE key
     * written here is what getStoredRepeatMode reads for every list that is loaded later.
     */
    private void setRepeatMode (Playlist.RepeatMode newMode, String messageText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * Each entry's group selects the action and its item id carries the row position, which
     * onContextItemSelected reads back. Track info is added only for a non-null item, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu (ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone) {
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onItemClick (int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Dispatches on the group id with the row index carried as item id; an id of -1 and unknown
     * groups go to the parent. Group 6 opens the info spinner, 1 to 3 set sounds, 4 shares, 11
     * downloads and then plays, 12 downloads, 13 cancels a download, 14 and 15 play, 16 to 18
     * pause, stop or reset progress of the current track, and 19 deletes a cached file.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item) {
        Intent intent;
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 6: {
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            track.type.isLiveStream();
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to choose the fetch.
                            pendingItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 1: {
                    if (canSetRingtone) {
                        // Write-settings is checked first; the storage permission step runs only
                        // once it is granted, and onActivityResult resumes there after the
                        // settings screen.
                        if (canWriteSettings()) {
                            checkSetSoundPermission(1, itemId);
                        } else {
                            requestWriteSettings(1, itemId);
                        }
                    }
                    return true;
                }
                case 2: {
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            checkSetSoundPermission(2, itemId);
                        } else {
                            requestWriteSettings(2, itemId);
                        }
                    }
                    return true;
                }
                case 3: {
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            checkSetSoundPermission(3, itemId);
                        } else {
                            requestWriteSettings(3, itemId);
                        }
                    }
                    return true;
                }
                case 4: {
                    if (canShare) {
                        intent = null;
                        String nowPlayingText = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                nowPlayingText = getNowPlayingText(track);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this,appCode));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            if (track.isDownloadable() && !track.type.isLiveStream()) {
                                // Builds a PendingIntent that plays this index with player type 3,
                                // the playlist id, the manager prefix, the title when non-empty,
                                // and a nested PendingIntent that reloads the playlist file.
                                // Separate RequestCodes values keep the two PendingIntents from
                                // matching each other.
                                int requestCode = RequestCodes.next();
                                Playlist trackPlaylist = playlist;
                                String trackTitle = track.title;
                                Intent autoPlayIntent = new Intent("net.mivorio.dev260045.app472728.audio.action.PLAY", null, this, AudioService.class);
                                autoPlayIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", itemId);
                                autoPlayIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                                if (trackPlaylist != null) {
                                    autoPlayIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_ID", trackPlaylist.id);
                                }
                                autoPlayIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_MANAGER_PREFIX", Radio100294_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    autoPlayIntent.putExtra("net.mivorio.dev260045.app472728.extra.TITLE", trackTitle);
                                }
                                Intent loadPlaylistIntent = Radio100294_PlaylistManager.createLoadIntent(this, "Radio100294_playlist.json");
                                autoPlayIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(),loadPlaylistIntent,0));
                                PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                                if (autoPlayPendingIntent != null) {
                                    // A connected cache service is called directly; otherwise the
                                    // same download is sent as a DOWNLOAD intent that starts the
                                    // service.
                                    if (cacheService != null) {
                                        cacheService.startDownload(track.uri,false,true, autoPlayPendingIntent);
                                    } else {
                                        intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", track.uri);
                                        intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", true);
                                        intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                    }
                    return true;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            if (track.isDownloadable() && !track.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(track.uri);
                                } else {
                                    intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", track.uri);
                                    intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    return true;
                }
                case 13: {
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    return true;
                }
                // Both groups play the row, then break out to the final return true.
                case 14:
                case 15: {
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean playListWasActive = playlist.isSameAs(audioService.getPlaylist());
                        // Pause and stop apply only when the row is the current index of the list
                        // the service holds; otherwise the break leads to return true with no
                        // action.
                        boolean playListWasPlaying = playListWasActive && playlist.isCurrentIndex(itemId);
                        if (playListWasPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean playListWasActive = playlist.isSameAs(audioService.getPlaylist());
                        boolean playListWasPlaying = playListWasActive && playlist.isCurrentIndex(itemId);
                        if (playListWasPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                    }
                    break;
                }
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean playListWasActive = playlist.isSameAs(audioService.getPlaylist());
                        boolean playListWasPlaying = playListWasActive && playlist.isCurrentIndex(itemId);
                        // Resets saved progress to 0 for the row's uri, stopping playback first
                        // when it is the current track; rows are redrawn only when something was
                        // reset.
                        boolean reload = false;
                        if (playListWasPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            reload = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            reload = true;
                        }
                        if (reload) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            return true;
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            } else {
                                intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Stores the pending pair and, on OK, opens the system write-settings screen for this package
     * with request code 50, which onActivityResult checks; Cancel or dismissal clears the pair.
     */
    private void requestWriteSettings (final int type, final int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app472728"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel (DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Play installs our list in the service and plays its current index; prev and next go through
     * the service only when it holds this list, otherwise they move the list's own index and
     * redraw. The shuffle indicator toggles SEQUENTIAL and SHUFFLE, and the repeat indicator
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Index 0 is sent when there is no playlist.
                intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(),null, this, audioService.getClass()));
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
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(),null, this, audioService.getClass()));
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
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Any mode other than SEQUENTIAL, including null, switches to SEQUENTIAL.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing list or mode counts as OFF, so the first tap sets ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }
}
