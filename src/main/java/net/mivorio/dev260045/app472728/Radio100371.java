package net.mivorio.dev260045.app472728;

import android.Manifest;
import android.app.Activity;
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
 * Serves as the OnClickListener for the play, pause and stop buttons and as both listeners handed
 * to PlaylistAdapter in refreshPlaylistView, so row taps arrive in onItemClick and row context
 * menus in onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio100371
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener 
{
    /**
     * Static, so one checker is shared by every instance of the activity; isParentReachable passes
     * it this activity and the fixed key "material" and returns its answer unchanged.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    
    @Override
    protected String getActivityTitleForAnalytics() 
    {
        return getString(R.string.Radio100371_activity_title);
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

    @Override
    public String[] getParentClassNamesArray() 
    {
        // The possible parent activities come from the activity_000_classes string array, so
        // changing which screens count as parents means editing that resource rather than this
        // method.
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The empty body replaces the inherited callback without calling super, so nothing runs here
     * when the user leaves the activity for another task.
     */
    @Override
    protected void onUserLeaveHint() 
    {
    }

    private static boolean enabled = true;
    
    private static String analyticsEventName()
    {
        // Lower-casing "Radio" gives "radio", so the result is always "radio_event"; it is built
        // fresh on each call rather than stored.
        return "Radio".toLowerCase() + "_event";
    }
    
    // Radio playback has no seek bar and does not use the audio cache
    private static boolean hasSeekBar()
    {
        return false;
    }
    
    private static boolean hasTimeDisplay()
    {
        return true;
    }
    
    private static boolean showsNowPlayingText()
    {
        return true;
    }
    
    private static boolean isCacheEnabled()
    {
        return false;
    }
    
    /**
     * Obtained once in onCreate; onStart registers the audio, ringtone and playlist-manager
     * receivers through it and onStop unregisters them, so those receivers only hear broadcasts
     * sent inside this process through the same local manager.
     */
    private LocalBroadcastManager localBroadcastManager;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The views are found lazily and cached; trackTitleView is set back to null in onStop and
     * playTrackAt, which makes the next setTrackTitle or refreshPlaybackUi look the view up again
     * and refresh the title.
     */
    private TextView trackTitleView;
    /**
     * Created and started each time the cache service connects; onStop cancels it and clears the
     * reference so its result does not redraw the list after the activity stops.
     */
    private CacheUpdateTask cacheTask;
    /**
     * A value of -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameResId, and
     * both share paths pass it to AppInfo.getAppName to build the fallback share text.
     */
    int themeColorId = -1;

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position is
     * valid, the item is not a live stream and, for a ringtone, that the device has telephony;
     * each failed check shows a long toast and stops. When all pass, SetRingtoneService is started
     * with the item, the playlist folder and the type, and its outcome comes back as a broadcast
     * to SetRingtoneReceiver. The type must be a RingtoneManager constant, because
     * ringtoneTypeName throws for any other value.
     */
    private void setAsRingtone(final int itemPosition, final int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                
                // An out-of-range position leaves item null, which is reported as
                // could-not-get-selected-item rather than reaching getItem.
                if (playlist.isValidIndex(itemPosition))
                    item = playlist.getItem(itemPosition);
                
                if (item != null)
                {
                    // Live-stream items are refused here before any service is started; the
                    // message names the kind of sound through ringtoneTypeName, for example the
                    // ringtone label for TYPE_RINGTONE.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        boolean noTelephony = !hasTelephony();
                        
                        // RingtoneManager.TYPE_RINGTONE is 1, so only ringtone requests are
                        // refused on a device without a phone radio; notification and alarm sounds
                        // (types 2 and 4) still go through.
                        if (noTelephony && type == 1)
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        else
                        {
                            // Everything the service needs travels as extras keyed by its class
                            // name: the AudioItem, the playlist's folder path and the
                            // RingtoneManager type. startService returns at once and the work
                            // happens in the service.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            
                            intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_TYPE", type);
    
                            startService(intent);
                        }
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
    
    /**
     * Maps a RingtoneManager type to its display label for toasts. Only TYPE_ALARM (4),
     * TYPE_RINGTONE (1) and TYPE_NOTIFICATION (2) are accepted; passing one of this class's
     * request codes instead, for example ALARM_REQUEST which is 3, reaches the default branch and
     * throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type)
    {
        switch (type)
        {
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    
    private CacheSession pendingCacheRequest;
    
    /**
     * Inflated anew in onCreateDialog for dialog 2 and filled in onPrepareDialog;
     * onSaveInstanceState reads the scroll position from it while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the content of the track-info dialog. showTrackInfo sets them,
     * onPrepareDialog displays them, and onSaveInstanceState and onCreate carry them across
     * recreation under matching "TrackInfo..." keys, so a reopened dialog shows the same text and
     * scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose information is being fetched; it is set before dialog 3 is shown and cleared
     * by showTrackInfo, a cancelled progress dialog or a failed asset open. It is saved as a
     * Parcelable, and a restored non-null value makes onCreate request the playlist with a maximum
     * age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The metadata task that is running, kept so that cancelling the progress dialog can cancel it
     * with interruption.
     */
    MetadataTask pendingTask;
    /**
     * isNewBadUrl compares stream URIs against this value; a live stream whose URI equals it skips
     * the network lookup and shows empty Shoutcast info instead. It survives recreation under the
     * "LastBad7Html" key, and volatile makes a write from another thread visible to the UI thread.
     */
    volatile String lastBadUrl;
    /**
     * True when the track resources describe a playlist the manager service has to expand; it
     * decides whether onCreate loads through the manager, whether onStop saves, and whether
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean retainedForConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only while the options menu holds a refresh item, which it does only when
     * refreshNeeded is true.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * replays it once the item is found, and it is saved across recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    private boolean refreshNeeded;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. Stop and
     * now-playing handling compare it with the no_track string to decide whether to blank the
     * title, and it is written back into the title on recreation.
     */
    private String statusText;
    
    /**
     * Taken from the binder in onServiceConnected and not cleared by onStop or by disconnection,
     * so it may still refer to the service from an earlier binding; every use checks it for null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * audioCacheBound becomes true on connection and audioCacheBinding from the moment bindService
     * is called; onStart binds only when both are false, and onStop unbinds when either is true,
     * so a bind still in progress is also undone.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;

    boolean showingTrackInfo;
    
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    
    /**
     * A pending ringtone request: pendingRequestCode holds RINGTONE_REQUEST, NOTIFICATION_REQUEST
     * or ALARM_REQUEST, and pendingRingtoneType holds the list position of the chosen item, as
     * stored by setRingtoneWithPermission and requestWriteSettingsPermission. -1 in either means
     * nothing is pending; the pair carries the request across the permission dialogs and screens
     * so it can resume afterwards.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    
    /**
     * Replaced in each onStart with the player type read from PodcastPreferences.
     */
    private PlayerType streamType = PlayerType.STREAM;
    
    /**
     * Reused by showToast, which changes the text of this one toast, so successive messages go
     * through the same Toast object instead of new ones.
     */
    private Toast toast = null;
    
    /**
     * After the superclass's delayed-load handling, the content ad is loaded into contentAdLayout;
     * onCreate also loads one there at startup.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 is the system write-settings screen opened from
     * requestWriteSettingsPermission. The result code is not consulted; the permission is checked
     * directly, and if it is now granted the stored request resumes through
     * setRingtoneWithPermission, otherwise the pending pair is cleared. Every result, including
     * other codes, is passed on to the superclass afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            boolean canWriteSettings = canWriteSettings();
            
            if (canWriteSettings)
            {
                // Both halves must be present: with request 1 and position 5 stored, this
                // continues as setRingtoneWithPermission(1, 5), which then checks the storage
                // permission.
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
            }
            else
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;   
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
     * Rebuilds the playlist from resources through the manager service. An empty playlist carrying
     * folder, source, shuffle, repeat and id is placed in the manager's static slot, then an
     * EXPAND intent names the four string arrays and the JSON file name and asks for a save
     * afterwards. The outcome arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver,
     * which stops the spinner started at the end here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio100371.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio100371_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Radio100371/radio_playlist_472728_260045_100371";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        // getPlaylistMode reads the playlist still on screen, so a reload keeps the current
        // shuffle setting; repeat starts OFF here and is replaced by the stored mode when the
        // result arrives.
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the playlist id, the same id the resource-built playlist gets in
        // onCreate and that the download callback intent carries.
        playlistBuilder.id = getClass().getName();
        // The template goes into the static slot before the service is started, and the same slot
        // is read back with getLoadedPlaylist when a PLAYLIST_LOADED or PLAYLIST_EXPANDED
        // broadcast arrives.
        Radio100371_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());

        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100371_track_files);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100371_track_titles);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100371_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100371_track_types);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio100371_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Brings the controls in line with the service, but only when the service is playing this
     * activity's playlist. The title is fetched only when the cached title view is null, which
     * happens after onStop or playTrackAt reset it; the position becomes the time text, with -1
     * shown as "0:00"; and while playing, progressUpdater is scheduled one second later to keep
     * the time moving.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                
                int position = audioService.getPosition();
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                
                if (audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressUpdater, 1000);
            }
            else
                setTimeText("0:00");
            
            // Runs in both branches, so the play and pause buttons follow isPlaying even when the
            // service has no current track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    /**
     * Toggled by each run of the blink runnable; since it starts false, the first run hides the
     * time view and the next shows it again.
     */
    private boolean blinkVisible;
    /**
     * Created with the activity on the thread that constructs it, so runnables posted from
     * showTrackInfo and the track-info error paths run on that thread's looper.
     */
    private final Handler handler = new Handler();
    /**
     * Flashes the elapsed time while paused: started on Paused and when the service or playlist
     * arrives in a paused state, and stopped with the view forced visible on Preparing, Playing,
     * Stopped and in onStop, so the time is not left hidden.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * True only when the cache service is connected, the name is non-empty and a file exists at
     * the path the service maps it to; an empty or null name returns false without touching the
     * file system.
     */
    private boolean cacheFileExists(String fileName)
    {
        return audioCacheService != null &&
               fileName != null &&
               fileName.length() > 0 &&
               new File(audioCacheService.getPath(fileName)).exists();
    }
    
    /**
     * Reconciles the cache service's records for every playlist item with what is on disk, the
     * network settings and the player, off the UI thread. doInBackground returns whether any
     * record changed, and onPostExecute redraws the list only in that case. It uses the raw
     * AsyncTask type, so parameters and result are plain Objects.
     */
    final class CacheUpdateTask
        extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object[] aobj)
        {
            boolean anythingChanged = false;
            // Local copies of the playlist and player mean the loop works with one pair even if
            // the fields are reassigned on the UI thread while it runs.
            Playlist trackList = playlist;
            AudioService service = audioService;
            
            if (trackList != null && audioCacheService != null)
            {
                // Both network flags are read once per run; the first gates whether downloaded
                // files may count as cached, the second whether queued downloads may start.
                boolean streamingAllowed = NetworkState.isCachingAllowed();
                boolean wifiAvailable = NetworkState.isDownloadAllowed();
                
                // With a player connected, stale playing states are corrected as well; without one
                // only the downloaded flags are checked.
                if (service != null)
                {
                    boolean sameList = trackList.isSameAs(service.getPlaylist());
                    // When the player holds a different list, items are compared against an empty
                    // item rather than the player's current one.
                    AudioItem playInfo2 = sameList ? service.getCurrentItem() : AudioItem.empty();
                    int numTracks = trackList.size();
                    
                    // The loop ends early once the task is cancelled, which onStop does.
                    for (int i = 0; i < numTracks && !isCancelled(); i++)
                    {
                        AudioItem audioItem = trackList.getItem(i);
                        
                        if (audioItem == null)
                            continue;
                        
                        String audioUrl = audioItem.uri;
                        boolean sameItem = audioItem.isSameAs(playInfo2);
                        
                        if (audioCacheService.containsItem(audioUrl))
                        {
                            CacheItem cacheItem = audioCacheService.getItem(audioUrl);
                            
                            if (cacheItem.downloaded)
                            {
                                // A downloaded flag survives only while caching is allowed and the
                                // file still exists; otherwise it is cleared and counted as a
                                // change.
                                if (!(streamingAllowed && cacheFileExists(cacheItem.path)))
                                {
                                    audioCacheService.setDownloaded(audioUrl, false);
                                    anythingChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (streamingAllowed && cacheFileExists(cacheItem.path))
                                    audioCacheService.setDownloaded(audioUrl, true);
                                else
                                    audioCacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                
                                anythingChanged = true;
                            }
                            
                            CacheItem.CacheState state = cacheItem.state;
                            
                            // Queued items start downloading only when downloads are allowed and
                            // the item is downloadable and not a live stream; starting the
                            // download does not mark a change.
                            if (wifiAvailable && state == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    audioCacheService.downloadFile(audioItem.uri);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !sameItem))
                            {
                                audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                anythingChanged = true;
                            }
                        }
                        
                        // The player's current item gets STREAMING, PLAYING or PAUSED from the
                        // service; any other player state skips to the next item without counting
                        // a change.
                        if (sameList && sameItem)
                        {
                            if (service.isPlaying())
                            {
                                if (service.isStreaming())
                                    audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STREAMING);
                                else
                                    audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PLAYING);
                            }
                            else if (service.isPaused())
                                audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PAUSED);
                            else
                                continue;
                            
                            anythingChanged = true;
                        }
                    }
                }
                else
                {
                    // Without a player only download flags are reconciled, and continue skips the
                    // change flag when nothing was altered. Example: flag set, caching allowed and
                    // file present goes straight to the next item; with the file missing the flag
                    // is cleared and counted.
                    int numTracks = trackList.size();
                    
                    for (int i = 0; i < numTracks && !isCancelled(); i++)
                    {
                        AudioItem audioItem = trackList.getItem(i);
                        
                        if (audioItem == null)
                            continue;
                        
                        String audioUrl = audioItem.uri;
                        
                        if (audioCacheService.containsItem(audioUrl))
                        {
                            CacheItem cacheItem = audioCacheService.getItem(audioUrl);
                            
                            if (cacheItem.downloaded)
                            {
                                if (streamingAllowed && cacheFileExists(cacheItem.path))
                                    continue;
                                
                                audioCacheService.setDownloaded(audioUrl, false);
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (streamingAllowed && cacheFileExists(cacheItem.path))
                                    audioCacheService.setDownloaded(audioUrl, true);
                                else
                                    audioCacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                            }
                            else
                                continue;
                            
                            anythingChanged = true;
                        }
                    }
                }
            }
            
            // Boxed because the raw AsyncTask returns Object; onPostExecute unboxes it.
            return new Boolean(anythingChanged);
        }

        /**
         * AsyncTask calls this instead of onPostExecute after cancellation, so a cancelled run
         * never redraws the list.
         */
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean boolean1 = (Boolean)obj;
            // Checks cancellation again and that the list exists before redrawing every row.
            if (!isCancelled() && boolean1.booleanValue() && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
 
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheEnabled();
        }
    }
    
    /**
     * On connection the cache service is switched to the shared "audio_cache.dat" file before this
     * activity's "Radio100371_cache.dat" is loaded and merged into it, then a fresh
     * CacheUpdateTask runs against the result. On disconnection the bound flag and
     * pendingCacheRequest are cleared, while audioCacheService keeps its last value.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
            audioCacheBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio100371_cache.dat");
            isCacheEnabled();

            // Each connection starts a new task and replaces the reference, so onStop cancels only
            // the latest one.
            cacheTask = new CacheUpdateTask();
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname)
        {
            audioCacheBound = false;
            pendingCacheRequest = null;
            isCacheEnabled();
        }
    };
    
    /**
     * Receives the audio service's local broadcasts. Every event is dropped unless the service is
     * playing this activity's playlist, so another screen's playback never moves these controls.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if (!isPlayingThisPlaylist())
                return;
            
            if ("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackStateName = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the extra is missing and
                // IllegalArgumentException for a name that is not a PlaybackState constant, so the
                // sender must include a valid state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackStateName);
                
                switch (state)
                {
                // Preparing shows the new title, switches to the pause button, stops any blink and
                // resets the seek bar and time to zero before playback starts.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    
                    updatePlayPauseButtons(true);
                    
                    if (blinkController != null && timeCurrentView != null)
                    {
                        blinkController.stop();
                        
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    
                    setTimeText("0:00");

                    break;
                    
                // Playing refreshes through refreshPlaybackUi, which also starts the one-second
                // progress polling, and makes sure the time is steady and visible.
                case Playing:
                    hasSeekBar();
                    hasTimeDisplay();
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    
                    if (blinkController != null && timeCurrentView != null)
                    {
                        blinkController.stop();
                        
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    
                    break;
                    
                // Paused only swaps the button and starts the blink; the time text keeps its last
                // value.
                case Paused:
                    updatePlayPauseButtons(false);
                    
                    if (blinkController != null)
                        blinkController.start();
                    
                    break;
                    
                case Stopped:
                    // The seek bar may have been cleared by onStop, so it is looked up again
                    // before being reset.
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    
                    setTimeText("0:00");
                    
                    updatePlayPauseButtons(false);
                    
                    if (blinkController != null && timeCurrentView != null)
                    {
                        blinkController.stop();
                        
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    
                    // After a stop, any title other than the no_track message, such as a track
                    // name or an error text, is blanked; a null statusText leaves the title alone.
                    if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        setTrackTitle("");

                    break;
                    
                default:
                    break;
                }
                
                // Every state change redraws all rows so their play-state markers match;
                // recyclerView is used without a check because onCreate sets it before any
                // receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED".equals(action))
            {
                // With a seek bar the position moves both the bar and the time text; without one
                // only the time text changes.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    hasTimeDisplay();
                    
                    int position = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                showsNowPlayingText();
                
                String trackTitle = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.NOW_PLAYING_TEXT");
                
                // An empty text becomes the no_track message. A real text is replaced with ""
                // while the service is stopped and the title is not already no_track; for
                // instance, stopped with the title "Radio A" and a new text arriving, the title is
                // blanked rather than changed.
                if (trackTitle == null || trackTitle.length() == 0)
                    trackTitle = getString(R.string.no_track);
                else if (    audioService != null &&
                             audioService.getState() == AudioService.PlaybackState.Stopped &&
                             statusText != null &&
                             statusText.equals(getString(R.string.no_track)) == false)
                {
                    trackTitle = "";
                }
                
                setTrackTitle(trackTitle);
            }
            else if ("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED".equals(action))
            {
                
            }
            else if ("net.mivorio.dev260045.app472728.broadcast.ERROR".equals(action))
            {
                // Error messages go straight into the title line; a broadcast without one leaves
                // the title as it was.
                String message = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.ERROR_MESSAGE");
                
                if (message != null)
                    setTrackTitle(message);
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
            
            if ("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                
            }
            else if ("net.mivorio.dev260045.app472728.SetRingtoneService.ERROR".equals(action))
            {
                
            }
        }
    }
    
    /**
     * Handles the manager service's replies to LOAD, EXPAND and SAVE. A loaded or expanded
     * playlist replaces the current one, takes the stored repeat mode and current shuffle mode, is
     * matched to the player's position and shown; a missing file triggers an expansion from
     * resources; and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("net.mivorio.dev260045.app472728.Radio100371.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced: false without a service, true when the
                // service holds no playlist, otherwise whether the service's playlist isSameAs the
                // one now on screen. If the service was playing this station list it therefore
                // receives the new object.
                boolean loadNewTrackList = 
                    audioService == null ? 
                        false : 
                        (audioService.getPlaylist() == null ?
                            true :
                            audioService.getPlaylist().isSameAs(playlist)
                        );

                // Repeat comes from preferences, OFF when never stored; shuffle comes from
                // getPlaylistMode, which still sees the old playlist here, so the shuffle setting
                // carries over to the new one.
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio100371_PlaylistManager.getLoadedPlaylist();
                
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    // Runs after the modes are applied and before the view refresh, so the new
                    // list already carries the player's current index and state when the rows are
                    // bound.
                    syncPlaylistState(playlist);
                    
                    refreshPlaylistView();
                    // Saved straight back so the file includes the applied modes; the expanded
                    // branch below does not save.
                    savePlaylist();
                    
                    if (loadNewTrackList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    
                    hasSeekBar();
                    hasTimeDisplay();
                    // refreshPlaybackUi redraws buttons and time for the new list; the blink is
                    // restarted here because the newly loaded list may belong to a paused player.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkController != null)
                                blinkController.start();
                        }
                    }
                    
                    isCacheEnabled();
                }
            }
            else if ("net.mivorio.dev260045.app472728.Radio100371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the playlist is rebuilt from the string arrays, which
                // also starts the refresh spinner.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app472728.Radio100371.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean loadNewTrackList = 
                    audioService == null ? 
                        false : 
                        (audioService.getPlaylist() == null ?
                            true :
                            audioService.getPlaylist().isSameAs(playlist)
                        );

                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio100371_PlaylistManager.getLoadedPlaylist();
                
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncPlaylistState(playlist);
                    
                    refreshPlaylistView();
                    
                    if (loadNewTrackList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    
                    isCacheEnabled();
                }
                
                // Hidden whether or not a playlist came back, so the spinner cannot stay on after
                // an empty result.
                hideRefreshProgress();
            }
            else if ("net.mivorio.dev260045.app472728.Radio100371.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                
            }
            else if ("net.mivorio.dev260045.app472728.Radio100371.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name is parsed with valueOf, which throws for an unknown name; only
                // ERROR_EXPANDING affects the UI by stopping the spinner, while load and save
                // errors leave everything as it is.
                String errorName = intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS");
                
                if (errorName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorName);
                    
                    switch (status)
                    {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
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
    
    // Keeps the new playlist's current track and player state in line with the playlist the service is playing
    private void syncPlaylistState(Playlist newPlaylist)
    {
        // Does nothing without a service or a new list. The service is handed the new list unless
        // it already holds a different one, in which case the method returns early.
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlayerPlaylist = audioService.getPlaylist();
            
            if (oldPlayerPlaylist != null)
            {
                // equals is checked before isSameAs: when the service's list is the object now on
                // screen, no index mapping is needed and only the state is copied.
                if (!oldPlayerPlaylist.equals(playlist))
                {
                    if (!oldPlayerPlaylist.isSameAs(newPlaylist))
                        return;
                    
                    int oldTrackIndex = oldPlayerPlaylist.getCurrentIndex();
                    
                    // The old index is trusted only if its item is still the service's current
                    // item. Otherwise the new list is searched for that item, first with indexOf
                    // and then by URI; for example, a service on URI U at old index 4 and a new
                    // list with U at index 2 gives index 2.
                    if (oldTrackIndex == -1 || AudioItem.areSame(oldPlayerPlaylist.getItem(oldTrackIndex), audioService.getCurrentItem()) == false)
                    {
                        AudioItem playInfo = audioService.getCurrentItem();
                    
                        if (playInfo != null)
                        {
                            oldTrackIndex = newPlaylist.indexOf(playInfo);
                            
                            if (oldTrackIndex == -1)
                                oldTrackIndex = newPlaylist.indexOfUri(playInfo.uri);
                        }
                        else
                            oldTrackIndex = -1;
                    }
                    
                    // An index of -1 or one past the end leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(oldTrackIndex))
                        newPlaylist.setCurrentIndex(oldTrackIndex);
                }
                
                // Copying the service's state lets the rows show playing or paused on the matching
                // track.
                newPlaylist.playerState = audioService.getState();
            }
            
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Writes the first fully visible row to the activity's own preferences as "listIndex", 0 when
     * no row is fully visible, together with the playlist's player state name and current index
     * when a playlist exists. Nothing is saved without a layout manager. commit writes
     * synchronously, so the values are stored before the refresh that follows it.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            
            if (firstVisible == -1)
                firstVisible = 0;
            
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                
                if (edit != null)
                {
                    edit.putInt("listIndex", firstVisible);
                    
                    if (playlist != null)
                    {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * False without a service or a playlist; otherwise isSameAs on the service's playlist decides.
     */
    private boolean isPlayingThisPlaylist()
    {
        if (audioService == null || playlist == null)
            return false;
        
        return playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The current playlist is placed in the manager's static slot and a SAVE intent with the JSON
     * file name is started; the reply arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio100371.PlaylistManager.action.SAVE", null, this, Radio100371_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio100371_playlist.json");

        Radio100371_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }
    
    /**
     * Asks the manager service to read the saved JSON file, passing a maximum age in milliseconds.
     * onCreate and onRestart use 86 400 000 ms, which is 24 hours, and onCreate uses 0 when a
     * track-info dialog is being restored. A PLAYLIST_NOT_LOADED reply falls back to
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio100371.PlaylistManager.action.LOAD", null, this, Radio100371_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio100371_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }
    
    /**
     * Stores the request code and item position, then asks the user whether to open the system
     * write-settings screen. OK launches it with request code 50, handled in onActivityResult; the
     * negative button or a cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int type)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent;
                
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The "package:" URI aims ACTION_MANAGE_WRITE_SETTINGS at one app, so this
                    // literal must match the application's package name.
                    intent.setData(Uri.parse("package:net.mivorio.dev260045.app472728"));
                    startActivityForResult(intent, 50);
                    break;
                    
                default:
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        );
    }
    
    /**
     * The same click listener serves both buttons and tells them apart by the which argument;
     * dismissing with back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    
    /**
     * Before API 23 there is no write-settings grant to check, so the result is true; from 23 on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);
        
        return canWriteSettings;
    }
    
    /**
     * Builds the share text for an item. With a title, any album, artist and year are appended in
     * parentheses, separated by commas, and a remote item's URI follows after a space; for example
     * title "Morning Show", no album, artist "Studio A" and no year gives "Morning Show (Studio
     * A)". The result is wrapped with the listening_to string, or is "" when nothing was found.
     */
    private String buildNowPlayingText(AudioItem ai)
    {
        String nowPlayingText = "";
        
        if (ai != null)
        {
            String title = ai.title;
            
            if (title != null && title.length() > 0)
            {
                String trackExtra = title;
                String album = ai.album;
                String artist = ai.artist;
                String year = ai.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parentheses are added only when at least one detail exists, so a bare title
                // stays unchanged.
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackExtra = title + " (";

                    if (hasAlbum)
                    {
                        trackExtra += album;

                        if (hasArtist)
                            trackExtra += ", " + artist;

                        if (hasYear)
                            trackExtra += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        trackExtra += artist;

                        if (hasYear)
                            trackExtra += ", " + year;
                    }
                    else if (hasYear)
                        trackExtra += year;

                    trackExtra += ")";
                }

                boolean hasTrackExtra = (trackExtra.length() > 0);

                // Remote items get their URI appended so the shared text carries the stream
                // address.
                if (ai.isRemote())
                {
                    if (hasTrackExtra)
                        trackExtra += " ";

                    trackExtra += ai.uri;
                }

                nowPlayingText = trackExtra;
            }
            else
            {
                // With no title the URI alone is used; if both are empty, the result is an
                // empty string.
                String url = ai.uri;

                if (url != null && url.length() > 0)
                    nowPlayingText = ai.uri;
            }
        }
        
        // Only a non-empty text is formatted into listening_to, so callers can test the result's
        // length to choose their own fallback.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }
    
    /**
     * Sets tintColor from the argument, or from the toolbar theme's text colour when the argument
     * is -1, derives textColor from it through the theme, then tints the play, pause and stop
     * icons and colours the title and time texts with tintColor. Views missing from the layout are
     * skipped.
     */
    private void applyToolbarColor(int toolbarColor) 
    {
        if (toolbarColor == -1)
        {
            int selectedTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            
            // A zero resource id means the toolbar_theme attribute is not set, in which case
            // tintColor keeps its earlier value.
            if (selectedTheme != 0) 
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, selectedTheme));
        }
        else
            tintColor = toolbarColor;

        textColor = tintColor;
        
        int selectedTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        
        if (selectedTheme != 0) 
        {
            Context toolbarTheme = ThemeUtils.getThemedContext(this, selectedTheme);
            textColor = ThemeUtils.getTintColor(toolbarTheme, tintColor);
        }

        // SRC_IN keeps each icon's shape and replaces its colours with the tint.
        ImageView controlView = (ImageView) this.findViewById(R.id.play);
        
        if (controlView != null)
            controlView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        
        controlView = (ImageView) findViewById(R.id.pause);
        
        if (controlView != null)
            controlView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        
        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setTextColor(tintColor);
        
        titleView = (TextView) findViewById(R.id.time_current);
        
        if (titleView != null)
            titleView.setTextColor(tintColor);
        
        controlView = (ImageView) this.findViewById(R.id.stop);
        
        if (controlView != null)
            controlView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }


    /**
     * Play hands the playlist to the service and starts its play action with the current index;
     * pause and stop only send their actions. Previous and next go to the service when it is
     * playing this list, and otherwise just move the playlist's cursor and redraw, so the next
     * play starts there. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF, each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // With no playlist the index defaults to 0.
                intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // Not playing this list: the local cursor moves instead, so the highlight changes but
            // no sound starts.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // With no playlist the current mode comes from getPlaylistMode, which asks the service
            // or defaults to SEQUENTIAL.
            if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

        }
        else if (id == R.id.indicator_repeat)
        {
            // With no playlist the mode is treated as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode newRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            
            switch (newRepeatMode)
            {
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

    // The shuffle mode starts out sequential; the fallbacks only apply when no default is set
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode defaultShuffle = null;
        
        if (defaultShuffle == null)
        {
            // The playlist's mode wins; the service's mode is used only when no playlist is
            // loaded, and SEQUENTIAL only when neither exists.
            if (playlist != null)
                return playlist.shuffleMode;
            
            if (audioService != null)
                return audioService.getShuffleMode();
            
            defaultShuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
        
        return defaultShuffle;
    }
    
    /**
     * Reads "REPEAT_MODE" written by setRepeatMode; a missing value gives OFF, and a stored name
     * that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getStoredRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }
    
    /**
     * A named preferences file, so its values are shared with any code that opens the same name;
     * the list position, by contrast, goes to getPreferences, which is private to this activity
     * class.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("net.mivorio.dev260045.app472728.AudioActivity", Activity.MODE_PRIVATE);
    }
    
    /**
     * Sets the mode on the activity's playlist and on the service's playlist, which may be the
     * same object, stores it under "PLAYLIST_MODE", and shows the toast only for a non-empty
     * message; the options-menu paths pass null to stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastMessage)
    {
        if (playlist != null)
            playlist.shuffleMode = newMode;
        
        Playlist plist = null;
        
        if (audioService != null)
            plist = audioService.getPlaylist();
        
        if (plist != null)
            plist.shuffleMode = newMode;

        SharedPreferences prefs = getPrefs();
        
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }
    
    /**
     * Applies the mode to the service first and then to the activity's playlist, and stores it
     * under "REPEAT_MODE", where getStoredRepeatMode finds it the next time the manager delivers a
     * playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(newMode);
        
        if (playlist != null)
            playlist.repeatMode = newMode;
        
        SharedPreferences prefs = getPrefs();
        
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }
  
    private boolean isNewBadUrl(String url)
    {
        // False for a null URI, so a live item without one goes straight to empty info; with
        // lastBadUrl null any non-null URI counts as new.
        return url != null && url.equals(lastBadUrl) == false;
    }

    /**
     * Default tint and text colours, replaced by applyToolbarColor in onCreate and again when a
     * toolbar swatch arrives.
     */
    private int tintColor = -536870913;
    private int textColor = -536870913;
    
    /**
     * Sets up the screen in a fixed order: inflate the radio controls into their stub, wire the
     * buttons, create the list and its layout manager, restore saved state, read the autoplay
     * extra on a fresh start, and then obtain the playlist either from the manager service or
     * straight from resources. The list must exist before refreshPlaylistView runs in the resource
     * branch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Radio100371_activity_title);
        
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        
        if (viewStub != null)
        {
            // The stub is filled with the radio control layout; the inflated id of -1 is
            // View.NO_ID, so the inflated root keeps whatever id its layout gives it.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            
            View v = viewStub.inflate();
            
            if (v == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }
        
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        // Each button is optional; a layout without it simply gets no listener.
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // audio_main must contain the recycler view, since it is used without a null check; fixed
        // size tells RecyclerView that adapter changes do not alter its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (themeColorId == -1)
            themeColorId = AppInfo.getAppNameResId(this);
        
        boolean gotTrackInfo = false;
        
        if (savedInstanceState != null)
        {
            // Keys match onSaveInstanceState; a restored status text is written to the title at
            // once.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was in flight when the activity was destroyed; it makes the playlist
            // load below use a maximum age of 0.
            gotTrackInfo = pendingTrackItem != null;
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            
            if (statusText != null)
                setTrackTitle(statusText);
            
            // Restored so a spinner and refresh item that existed before recreation reappear when
            // the menu is built.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        
        // Extras are read only on first creation, so a rotation does not replay the autoplay
        // request.
        if (intent != null && savedInstanceState == null)
        {
            // A track index to start on once both playlist and service are ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        // Reset on every creation, so only an explicit AutoPlayTrack index starts playback.
        autoPlay = false;
        
        // When the manager is idle this instance picks the source itself; when it is busy, an
        // earlier load or expansion is still running and nothing is built here.
        if (!Radio100371_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100371_track_types, R.array.Radio100371_track_files);

            if (playlistExpandable)
            {
                // refreshNeeded makes onCreateOptionsMenu keep the refresh item for expandable
                // playlists.
                refreshNeeded = true;
                
                // A pending or showing track-info dialog asks for maximum age 0; otherwise the
                // saved file may be up to 86 400 000 ms, that is 24 hours, old.
                long maxAge = showingTrackInfo || gotTrackInfo ? 0 : 86400000L;
                
                startPlaylistLoad(maxAge);
            }
            else
            {
                // A fixed playlist is built synchronously from the four string arrays, with the
                // same folder and id that expandPlaylist uses, and shown at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Radio100371/radio_playlist_472728_260045_100371";

                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, R.array.Radio100371_track_files, R.array.Radio100371_track_titles, R.array.Radio100371_track_descriptions, R.array.Radio100371_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();

                this.playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // No playlist is assigned on this path; it arrives only with a PLAYLIST_LOADED or
            // PLAYLIST_EXPANDED broadcast once onStart has registered the receiver.
            if (savedInstanceState == null)
            {
                // Recomputed only on a fresh start; after recreation the restored flags stand.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio100371_track_types, R.array.Radio100371_track_files);
            }
            
            // An expansion still running from before gets its spinner back.
            if (Radio100371_PlaylistManager.isExpanding(this) == true)
            {
                showRefreshProgress();
            }
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        
        // -1 lets the tint come from the toolbar theme until a swatch arrives in
        // onToolbarSwatchReady.
        applyToolbarColor(-1);
    }
    
    private int displayRotation = -1;
    
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;

        // determine if there is a telephony stack
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Telephony is assumed when no TelephonyManager is available; PHONE_TYPE_NONE, as on a
        // device without a phone radio, gives false.
        if (tm != null)
        {
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }
    
    /**
     * With these values a row's context menu gets only the track-info and share entries; the
     * ringtone, notification and alarm groups are not added.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * Controls the share entry in each row's context menu; shareActionEnabled below governs the
     * toolbar share item.
     */
    private boolean shareMenuEnabled = true;

    /**
     * When the refresh item exists its action view is expanded and the pending flag cleared;
     * before the menu exists the flag is set so onCreateOptionsMenu can show it later.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }
    
    /**
     * Collapses the item if present and clears the pending flag either way, so a spinner requested
     * before the menu existed is also cancelled.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        
        refreshSpinning = false;
    }
    
    private boolean shareActionEnabled = true;

    /**
     * Inflates the radio menu, pins the share item to the toolbar with its icon or removes it, and
     * keeps the refresh item only for playlists that need it. Finding the refresh item here is
     * what lets a progress request made earlier be shown now. The three-argument superclass call
     * finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        if (shareActionEnabled)
        {
            MenuItem item = (MenuItem) menu.findItem(R.id.share);
            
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
        
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            // A refresh started while no menu existed is shown now that its item is available.
            if (refreshSpinning)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {         
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Refresh saves the list position and player state, then rebuilds the playlist; stop sends the
     * stop action; go-to-current-track always answers with the no_current_track toast; share
     * builds and sends a plain-text message; the repeat items apply their mode when a playlist
     * exists. Shuffle items set their mode but are left unhandled, so the superclass also sees
     * them, as it does every unmatched item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
            
        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }
            
            handled = true;
            break;
            
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
            
        case R.id.share:
            String nowPlayingText = "";
            
            // The service's now-playing text is used unless it is empty or the no_track message,
            // and a remote item's URI is added after a space; for example "Radio A" on a stream
            // becomes the listening_to text for "Radio A", a space and the stream URI.
            if (audioService != null && audioService.hasCurrentTrack())
            {
                String title = audioService.getNowPlayingText();
                
                if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false)
                    nowPlayingText = getString(R.string.listening_to, title);
                
                AudioItem ai = audioService.getCurrentItem();
                
                if (ai != null && ai.isRemote())
                {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    
                    nowPlayingText += ai.uri;
                }
            }
            else
            {
                // Without a current track in the service, the playlist's selected item is
                // described through buildNowPlayingText.
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
            }
            
            // With nothing to describe, the text names the app through listening_to.
            if (nowPlayingText.length() == 0)
            {
                String url = getString(R.string.listening_to, AppInfo.getAppName(this, themeColorId));
                
                nowPlayingText = url;
            }
            
            // ACTION_SEND with text/plain is offered to any app that accepts shared text; no
            // chooser is wrapped around it.
            Intent intent = new Intent(Intent.ACTION_SEND);
            
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            
            startActivity(intent);
            handled = true;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        // handled stays false here, so the item is also passed to the superclass.
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        }
        
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            else 
                return false;
            
        }
        
        return true;
    }

    /**
     * A toolbar colour of -1 means none was found, so the controls' background is left alone;
     * otherwise it is stored and painted behind the music controls. The text colour is applied
     * either way, and -1 there falls back to the theme inside applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        if (toolbarColor != -1)
        {
            m_ToolbarColor = toolbarColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            
            if (ll != null)
                ll.setBackgroundColor(m_ToolbarColor);
        }
        
        applyToolbarColor(textColor);
    }

    /**
     * Request codes for the storage permission request and the pending ringtone request. They
     * differ from RingtoneManager's types, ALARM_REQUEST being 3 while TYPE_ALARM is 4, and from
     * the write-settings code 50.
     */
    private static final int ALARM_REQUEST  = 3;
    private static final int RINGTONE_REQUEST  = 1;
    private static final int NOTIFICATION_REQUEST  = 2;

    /**
     * Two managed dialogs: 2 shows track information and 3 is the progress dialog shown while it
     * is fetched. Managed dialogs are created once per id and reused until removed, so
     * onPrepareDialog does the per-show work. Closing dialog 2 by OK or cancel clears
     * showingTrackInfo so it is not reshown after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        switch (id)
        {
        case 2:         // track info
            // Inflated without a parent because the alert dialog supplies its own container.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    showingTrackInfo = false;
                }
            }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            }
                    )
                    .create();
            
        case 3:         // waiting for track info
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling stops the running lookup and forgets the item; removeDialog
                    // discards the dialog so the next showDialog(3) builds a fresh one.
                    if (pendingTask != null)
                    {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrackItem = null;

                        removeDialog(3);
                    }
                }
            });

            return dialog;
            
        default:
            return super.onCreateDialog(id);
        }
    }


    /**
     * Runs on every show. For dialog 2 it fills the title, falling back to track_has_no_title, and
     * for each of artist, album, year, Shoutcast data and description shows the heading, rule and
     * text only when the value is non-empty, hiding all three otherwise. For dialog 3 it starts
     * the lookup whose result closes it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Nothing is filled when the dialog is not meant to be showing or its view was never
            // inflated.
            if (!showingTrackInfo || trackInfoView == null)
                return;
            
            TextView tv;

            tv = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (tv != null)
                tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)); 
            
            View headerView = null;
            View hrView = null;
            
            headerView = trackInfoView.findViewById(R.id.artist_heading);
            hrView = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (headerView != null) 
                    headerView.setVisibility(View.VISIBLE);
                
                if (hrView != null) 
                    hrView.setVisibility(View.VISIBLE);
                
                if (tv != null)
                {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headerView != null) 
                    headerView.setVisibility(View.GONE);
                
                if (hrView != null) 
                    hrView.setVisibility(View.GONE);
                
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }
            
            headerView = trackInfoView.findViewById(R.id.album_heading);
            hrView = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (headerView != null) 
                    headerView.setVisibility(View.VISIBLE);
                
                if (hrView != null) 
                    hrView.setVisibility(View.VISIBLE);
                
                if (tv != null)
                {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headerView != null) 
                    headerView.setVisibility(View.GONE);
                
                if (hrView != null) 
                    hrView.setVisibility(View.GONE);
                
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }
            
            headerView = trackInfoView.findViewById(R.id.year_heading);
            hrView = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (headerView != null) 
                    headerView.setVisibility(View.VISIBLE);
                
                if (hrView != null) 
                    hrView.setVisibility(View.VISIBLE);
                
                if (tv != null)
                {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headerView != null) 
                    headerView.setVisibility(View.GONE);
                
                if (hrView != null) 
                    hrView.setVisibility(View.GONE);
                
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }
            
            headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
            hrView = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (headerView != null) 
                    headerView.setVisibility(View.VISIBLE);
                
                if (hrView != null) 
                    hrView.setVisibility(View.VISIBLE);
                
                if (tv != null)
                {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headerView != null) 
                    headerView.setVisibility(View.GONE);
                
                if (hrView != null) 
                    hrView.setVisibility(View.GONE);
                
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }
            
            headerView = trackInfoView.findViewById(R.id.description_heading);
            hrView = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (headerView != null) 
                    headerView.setVisibility(View.VISIBLE);
                
                if (hrView != null) 
                    hrView.setVisibility(View.VISIBLE);
                
                if (tv != null)
                {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null)
                    {
                        // Posting waits until the text has been laid out, so the saved offset can
                        // be reached instead of being limited by a view not yet measured.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (headerView != null) 
                    headerView.setVisibility(View.GONE);
                
                if (hrView != null) 
                    hrView.setVisibility(View.GONE);
                
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

        }
        else if (id == 3)
        {
            final AudioItem item = pendingTrackItem;
            
            // With no item to look up, the progress dialog is removed through the handler, so the
            // removal runs after the current show call returns, and the user is told.
            if (item == null)
            {
                if (handler != null)
                {
                    handler.post(new Radio100371TrackInfoErrorRunnable(this));
                }
                
                return;
            }
            
            // Live streams query the stream's metadata only for a URI not equal to lastBadUrl; an
            // equal URI shows the dialog at once with empty Shoutcast info.
            if (item.type.isLiveStream() == true)
            {
                boolean newUrl = isNewBadUrl(item.uri);
                
                if (newUrl)
                {
                    pendingTrackItem = item;
                    Radio100371TrackInfoDialogListener tir = new Radio100371TrackInfoDialogListener(this, item);
                    
                    StreamInfoTask2 task = new StreamInfoTask2(tir);
                
                    // The task is kept in pendingTask so cancelling the progress dialog can stop
                    // it.
                    pendingTask = task;
                    task.execute(item.uri);
                }
                else
                {
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
            }
            else
            {
                pendingTrackItem = item;

                TrackInfoReadyCallback tir = new TrackInfoReadyCallback(this, item);
                
                // Non-live items are read either from the app's assets through a file descriptor
                // or, for any other item, from their URI by StreamInfoTask.
                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(tir);
                    
                    pendingTask = task;
                    
                    String fileName = item.uri;
                    {
                        // A non-empty playlist folder is prefixed to the asset name; for example
                        // folder "F" and item "track1.mp3" give "F/track1.mp3", while an empty
                        // folder leaves the name as it is.
                        String path = playlist != null ? playlist.folder : null;
                        
                        if (path != null && !"".equals(path))
                        {
                            path += "/";
                            path += fileName;
                            fileName = path;
                        }
                        
                        try
                        {
                            task.execute(getAssets().openFd(fileName));
                        } 
                        catch (IOException e) 
                        {
                            // openFd fails for a missing asset or one stored compressed; the
                            // pending state is then cleared and a fallback runnable is posted to
                            // the handler.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            
                            if (handler != null) 
                            {
                                handler.post(new TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    }
                }
                else
                {
                    StreamInfoTask task = new StreamInfoTask(tir);
                    
                    pendingTask = task;
                    task.execute(item.uri);
                }
            }
        }
    }

    /**
     * Receives the fetched information, clears the pending lookup at once and does the UI work in
     * a runnable posted to the handler: the progress dialog is removed, the title and Shoutcast
     * summary are built, artist, album and year are cleared, the item's description and a zero
     * scroll offset are stored, and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) 
        {
            handler.post(new Runnable() 
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    
                    String trackTitle;
                    String extra;
                    String newLine = System.getProperty("line.separator");
                    
                    // Information counts as present only when non-null and not the object
                    // ShoutcastInfo.empty() returns, compared by reference.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        String title = info.getSongTitle();

                        // A song title from the stream is placed under the station title after a
                        // blank line.
                        if (title.length() > 0)
                            trackTitle = item.title + newLine + newLine + title;
                        else
                            trackTitle = item.title;

                        // Five lines follow, joined by the platform line separator: online or
                        // offline status, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        extra =     getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                        getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newLine +
                        getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newLine +
                        getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newLine +
                        getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }
                    else
                    {
                        trackTitle = item.title;
                        extra = "";
                    }
                    
                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = extra;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;

                    showDialog(2);
                    
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Only expandable playlists react: an EXPANDED status triggers a fresh expansion and returns
     * early, a SAVED status reloads the file with the 24-hour limit, and any other status does
     * nothing. The ad refresh happens in the same branch.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistExpandable)
        {
            AdManager.refresh();
            
            PlaylistStatus status = Radio100371_PlaylistManager.getStatus(this);
            
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            
            if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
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
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate restores. The scroll offset is read from the live dialog and
     * saved only while it is showing; otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // Saved only when a lookup is pending; its presence on restore is what onCreate tests.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastBadUrl);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollViewObject = trackInfoView.findViewById(R.id.scrollview);

            if (scrollViewObject != null)
            {
                trackInfoScrollY = scrollViewObject.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
         
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent and player type 3, binds the cache service,
     * registers the three local receivers, and then refreshes the controls from whatever service
     * reference is already held. Each step is guarded, so a second onStart without an onStop in
     * between does not bind or register twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Both flags are false after onStop, so each start binds again; serviceBindRequested
        // covers the time before the connection callback.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app472728.audio.action.START", null, this, AudioService.class);
            
            intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheBinding)
        {
            audioCacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // register for background updates
        if (audioServiceReceiver == null)
        {
            // The audio receiver hears state, text, position, track and error broadcasts; onStop
            // unregisters it and sets the field to null, so this block runs once per start.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED");
            
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.ERROR");
            
            filter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET");
            
            filter.addAction("net.mivorio.dev260045.app472728.SetRingtoneService.ERROR");
            
            filter.addCategory("android.intent.category.DEFAULT");

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Replies from the manager service started in onCreate reach the activity only through
        // this registration; broadcasts sent while it is not registered are not delivered here.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.Radio100371.PlaylistManager.broadcast.PLAYLIST_LOADED");
            
            filter.addAction("net.mivorio.dev260045.app472728.Radio100371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio100371.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio100371.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio100371.PlaylistManager.broadcast.ERROR");
            
            filter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        
        // Runs before the new binding connects, so it uses the service reference kept from an
        // earlier binding if there is one; onServiceConnected refreshes again.
        refreshPlaybackUi();
    }
    
    private boolean autoPlay;

    /**
     * The track to start from the "AutoPlayTrack" extra, consumed by whichever of
     * onServiceConnected and refreshPlaylistView first sees both a playlist and a service; -1
     * means none.
     */
    private int autoPlayTrack = -1;
    
    /**
     * serviceBound is true once connected; serviceBindRequested from the bindService call until
     * onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    
    /**
     * On connection the controls are refreshed and the blink restarted if the service is paused on
     * this list. The playlists are then reconciled: if the service holds a non-empty list that
     * isSameAs this one, the activity adopts the service's object and points the adapter at it, so
     * both share one index and state; if the service holds no list or an empty one, this list is
     * handed over. Finally a pending autoplay is started.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceReference.get();
            serviceBound = true;
            
            hasTimeDisplay();
            refreshPlaybackUi();
            
            if (audioService != null)
            {
                if (isPlayingThisPlaylist())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            }
            
            if (playlist != null && audioService != null)
            {
                Playlist oldPlaylist = audioService.getPlaylist();
                
                if (oldPlaylist != null && oldPlaylist.size() != 0)
                {
                    if (playlist.isSameAs(oldPlaylist))
                    {
                        // Adopting the service's object rather than replacing it keeps the track
                        // and state it is already playing.
                        playlist = oldPlaylist;
                        audioService.playerType = 3;
                        // isCacheEnabled returns false, so the service's own autoplay is turned
                        // off.
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        
                        if (adapter != null)
                            adapter.setPlaylist(oldPlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                
                isCacheEnabled();
                
                // For example an extra of 2 plays the third row once, then the field resets to -1
                // so a reconnection does not repeat it.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlay = false;
                }
                else if (autoPlay)
                {
                    playTrackAt(0);
                    autoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname)
        {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String newTitle)
    {
        statusText = newTitle;
        
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        
        if (trackTitleView != null)
            trackTitleView.setText(newTitle);
    }

    /**
     * Moves the playlist cursor to the position, then plays only if the adapter returns an item
     * there and a service is present; without an adapter the cursor still moves but nothing plays.
     * The service gets this playlist with its own autoplay off and a play intent with the index,
     * and the title view cache is reset so refreshPlaybackUi fetches the new title. If the service
     * is not bound, the play intent itself is used to bind.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        
        PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem ai = plAdapter != null ? (AudioItem) plAdapter.getItem(position) : null;
        
        if (ai != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            
            intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", position);
            
            startService(intent);
            
            trackTitleView = null;
            
            // When unbound, binding with the same intent leads to the connection callback, which
            // refreshes the UI; when bound the refresh happens here.
            if (serviceBound == false)
            {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackUi();
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0)
            return;

        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id encodes the action and the item id is the row
     * position, which onContextItemSelected reads back. An invalid position returns before
     * anything is added, so the menu stays empty; a valid row with a null item gets a generic
     * header and no track-info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        AudioItem item = null;
        
        if (playlist != null && playlist.isValidIndex(position))
            item = playlist.getItem(position);
        else
            return;
        
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneMenuEnabled && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        
        if (notificationMenuEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        
        if (alarmMenuEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        
        if (shareMenuEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The menu item id is the list position and the group id selects the action;
        // onCreateItemContextMenu builds both. An id of -1 is not a row, so it goes to the superclass.
        int position = item.getItemId();
        
        if (position == -1)
            return super.onContextItemSelected(item);

        Intent intent = null;
        
        // Groups 1 to 3 go through the permission steps for ringtone, notification and alarm
        // sounds, each only when its menu flag is on; group 4 shares; group 6 shows track info;
        // groups 11 to 19 download, cancel, play, pause, stop, reset or delete a row's item; other
        // groups go to the superclass.
        switch (item.getGroupId())
        {
        case 1:
            if (ringtoneMenuEnabled)
            {
                // The write-settings grant is checked first; only with it does the storage
                // permission step in setRingtoneWithPermission run. The pending pair holds the
                // request code and the row position.
                if (canWriteSettings())
                    setRingtoneWithPermission(RINGTONE_REQUEST, position);
                else
                    requestWriteSettingsPermission(RINGTONE_REQUEST, position);
                
                return true;
            }
            break;

        case 2:
            if (notificationMenuEnabled)
            {
                if (canWriteSettings())
                    setRingtoneWithPermission(NOTIFICATION_REQUEST, position);
                else
                    requestWriteSettingsPermission(NOTIFICATION_REQUEST, position);
                
                return true;
            }
            break;
            
        case 3:
            if (alarmMenuEnabled)
            {
                if (canWriteSettings())
                    setRingtoneWithPermission(ALARM_REQUEST, position);
                else
                    requestWriteSettingsPermission(ALARM_REQUEST, position);
                
                return true;
            }
            break;

        case 4:
            if (shareMenuEnabled)
            {
                AudioItem audioItem = null;

                if (playlist != null)
                {
                    audioItem =  playlist.getItem(position);
                    
                    if (audioItem != null)
                    {
                        // The same text builder as the toolbar share, with the app-name fallback
                        // when the item yields nothing.
                        String nowPlayingText = buildNowPlayingText(audioItem);
                        
                        if (nowPlayingText.length() == 0)
                            nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColorId));
                        
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                if (intent != null)
                {
                    startActivity(intent);
                    return true;
                }
            }
            break;
            
        case 6:
            if (playlist != null)
            {
                // The item is stored as pending and dialog 3 is shown, whose onPrepareDialog
                // starts the lookup. The entry is reported handled even when there is no playlist
                // or item.
                AudioItem ai = playlist.getItem(position);

                if (ai != null)
                {
                    ai.type.isLiveStream();
                    this.pendingTrackItem = ai;
                    
                    showDialog(3);
                }
            }
            return true;

        case 11:
            if (playlist != null)
            {
                AudioItem ai = playlist.getItem(position);
                
                if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream())
                {
                    // Two separate request codes keep the playback callback and the playlist-load
                    // intent as distinct PendingIntents, so neither replaces the other.
                    int requestCode = RequestCodes.next();
                    Playlist playlist = this.playlist;
                    String title = ai.title;
                    // The callback carries what the audio service needs to play this row after the
                    // download: index, player type, playlist id, manager prefix, an optional title
                    // and a PendingIntent that reloads the saved playlist.
                    Intent callbackIntent = new Intent("net.mivorio.dev260045.app472728.audio.action.PLAY", null, this, AudioService.class);
                    
                    callbackIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", position);
                    callbackIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                    
                    if (playlist != null)
                        callbackIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_ID", playlist.id);
                    
                    callbackIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_MANAGER_PREFIX", Radio100371_PlaylistManager.getPrefix());
                    
                    if (title != null && !title.isEmpty())
                        callbackIntent.putExtra("net.mivorio.dev260045.app472728.extra.TITLE", title);
                    
                    Intent pending = Radio100371_PlaylistManager.createLoadIntent(this, "Radio100371_playlist.json");
                    callbackIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), pending, 0));
                    
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, callbackIntent, 0);
                    
                    if (pendingIntent != null)
                    {
                        // A bound cache service is called directly with the callback; otherwise
                        // the DOWNLOAD action is started with the URI, autoplay on and the same
                        // callback.
                        if (audioCacheService != null)
                            audioCacheService.startDownload(ai.uri, false, true, pendingIntent);
                        else
                        {
                            intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
 
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", ai.uri);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", true);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY_INTENT", pendingIntent);

                            startService(intent);
                        }
                        
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }                       
                }
            }
            return true;

        case 12:
            if (playlist != null)
            {
                AudioItem ai = playlist.getItem(position);
                
                if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream())
                {
                    // Download only: a direct call when bound, otherwise a DOWNLOAD intent with
                    // autoplay off.
                    if (audioCacheService != null)
                        audioCacheService.downloadFile(ai.uri);
                    else
                    {
                        intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", ai.uri);
                        intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", false);

                        startService(intent);
                    }
                }
            }
            return true;

        case 13:
            // Cancelling needs a bound cache service; without one the request is dropped but still
            // reported handled.
            if (playlist != null && audioCacheService != null)
            {
                AudioItem ai = playlist.getItem(position);
                
                if (ai != null)
                {
                    // if audio cache service is running, call it directly
                    audioCacheService.cancelDownload(ai.uri);
                }
            }
            
            return true;

        // Groups 14 and 15 both play the row, exactly as a tap on it does.
        case 14:        // play
        case 15:
            playTrackAt(position);
            
            analyticsEventName();
            getActivityTitleForAnalytics();
            return true;
            
        case 16:        // pause
            if (audioService != null)
            {
                if (playlist != null)
                {
                    // Pause and stop act only when the service holds this list and the row is its
                    // current track; otherwise they fall through to the final handled return.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        
                        startService(intent);
                        return true;
                    }
                }
            }
            break;
            
        case 17:        // stop
            if (audioService != null)
            {
                if (playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        
                        startService(intent);
                        return true;
                    }
                }
            }
            break;
            
        case 18:        // reset
            if (audioService != null && playlist != null)
            {
                // Resetting the current track stops playback and zeroes its saved progress; any
                // other row only has its progress zeroed, and only when the cache service is
                // bound.
                boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                boolean changed = false;
                
                if (playing)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                    }
                    
                    changed = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getUri(position), 0);
                    changed = true;
                }

                if (changed)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        
                        return true;
                    }
                }
            }
            break;
            
        case 19:        // delete
            if (playlist != null)
            {
                AudioItem ai = playlist.getItem(position);
                
                if (ai != null)
                {
                    if (audioCacheService != null)
                    {
                        // A bound cache service deletes the file directly; otherwise the DELETE
                        // action is started with the URI.
                        audioCacheService.deleteCachedFile(ai.uri);
                        return true;
                    }
                    else
                    {
                        intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        
                        intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", ai.uri);
                        
                        startService(intent);
                        return true;
                    }
                }
            }
            break;
            
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }
    
    /**
     * Creates the adapter the first time, with this activity as its listeners and the radio row
     * layout, and later just gives the existing adapter the current playlist. It then scrolls to
     * the row saved as "listIndex" and, with both a playlist and a service, starts a pending
     * autoplay only when the service is stopped or paused on a different list, so playback
     * elsewhere is not interrupted.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;
        
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100371));
            else 
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            
            if (prefs != null)
            {
                int scrollToIndex = prefs.getInt("listIndex", 0);
                
                if (layoutManager != null)
                    layoutManager.scrollToPosition(scrollToIndex);
            }
            
            if (playlist != null && audioService != null)
            {
                // The pending track is consumed even when it does not play, so later refreshes do
                // not retry it.
                if (autoPlayTrack >= 0)
                {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    
                    if (  audioService.isStopped() == true ||
                        ( audioService.isPaused() == true && !samePlaylist) )
                        
                        playTrackAt(autoPlayTrack);
                    
                    autoPlayTrack = -1;
                }
                else if (!autoPlay)
                    return;
                else
                {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    
                    if (  audioService.isStopped() == true ||
                          ( audioService.isPaused() == true && !samePlaylist) )
                        playTrackAt(0);
                }
                
                autoPlay = false;
            }
        }
    }


    /**
     * Exactly one of play and pause is visible, pause only while this activity's playlist is
     * playing. For example, when the service plays another screen's list, play stays visible here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();
        
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache task, unbinds both services whether connected or still binding, unregisters the
     * three receivers and drops cached views so they are found again on the next start. Hiding
     * refresh progress also clears the pending flag, so a spinner is not carried into the next
     * start.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        
        if (playlistExpandable && !Radio100371_PlaylistManager.isSaving(this))
            savePlaylist();
        
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioCacheBound || audioCacheBinding)
        {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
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
        
        trackTitleView = null;
        seekBar = null;
        
        hideRefreshProgress();
        
        // The blink is started again by onServiceConnected when the service is still paused.
        if (blinkController != null && timeCurrentView != null)
        {
            blinkController.stop();
            
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null or empty text is ignored; otherwise the single toast gets the new text and is shown
     * again.
     */
    private void showToast(String text)
    {
        if (text == null || text.length() == 0)
            return;
        
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        
        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }
    
    /**
     * Polls the service once a second while it plays: it updates the seek bar and time, or just
     * the time when there is no seek bar, and reposts itself only while isPlaying is still true,
     * so polling ends on its own after pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    hasTimeDisplay();
                    
                    int position = audioService.getPosition();
                    
                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");
                    
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    /**
     * The time view is found lazily and cached; a layout without it makes the call do nothing.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }
    
    /**
     * Handles the storage permission request started in setRingtoneWithPermission. For the three
     * ringtone request codes a grant continues with setAsRingtone for the matching RingtoneManager
     * type, passing pendingRingtoneType, which holds the row position; other codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        // ALARM_REQUEST (3) maps to TYPE_ALARM (4), NOTIFICATION_REQUEST to TYPE_NOTIFICATION and
        // RINGTONE_REQUEST to TYPE_RINGTONE.
        case ALARM_REQUEST:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
            {
                // Permission was granted
                setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            } 
            break;

        case NOTIFICATION_REQUEST:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
            {
                // Permission was granted
                setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            } 
            break;
        
        case RINGTONE_REQUEST:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
            {
                // Permission was granted
                setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            } 
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        
        // regardless of result, a denied permission will need to be resubmitted after the user asks again
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }
   
    /**
     * Records the request code and row position, then checks WRITE_EXTERNAL_STORAGE. Without it,
     * either a rationale dialog asks first or the system request is made directly, and
     * onRequestPermissionsResult continues. With it, the request code is mapped to a
     * RingtoneManager type and setAsRingtone runs at once, for example (NOTIFICATION_REQUEST, 4)
     * becomes setAsRingtone(4, TYPE_NOTIFICATION), after which the pending pair is cleared.
     */
    private void setRingtoneWithPermission(int ringtoneRequest, int itemPosition)
    {
        pendingRequestCode = ringtoneRequest;
        pendingRingtoneType = itemPosition;
        
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) 
        {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
            {
                // The rationale dialog's OK makes the system request with the code held in
                // pendingRequestCode at click time; any other button or a cancel clears the
                // pending pair.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // requires confirmation via onRequestPermissionsResult()
                            ActivityCompat.requestPermissions(Radio100371.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                            break;
                            
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
                );
            } 
            else 
            {
                // No explanation needed, we can request the permission.
                // requires confirmation via onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneRequest);
            }
        } 
        else 
        {
            // Permission has already been granted
            switch (ringtoneRequest)
            {
            case RINGTONE_REQUEST:
                setAsRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
                break;
                
            case NOTIFICATION_REQUEST:
                setAsRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
                
            case ALARM_REQUEST:
                setAsRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
                break;
                
            default:
                break;
            }
            
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }
    
    /**
     * Each receiver field is non-null exactly while that receiver is registered, from onStart to
     * onStop.
     */
    private Radio100371.PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The toolbar colour last stored by onToolbarSwatchReady.
     */
    private int m_ToolbarColor;
    
}
