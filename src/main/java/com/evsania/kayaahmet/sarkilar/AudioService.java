/*
 * Plays playlist tracks in a service that screens both bind to and send start intents to. A screen
 * hands over its playlist with setPlaylist, and PLAY, PAUSE, STOP, PREVIOUS and NEXT arrive
 * through onStartCommand. A PLAY for a playlist the service does not hold is parked in
 * pendingPlaylistId until onPlaylistLoaded or setPlaylist brings that id. Each track gets a fresh
 * MediaPlayer that is prepared asynchronously, and its listeners act only while it is still the
 * current player. Every state change goes through setState, which copies it into the playlist,
 * broadcasts it and starts or stops the foreground notification.
 */
package com.evsania.kayaahmet.sarkilar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: assets from their file descriptor, url tracks
 * and streams from their URL. The screens bind to it, hand it their playlist and start its
 * actions; it tells them what it does through local broadcasts. While it plays, a notification
 * opens the playing screen.
 */
public class AudioService extends Service {

    /**
     * The name of a state travels as the STATE extra of STATE_CHANGED, and setState also copies it
     * into playlist.state. Preparing lasts from prepareAsync until onPrepared.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String TAG = "AudioService";
    /**
     * Every action, extra and broadcast name is built on this prefix, so a broadcast's action
     * reads, for example, PREFIX + "broadcast.STATE_CHANGED".
     */
    private static final String PREFIX = "com.evsania.kayaahmet.sarkilar.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    /**
     * PLAY reads this with a default of -1, which means the playlist's current track.
     * TRACK_CHANGED carries the chosen index under the same key.
     */
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    /**
     * A PendingIntent that requestPlaylist sends so that the missing playlist gets loaded.
     */
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * Set in onCreate and cleared in onDestroy. The static hooks reach the service through it and
     * post their work to the main-looper handler instead of touching the service's fields
     * directly.
     */
    private static volatile AudioService instance;

    /** Reset to 0 whenever a screen hands over or adopts a playlist. */
    public int retryCount;

    /**
     * Bound to the main looper, so work posted by onPlaylistLoaded runs on the same thread as the
     * lifecycle and listener callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    /**
     * A new player is created for each track, and the field is null once released. The listeners
     * compare their MediaPlayer with this field to ignore events from a replaced player.
     */
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * A fallback for getRepeatMode while no playlist is held. It is copied from each playlist that
     * is handed over.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean autoPlay;
    private String nowPlayingText = "";
    /**
     * One parked PLAY request at most: a later request replaces both values. An index of -1 means
     * the current track or the first track.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    /** A manager has loaded a playlist: a PLAY request that waits for it is played now. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // The volatile field is read once, so the null check and the post refer to the same
        // service.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(loaded);
                }
            });
        }
    }

    /**
     * A manager has expanded the playlist with this id into a new one. The service goes on with
     * the copy it holds until a screen hands it the new one.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        // Only logs. The held playlist object is not replaced here.
        if (instance != null && expanded != null) {
            Log.d(TAG, "Playlist " + expanded.id + " expanded");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26 on. Low importance keeps the playback
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action and falls through every branch.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Example: the held playlist is "a" and PLAY asks for "b" at index 3. Then b/3 is
            // parked, the load intent is sent, and play(3) runs once "b" arrives. Without a
            // playlist id, PLAY uses the held playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(playlistId, index, (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // The playlist moves its own cursor, and playTrack plays the item it now points at. If
            // getItem gives null there, nothing changes.
            if (playlist != null) {
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                playTrack(playlist.getCurrentIndex());
            }
        }
        // After the process is killed, the service is not recreated until a new start intent
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if it still points here, so a newer service instance keeps its reference.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service a playlist; a PLAY request waiting for this playlist is played now. A
     * screen whose list has not arrived yet hands over null, which keeps the playlist that plays.
     */
    public void setPlaylist(Playlist playlist) {
        if (playlist != null) {
            this.playlist = playlist;
            repeatMode = playlist.repeatMode;
            // A matching parked PLAY is played first. It moves the state to Preparing, so the
            // autoPlay check below does not start playback a second time.
            playPending(playlist);
            if (autoPlay && state == PlaybackState.Stopped) {
                play(-1);
            }
        }
    }

    /** Whether the service may start playing by itself when a playlist is handed over. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's own mode wins. The field only covers the time without a playlist.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Stored in both places so the mode survives while no playlist is held and is kept when
        // the held playlist is replaced.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistOrder getShuffleMode() {
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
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

    /** True while a prepared track is playing or paused. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** True while the track comes from the network rather than from a file on the device. */
    public boolean isStreaming() {
        // A paused stream reports false because this also requires Playing.
        return isPlaying() && streaming;
    }

