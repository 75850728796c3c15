/*
 * The PLAY, PAUSE, STOP, NEXT and PREVIOUS actions arrive through onStartCommand on the main
 * thread. A PLAY naming a playlist other than the held one is parked in waitingPlaylistId and
 * waitingTrack until that playlist is reported through onPlaylistLoaded or found in
 * loadedPlaylist. play releases any old player, picks the track's source, enters the foreground
 * and prepares asynchronously. onPrepared then starts the track, and onCompletion picks the next
 * index from the repeat and shuffle modes. Static running lets the static callbacks reach the live
 * instance, and the Playlist object is shared with the bound screen, so index and playerState
 * changes are seen on both sides.
 */
package net.mivorio.dev260045.app472728;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Random;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind to it and share their Playlist
 * object with it, and send it the play, pause, stop, previous and next actions. Every change goes
 * out as a local broadcast. While a track is loaded the service runs in the foreground, and its
 * notification reopens the screen that owns the playlist (Playlist.id is that screen's class).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
                                                     MediaPlayer.OnCompletionListener,
                                                     MediaPlayer.OnErrorListener {
    /**
     * Each constant's name() goes out as the STATE extra of STATE_CHANGED, so renaming one changes
     * what receivers see.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * One prefix shared by the action, broadcast and extra names below.
     */
    private static final String P = "net.mivorio.dev260045.app472728.";
    private static final String ACTION = P + "audio.action.";
    private static final String CHANNEL = "audio_playback";

    /** The same value the screens send as PLAYER_TYPE. */
    public int playerType;

    /**
     * Set in onCreate and cleared in onDestroy, both on the main thread; null while no instance
     * exists.
     */
    private static AudioService running;
    /**
     * The last playlist reported loaded, guarded by the class lock because workers write it. A
     * PLAY for that id can start at once without loading again.
     */
    private static Playlist loadedPlaylist;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private boolean streaming;
    /**
     * Read only by setPlaylist.
     */
    private boolean autoPlay;
    /** A PLAY that waits for its playlist to be loaded: the playlist id and the track. */
    private String waitingPlaylistId;
    /**
     * Meaningful only while waitingPlaylistId is non-null.
     */
    private int waitingTrack;

    /** Called by the playlist managers on their worker threads. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        synchronized (AudioService.class) {
            loadedPlaylist = loaded;
        }
        // Posted because playWaitingTrack touches the player and fields used on the main thread.
        // If no instance is running, the stored loadedPlaylist still serves a later PLAY.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (running != null && loaded != null) {
                    running.playWaitingTrack(loaded);
                }
            }
        });
    }

    /** The list was expanded again, so a copy loaded before is out of date. */
    public static void onPlaylistExpanded(Playlist old) {
        synchronized (AudioService.class) {
            // Only the stale copy of that list is dropped; a different loaded playlist is kept.
            if (loadedPlaylist != null && loadedPlaylist.isSameAs(old)) {
                loadedPlaylist = null;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        release();
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            String id = intent.getStringExtra(P + "extra.PLAYLIST_ID");
            // The default is the current track, with -1 (none) clamped to 0, or 0 with no playlist
            // held.
            int index = intent.getIntExtra(P + "extra.TRACK_INDEX",
                                           playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0);
            // A null id skips waiting and plays from the playlist already held.
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                // The playlist is loaded from its file first; the track plays when it arrives.
                waitingPlaylistId = id;
                waitingTrack = index;
                // Shows the requested title while the list is still loading.
                setNowPlayingText(intent.getStringExtra(P + "extra.TITLE"));
                Playlist loaded;
                synchronized (AudioService.class) {
                    loaded = loadedPlaylist;
                }
                PendingIntent load = intent.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT");
                // A matching copy already loaded plays at once; otherwise the sender's
                // PendingIntent starts the load, and onPlaylistLoaded ends the wait.
                if (loaded != null && id.equals(loaded.id)) {
                    playWaitingTrack(loaded);
                } else if (load != null) {
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        // The load cannot start, so the wait is dropped and a later load report
                        // starts nothing.
                        waitingPlaylistId = null;
                    }
                }
            } else if (player != null && state == PlaybackState.Paused && playlist != null
                       && index == playlist.getCurrentIndex()) {
                // Resuming the paused track keeps its position instead of preparing it again.
                player.start();
                setState(PlaybackState.Playing);
                broadcastPosition();
            } else {
                // Covers every other PLAY, including one for the track already playing, which is
                // started again from the beginning.
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // A PAUSE while preparing, paused or stopped is ignored.
            if (player != null && state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
                broadcastPosition();
            }
        } else if (getStopAction().equals(action)) {
            stopPlayback();
        } else if (getNextAction().equals(action) || getPreviousAction().equals(action)) {
            // Next and previous move the index shared with the screen, then play whatever it now
            // points at.
            if (playlist != null && playlist.size() > 0) {
                if (getNextAction().equals(action)) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                } else {
                    playlist.previous();
                }
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    private void playWaitingTrack(Playlist loaded) {
        // Reports for other playlists, or when no PLAY waits (waitingPlaylistId null), are
        // ignored.
        if (loaded.id != null && loaded.id.equals(waitingPlaylistId)) {
            // Cleared before playing so a second report of the same load does not restart the
            // track.
            waitingPlaylistId = null;
            setPlaylist(loaded);
            play(waitingTrack);
        }
    }

    /**
     * Plays a track of the playlist: an asset from the playlist's folder, a downloaded file from
     * the cache, anything else streamed from its URL.
     */
    private void play(int index) {
        // Releasing first also leaves the foreground; an invalid index ends as Stopped with no
        // player.
        release();
        if (playlist == null || !playlist.isValidIndex(index)) {
            setState(PlaybackState.Stopped);
            return;
        }
        // Writes the index into the shared playlist so the screen sees the new current track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        setNowPlayingText(currentItem.title);
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                                  .setUsage(AudioAttributes.USAGE_MEDIA)
                                  .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String cached = cachedFile(currentItem);
            // Streaming is true only for a non-asset track without an existing downloaded file.
            streaming = !currentItem.isAsset() && cached == null;
            if (currentItem.isAsset()) {
                // For folder "jazz" and uri "a.mp3" the asset is "jazz/a.mp3"; with no folder it
                // is "a.mp3".
                String folder = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" : "";
                AssetFileDescriptor afd = getAssets().openFd(folder + currentItem.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player no longer needs the asset descriptor once setDataSource returns.
                afd.close();
            } else {
                player.setDataSource(cached != null ? cached : currentItem.uri);
            }
            setState(PlaybackState.Preparing);
            // Needs playlist non-null for the notification's target class, which the check above
            // ensures.
            startForeground(R.id.audio_playback_notification, buildNotification());
            // Returns at once; onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure to open the source releases the player, sets Stopped and broadcasts
            // ERROR.
            fail();
        }
    }

    /** The path of the track's downloaded file, or null. */
    private static String cachedFile(AudioItem item) {
        // Only the map registered as audio_cache.dat is consulted; none registered means
        // streaming.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache == null || !item.isDownloadable() || !cache.isCached(item.uri)) {
            return null;
        }
        String path = cache.getPath(item.uri);
        // isCached does not check the file, so a deleted download falls back to streaming.
        return new File(path).exists() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
        broadcastPosition();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // ONE_TRACK keeps the index, SHUFFLE draws one in [0, size), else index + 1. With size 5
        // and index 4 sequential, 5 wraps to 0 under ALL_TRACKS; otherwise it is invalid and
        // playback stops.
        int index = playlist.getCurrentIndex();
        if (playlist.repeatMode != Playlist.RepeatMode.ONE_TRACK) {
            index = playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE ?
                    new Random().nextInt(playlist.size()) : index + 1;
        }
        if (index >= playlist.size() && playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
            index = 0;
        }
        // Sent even when playback then stops.
        broadcast("TRACK_CHANGED");
        if (playlist.isValidIndex(index)) {
            play(index);
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so the player does not also call onCompletion.
        return true;
    }

    private void fail() {
        // Read before release clears currentItem.
        String title = currentItem != null ? currentItem.title : "";
        release();
        setState(PlaybackState.Stopped);
        Intent i = new Intent(P + "broadcast.ERROR");
        i.putExtra(P + "extra.ERROR_MESSAGE", getString(R.string.error_playing_track, title));
        send(i);
    }

    /** Stops and releases the player and forgets the track's position. */
    public void stopPlayback() {
        release();
        setState(PlaybackState.Stopped);
        // An empty text makes getNowPlayingText fall back to the no_track string.
        setNowPlayingText("");
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        currentItem = null;
        // Passing true also removes the playback notification.
        stopForeground(true);
    }

    private android.app.Notification buildNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that exists leaves it in place, so repeating this on each play
            // changes nothing.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.audio_service_notification_channel),
                                                                 NotificationManager.IMPORTANCE_LOW));
        }
        // Playlist.id holds the owning screen's class name; SINGLE_TOP reuses that screen when it
        // is on top, and fromNotification marks the launch.
        Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true)
                                  .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(getString(R.string.listening_to, nowPlayingText))
            .setContentIntent(PendingIntent.getActivity(this, RequestCodes.next(), open, PendingIntent.FLAG_IMMUTABLE))
            .setOngoing(true)
            .build();
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrors the state into the shared playlist so the screen can read it without a
            // broadcast.
            playlist.playerState = newState;
        }
        Intent i = new Intent(P + "broadcast.STATE_CHANGED");
        i.putExtra(P + "extra.STATE", newState.name());
        // Lets receivers tell this player's state changes apart.
        i.putExtra(P + "extra.PLAYER_TYPE", playerType);
        send(i);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent i = new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        i.putExtra(P + "extra.NOW_PLAYING_TEXT", nowPlayingText);
        send(i);
    }

    private void broadcastPosition() {
        Intent i = new Intent(P + "broadcast.POSITION_CHANGED");
        // The -1 for nothing loaded or preparing is sent as 0.
        i.putExtra(P + "extra.SEEK_POSITION", Math.max(getPosition(), 0));
        send(i);
    }

    private void broadcast(String name) {
        send(new Intent(P + "broadcast." + name));
    }

    private void send(Intent intent) {
        // A receiver's filter must list CATEGORY_DEFAULT to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the screen's playlist object itself, so both share one current index. */
    public void setPlaylist(Playlist newPlaylist) {
        // Compared by identity, so handing over the same object again never autoplays.
        boolean changed = newPlaylist != playlist;
        playlist = newPlaylist;
        // Autoplays only a newly set playlist, while stopped, that has a current track.
        if (autoPlay && changed && state == PlaybackState.Stopped && playlist != null && playlist.getCurrentIndex() != -1) {
            play(playlist.getCurrentIndex());
        }
    }

    /** Whether a playlist handed over while stopped starts playing its current track by itself. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        return nowPlayingText.length() > 0 ? nowPlayingText : getString(R.string.no_track);
    }

    public PlaybackState getState() {
        return state;
    }

    /** The position in the track in milliseconds, or -1 when nothing is loaded. */
    public int getPosition() {
        // Preparing reports -1 because the player has no position yet.
        return player != null && state != PlaybackState.Preparing ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while playing from the network, false while playing a downloaded file or an asset. */
    public boolean isStreaming() {
        return streaming;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Ignored while no playlist is held.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * Clients build their intents from these getters, which onStartCommand compares against.
     */
    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }
}