    /** The position in milliseconds, or -1 without a prepared track. */
    public int getCurrentPosition() {
        // Preparing is excluded because the player has not finished prepareAsync yet. The state
        // check also guarantees that player is non-null.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The duration in milliseconds, or -1 when it is not known. */
    public int getDuration() {
        if (!isPrepared()) {
            return -1;
        }
        int duration = player.getDuration();
        // Zero and negative values, which a live stream can report, both become -1.
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // The broadcast carries the requested position, not the position the player settles
            // at.
            broadcastManager.sendBroadcast(broadcast("POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    private void requestPlaylist(String playlistId, int index, PendingIntent loadIntent) {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        if (loadIntent != null) {
            try {
                // If the PendingIntent was cancelled, the failure is only logged and the request
                // stays parked.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                Log.w(TAG, "Could not load playlist " + playlistId, e);
            }
        }
    }

    private void playPending(Playlist loaded) {
        // Only the parked id triggers playback. The pending fields are cleared before play, so a
        // second load of the same playlist does not restart it.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            int index = pendingTrackIndex;
            pendingPlaylistId = null;
            pendingTrackIndex = -1;
            playlist = loaded;
            play(index);
        }
    }

    /**
     * Plays the track at index; the paused current track resumes, if it is the playlist's own (a
     * screen may have handed over another playlist). Without an index the playlist's current track
     * plays, or the first in its order.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Example: paused at index 2 of this playlist, and PLAY arrives with -1 or 2. The existing
        // player resumes from its position. If another playlist was handed over meanwhile and its
        // current item differs, the track is rebuilt by playTrack instead.
        if (state == PlaybackState.Paused && (index == -1 || index == playlist.getCurrentIndex())
                && AudioItem.areSame(currentItem, playlist.getCurrentItem())) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        if (index == -1) {
            index = playlist.getCurrentIndex();
            // No current track yet: next(MANUAL) picks the first one in the playlist's order.
            if (index == -1) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                index = playlist.getCurrentIndex();
            }
        }
        playTrack(index);
    }

    private void playTrack(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // With no playlist or no item at that index, the current player and state stay as they
        // are.
        if (item == null) {
            return;
        }
        // Releasing first keeps at most one MediaPlayer alive at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        setNowPlayingText(item.title);
        // TRACK_CHANGED goes out before preparation, while the broadcast state is still the
        // previous one.
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, index));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp == player) {
                    mp.start();
                    setState(PlaybackState.Playing);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == player) {
                    trackEnded();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == player) {
                    fail(currentItem);
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener, which would advance to the next track.
                return true;
            }
        });
        try {
            streaming = false;
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "songs" and uri "a.mp3" open "songs/a.mp3". A null or empty
                // folder opens the uri alone.
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor is closed even when setDataSource throws.
                    afd.close();
                }
            } else {
                String source = AudioCacheService.getCachedPath(item.uri);
                // Streaming is true only when getCachedPath returned the URL unchanged and the URL
                // is http or https. A local cached path makes it false.
                streaming = source.equals(item.uri) && item.isRemote();
                player.setDataSource(source);
            }
            // Preparing is set before prepareAsync. onPrepared then starts the player and sets
            // Playing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot play " + item.uri, e);
            fail(item);
        }
    }

    /** The track ended: the repeat mode and order of the playlist decide what plays next. */
    private void trackEnded() {
        // A false result from next(COMPLETED) means the repeat mode and order leave no further
        // track, so playback stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    private void fail(AudioItem item) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Without an item, the message is built with an empty title.
        String message = getString(R.string.error_playing_track, item != null ? item.title : "");
        broadcastManager.sendBroadcast(broadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void pause() {
        // Only a playing track pauses. A track in Preparing still starts once it is prepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Only an explicit stop clears the text. After fail or the end of a playlist, the last
        // title stays.
        setNowPlayingText("");
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        // PLAYER_TYPE is always 0 here.
        broadcastManager.sendBroadcast(broadcast("STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
        // Stopped removes the notification and leaves the foreground. Every other state rebuilds
        // the notification with the current text.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
    }

    /** The notification of the playing track; it opens the screen that owns the playlist. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(state != PlaybackState.Paused);
        // playlist.source is used as an activity class name. Without it, the notification has no
        // content intent.
        String screen = playlist != null ? playlist.source : null;
        if (screen != null) {
            Intent open = new Intent().setClassName(this, screen).putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent with
            // those of this intent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private static Intent broadcast(String name) {
        // Every category of an intent must appear in a receiver's filter, so the receivers must
        // list CATEGORY_DEFAULT.
        return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }
}
