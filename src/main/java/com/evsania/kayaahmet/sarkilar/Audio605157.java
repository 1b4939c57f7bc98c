/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * forwards play, pause, seek, skip, shuffle and repeat requests to a bound AudioService through
 * start intents and direct calls. Loading and expansion run in Audio605157_PlaylistManager, which
 * reports back through local broadcasts; PlaylistManagerReceiver turns these into a new playlist
 * handed to the service, and AudioServiceReceiver mirrors playback state into the seek bar, time
 * labels, title and play/pause buttons. The service binding and all three receivers are set up in
 * onStart and torn down in onStop, so UI updates only arrive while the activity is started.
 * Context menu actions set a track as a ringtone, notification or alarm sound after write-settings
 * and storage permission checks, share a text description, drive cached downloads, or open a track
 * info dialog that background metadata tasks fill in.
 */
package com.evsania.kayaahmet.sarkilar;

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
import android.view.SubMenu;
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

@SuppressWarnings("deprecation")
public class Audio605157 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean startupFlag = true;
    /**
     * Starts at -1 to mean "not yet resolved"; onCreate fills it from
     * AppTextProvider.getTextResId, and the share paths pass it to AppTextProvider.getText for
     * the fallback text.
     */
    int appNameResId = -1;
    /**
     * Set by the connection callbacks and cleared in onStop after unbinding; playTrack reads it to
     * decide between binding and refreshing the UI directly.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so a second onStart before the connection arrives does
     * not bind again; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context menu entries added in onCreateItemContextMenu and the handling
     * in onContextItemSelected, so an entry that is disabled here is refused even if a menu item
     * with its group id arrives.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    /**
     * With its initial value false, onCreateItemContextMenu adds no share entry and
     * onContextItemSelected ignores group 4.
     */
    private boolean allowShare = false;
    /**
     * With its initial value false, onCreateOptionsMenu removes the share action from the toolbar
     * menu.
     */
    private boolean showShareIcon = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set true when the activity hands back a non-configuration instance during a configuration
     * change and reset in every onPause.
     */
    private boolean configRetained;
    /**
     * True when the track resources need expanding through the playlist manager; saved in the
     * instance state so a recreated activity keeps running saves in onStop and reloads in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether the refresh action stays in the options menu; saved across recreation.
     */
    private boolean needRefresh;
    /**
     * Records that the refresh spinner was requested while the menu item did not exist yet, so
     * onCreateOptionsMenu can start it once the item is created.
     */
    private boolean refreshing;
    private MenuItem refreshMenuItem;
    /**
     * Remembers which sound request is waiting on a permission dialog, the system permission
     * prompt or the write-settings screen; -1 means nothing is pending. Values 1, 2 and 3 are
     * request types that later map to sound types 1, 2 and 4.
     */
    private int pendingRequestType = -1;
    /**
     * Row index that goes with pendingRequestType; both are always reset to -1 together once the
     * request finishes or is declined.
     */
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    /**
     * Dropped whenever the cache service disconnects.
     */
    private CacheController pendingCacheSession;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Audio605157.CacheSyncTask cacheSyncTask;
    /**
     * Overwritten in every onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is kept and reused so each new message replaces the text of the previous one
     * instead of queuing another toast.
     */
    private Toast trackToast = null;
    /**
     * Recomputed by applyThemeColors; used for the playback buttons, time labels, title and any
     * active shuffle or repeat indicator.
     */
    private int accentColor = -536870913;
    /**
     * Starts equal to the accent and is then dimmed against the toolbar colour; used for inactive
     * shuffle and repeat indicators.
     */
    private int tintColor = -536870913;
    private int toolbarColor;
    /**
     * Static, so one helper serves every instance; isParentReachable asks it whether the
     * "material" style is in use.
     */
    private static AndromoActivity.ThemeHelper materialHelper = new AndromoActivity.ThemeHelper();
    /**
     * Flipped on every blink tick, so each run of the blinker runnable shows the label if it was
     * hidden and hides it if it was shown.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the UI thread; metadata callbacks use it to touch dialogs safely.
     */
    private final Handler handler = new Handler();
    /**
     * Captured from the default display in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Requests playing the first track once both playlist and service are available; it is set
     * false in onCreate and cleared by whichever of onServiceConnected or refreshPlaylistView
     * consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; consumed
     * exactly once by onServiceConnected or refreshPlaylistView, whichever has both playlist and
     * service first.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared against the no_track string to tell a real title from the
     * placeholder.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * Receives the AudioService binding; on connect it reconciles the activity's playlist with the
     * service's and then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder; the service is read through
            // serviceReference.get(), whose result can be null, which is why every later step checks
            // audioService before using it.
            Audio605157.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio605157.this.serviceBound = true;
            // Refreshing before the playlist reconciliation lets the UI show the service's state
            // immediately; the seek bar stays disabled if the service is on another playlist.
            Audio605157.this.refreshPlaybackUi();
            // When the service is paused on this playlist the current-time label starts blinking,
            // matching what AudioServiceReceiver does for a Paused broadcast.
            if (Audio605157.this.audioService != null && Audio605157.this.isPlayingThisPlaylist()
                    && Audio605157.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio605157.this.titleBlinker != null) {
                    Audio605157.this.titleBlinker.start();
                }
            }
            if (Audio605157.this.playlist != null && Audio605157.this.audioService != null) {
                Playlist servicePlaylist = Audio605157.this.audioService.getPlaylist();
                // A non-empty service playlist with the same id replaces the local one, so
                // activity and service share a single object and the current index and player
                // state stay in step; a non-empty playlist with a different id is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio605157.this.playlist.isSameAs(servicePlaylist)) {
                        Audio605157.this.playlist = servicePlaylist;
                        Audio605157.this.audioService.retryCount = 0;
                        Audio605157.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio605157.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so the activity's playlist is
                    // handed over; the same three calls are made wherever this class gives the
                    // service a playlist.
                    Audio605157.this.audioService.setPlaylist(Audio605157.this.playlist);
                    Audio605157.this.audioService.retryCount = 0;
                    Audio605157.this.audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent wins over a generic auto-play
                // request; both markers are cleared so the request is not replayed on a later
                // connection. As when the playlist is shown, it does not interrupt playback or a
                // pause of this list.
                if (Audio605157.this.autoPlayTrack >= 0) {
                    AudioService service = Audio605157.this.audioService;
                    if (service.isStopped() || service.isPaused() && !Audio605157.this.playlist.isSameAs(service.getPlaylist())) {
                        Audio605157.this.playTrack(Audio605157.this.autoPlayTrack);
                    }
                    Audio605157.this.autoPlayTrack = -1;
                    Audio605157.this.autoPlayPending = false;
                } else if (Audio605157.this.autoPlayPending) {
                    Audio605157.this.playTrack(0);
                    Audio605157.this.autoPlayPending = false;
                }
            }

            // Indicators are drawn from the stored preferences rather than from the service, since
            // getShuffleMode and getRepeatMode read preferences first.
            Audio605157.this.updateShuffleIcon(Audio605157.this.getShuffleMode());
            Audio605157.this.updateRepeatIcon(Audio605157.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy sets it to null.
            Audio605157.this.serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Receives the AudioCacheService binding; on connect it passes the shared "audio_cache.dat"
     * name to switchCacheFile and then this activity's own "Audio605157_cache.dat" name to
     * mergeCache, in that order, and then starts a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Audio605157.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio605157.this.cacheServiceBound = true;
            Audio605157.this.audioCacheService.switchCacheFile("audio_cache.dat");
            Audio605157.this.audioCacheService.mergeCache("Audio605157_cache.dat");
            Audio605157.this.cacheSyncTask = new CacheSyncTask();
            Audio605157.this.cacheSyncTask.activity = Audio605157.this;
            Audio605157.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Losing the cache connection also drops any pending cache session.
            Audio605157.this.cacheServiceBound = false;
            Audio605157.this.pendingCacheSession = null;
        }
    };
    /**
     * The runnable handed to Blinker toggles the current-time label between VISIBLE (0) and
     * INVISIBLE (4); INVISIBLE keeps the label's space so the control bar does not shift while it
     * blinks.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio605157.this.currentTimeView != null) {
                TextView view;
                int visibility;
                if (Audio605157.this.blinkVisible) {
                    view = Audio605157.this.currentTimeView;
                    visibility = 0;
                } else {
                    view = Audio605157.this.currentTimeView;
                    visibility = 4;
                }

                view.setVisibility(visibility);
                Audio605157.this.blinkVisible = !Audio605157.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while playing; it reposts itself only when isPlaying is
     * true, so pausing or stopping ends the loop on its own and refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio605157.this.audioService != null && Audio605157.this.seekBar != null) {
                int position = Audio605157.this.audioService.getCurrentPosition();
                if (position != -1) {
                    Audio605157.this.seekBar.setProgress(position);
                    Audio605157.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    // A -1 position means nothing is loaded; ProgressBar clamps the negative value
                    // to zero and the label is reset to 0:00.
                    Audio605157.this.seekBar.setProgress(position);
                    Audio605157.this.setCurrentTime("0:00");
                }

                if (Audio605157.this.audioService.isPlaying()) {
                    Audio605157.this.seekBar.postDelayed(Audio605157.this.progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * The trackInfo fields hold the contents of the track info dialog (id 2); onSaveInstanceState
     * and onCreate carry them across recreation so the dialog can be rebuilt as it was.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's description; onPrepareDialog scrolls back to it
     * after layout.
     */
    int trackInfoScrollY;
    /**
     * Item whose information is being fetched while the progress dialog (id 3) is shown; it is
     * saved as a Parcelable so a recreated activity can restart the fetch.
     */
    AudioItem pendingTrackInfo;
    /**
     * Running metadata task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when its result is shown.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared against an item's URI in isNewMetadata; volatile so a value written on another
     * thread is seen by the UI thread.
     */
    volatile String lastMetadataHtml;
    /**
     * True while dialog 2 should show content; onPrepareDialog fills the dialog only when it is
     * set, and the dialog's button and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Builds the share text for an item: the title followed by whichever of artist, album and year
     * are present in brackets, then the URI for remote items, all wrapped in the listening_to
     * string. For example title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)",
     * and a remote item with URI "u" gives "Song (A, 1999) u". Without a title only the URI is
     * used; a null item gives the wrapper around an empty string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String described = title;
                // The opening bracket is only added when at least one detail exists, so a bare
                // title never ends in "()".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    // Separators are only placed between present parts: the first present part is
                    // appended bare and later ones get ", " in front.
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }

                    described = details + ")";
                }

                text = described;
                if (item.isRemote()) {
                    if (described.length() > 0) {
                        text = described + " " + item.uri;
                    } else {
                        text = described + item.uri;
                    }
                }
            } else {
                // With no title the URI alone stands in the text; if the URI is empty too, the
                // text stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * The lookup has ended, so its task and pending item are no longer in flight.
     */
    void resetProgressDialog() {
        this.trackInfoTask = null;
        this.pendingTrackInfo = null;
    }

    /**
     * The info dialog opens scrolled to the top.
     */
    void showTrackInfoLabel() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Dialog 2 keeps its one button, which closes it; onPrepareDialog fills the rest.
     */
    void hideOkButton() {
    }

    /**
     * Fills the info dialog for a live stream from Shoutcast data; the task and pending references
     * are cleared first so a cancel on the progress dialog no longer touches this finished fetch.
     * The UI work is posted to the handler so it runs on the UI thread whichever thread delivers
     * the result.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) goes through onCreateDialog and onPrepareDialog again.
                    Audio605157.this.removeDialog(3);
                    String shoutcastText;
                    // ShoutcastInfo.empty() is compared by reference, so only that exact object
                    // counts as "no data"; any other instance is formatted.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        // A current song title is placed under the item title after a blank line
                        // (two line separators).
                        if (info.getSongTitle().length() > 0) {
                            Audio605157.this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            Audio605157.this.trackInfoTitle = item.title;
                        }

                        // A non-zero status is reported as online, zero as offline; the listener
                        // counts and bitrate follow, one per line.
                        String status = Audio605157.this.getString(info.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastText = new StringBuilder().append(status).append(separator)
                                .append(Audio605157.this.getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                                .append(separator)
                                .append(Audio605157.this.getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(info.peakListeners)))
                                .append(separator)
                                .append(Audio605157.this.getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(info.maxListeners)))
                                .append(separator)
                                .append(Audio605157.this.getString(R.string.metadata_bitrate,
                                        Integer.valueOf(info.bitrate)))
                                .toString();
                    } else {
                        Audio605157.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    Audio605157.this.trackInfoShoutcast = shoutcastText;
                    // Stream data carries no artist, album or year, so these are blanked and
                    // onPrepareDialog hides their sections.
                    Audio605157.this.trackInfoArtist = "";
                    Audio605157.this.trackInfoAlbum = "";
                    Audio605157.this.trackInfoYear = "";
                    Audio605157.this.trackInfoDescription = item.description;
                    Audio605157.this.trackInfoScrollY = 0;
                    // The flag must be set before showDialog(2), because onPrepareDialog only
                    // fills the dialog while it is true.
                    Audio605157.this.showingTrackInfo = true;
                    Audio605157.this.showDialog(2);
                    Audio605157.this.isNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * Last step before setting a sound: it needs WRITE_EXTERNAL_STORAGE (0 is PERMISSION_GRANTED).
     * Without it, a rationale dialog is shown when the platform asks for one, otherwise the system
     * prompt is opened with the request type as request code so onRequestPermissionsResult can
     * resume the right action. With it, request types 1, 2 and 3 become sound types 1, 2 and 4;
     * for example an alarm request (3) for row 5 calls setAsSound(5, 4).
     */
    private void saveSoundWithPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any other choice drops the pending request just like the negative one.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio605157.this.pendingRequestType = -1;
                                Audio605157.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored request type as request code, the same value the
                                // direct request below passes.
                                ActivityCompat.requestPermissions(Audio605157.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio605157.this.pendingRequestType);
                                break;
                            default:
                                Audio605157.this.pendingRequestType = -1;
                                Audio605157.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio605157.this.pendingRequestType = -1;
                        Audio605157.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            switch (requestType) {
                case 1:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request completed synchronously, so nothing is left pending.
            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing how old the file
     * may be; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled
     * by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.evsania.kayaahmet.sarkilar.Audio605157.PlaylistManager.action.LOAD", null, this, Audio605157_PlaylistManager.class);
        intent.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.FILENAME", "Audio605157_playlist.json");
        intent.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    // Mirrors the playing position of the service's playlist into a newly loaded playlist.
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.ensureLoaded() runs before the service's playlist is compared with the
                // activity's.
                Playlist.ensureLoaded();
                // When the service still holds the activity's current playlist, no index needs
                // transferring and only the player state is copied; a service playlist with a
                // different id ends the method without handing anything over.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item at that index is the one
                    // actually playing; otherwise the playing item is looked up in the new list,
                    // first as an item and then by URI. For example, if the service is at index 3
                    // but the list was reordered and the playing item now sits at 5, the new
                    // list's current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list is never applied, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.state = this.audioService.getState();
            }
            // Reached both after the state transfer and when the service has no playlist at all,
            // so in either case the service ends up holding the new list.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Redraws the shuffle indicator: SEQUENTIAL gets the shuffle drawable in tintColor, SHUFFLE
     * keeps the current drawable and gets accentColor, and any other value falls back to the
     * tinted drawable and returns early.
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder order) {
        ImageButton button = this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (order) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.tintColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies an order to both the local and the service playlist, persists it under
     * "PLAYLIST_MODE" and updates the indicator; the toast is shown only for a non-empty message,
     * so menu selections pass null to stay silent.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String message) {
        if (this.playlist != null) {
            this.playlist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.order = order;
            // The service list is only reshuffled when its order differs from the local one; when
            // both fields refer to the same object, the local shuffle already changed it and a
            // second shuffle would scramble it again.
            if (order == Playlist.PlaylistOrder.SHUFFLE && (this.playlist != null ? !servicePlaylist.sharesOrderWith(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(order);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so the value is on disk before the next
                // getShuffleMode call reads it back.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Redraws the repeat indicator: OFF shows the plain icon in tintColor, ONE_TRACK the
     * repeat-one icon in accentColor, ALL_TRACKS the plain icon in accentColor; any other value
     * returns early with the tinted plain icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.tintColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This filter is replaced by the accent filter applied after the switch, so
                    // ALL_TRACKS ends up in accentColor.
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first, then the local playlist, then the mode is persisted under
     * "REPEAT_MODE" with a synchronous commit; a null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Builds and shows a dialog with the given message; the same click listener is passed to two
     * builder calls, so callers tell the user's choice apart by the which value (-1 or -2) they
     * receive.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean isNewMetadata(String uri) {
        // A null URI is never treated as new; otherwise any URI different from lastMetadataHtml
        // is.
        return uri != null && !uri.equals(this.lastMetadataHtml);
    }

    // True when the cache service is bound and the file at the path exists.
    private boolean cacheFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Used when WRITE_SETTINGS is missing: records the request, explains why, and on the positive
     * button opens this package's MANAGE_WRITE_SETTINGS screen with request code 50, which
     * onActivityResult uses to resume.
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio605157.this.pendingRequestType = -1;
                        Audio605157.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The settings screen only reports back through onActivityResult, so the
                        // pending request must stay stored until then.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evsania.kayaahmet.sarkilar"));
                        Audio605157.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio605157.this.pendingRequestType = -1;
                        Audio605157.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio605157.this.pendingRequestType = -1;
                Audio605157.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Ignores null or empty messages; the shared toast is created once with LENGTH_SHORT (0) and
     * empty text, and later calls only replace its text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.trackToast == null) {
                this.trackToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.trackToast != null) {
                this.trackToast.setText(message);
                this.trackToast.show();
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause (VISIBLE, 0) only when playback is running
     * and the service is on this playlist, play otherwise; the other is GONE (8). Views are looked
     * up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? 8 : 0);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? 0 : 8);
        }
    }

    /**
     * A colour of -1 means none was supplied: the accent is then derived as the contrast colour of
     * the toolbar theme, and if the theme attribute is missing the accent keeps its previous
     * value. The tint is the accent dimmed against the toolbar theme colour, or the accent itself
     * without a theme.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.themedContext(this, themeId));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }

        this.tintColor = this.accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.tintColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, themeId), this.accentColor);
        }

        // The accent colours the playback buttons, title and both time labels; only the shuffle
        // and repeat indicators take tintColor.
        ImageView imageView = this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks preconditions in order before starting SetRingtoneService: external storage must be
     * "mounted", a playlist must exist, the index must be valid, the item must not be a live
     * stream, and a ringtone (type 1) needs telephony. The service gets the item, the playlist
     * folder and the sound type; its outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams cannot be saved as a file, so the type name is put into the
                        // message; getSoundTypeName only accepts 1, 2 and 4.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evsania.kayaahmet.sarkilar.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evsania.kayaahmet.sarkilar.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.evsania.kayaahmet.sarkilar.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the total-time label up lazily and caches it; a missing view leaves the call without
     * effect.
     */
    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Plays a row: the local playlist's current index is set first so the service sees the right
     * track, then the playlist is handed over and a play intent with TRACK_INDEX is started.
     * Nothing is sent when the adapter has no item at that position or the service is not yet
     * connected; auto-play then waits for onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        } else {
            item = null;
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.evsania.kayaahmet.sarkilar.extra.TRACK_INDEX", trackIndex);
            // startService keeps the service running after the activity unbinds, so playback
            // continues in the background.
            this.startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            // If the binding was lost, rebinding lets onServiceConnected refresh the UI; otherwise
            // the refresh happens at once.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a sound type, not a request type, to its display name: 1 ringtone, 2 notification
     * sound, 4 alarm sound; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return this.getString(nameId);
    }

    /**
     * The text is recorded in statusText before the view lookup, so it survives even when the
     * title view is not present yet.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Starts a full expansion from the track resource arrays: a fresh playlist carrying the name,
     * stored modes and owner class is given to the manager through its static setter before the
     * intent is sent, so the manager has it when it handles EXPAND. The manager saves the result
     * (SAVE_AFTER_EXPANDING) and answers with PLAYLIST_EXPANDED or an ERROR broadcast, which stops
     * the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evsania.kayaahmet.sarkilar.Audio605157.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio605157_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio605157/playlist_1044912_905754_605157";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.order = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio605157_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.FILES_RES_ID", R.array.Audio605157_track_files);
        intent.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio605157_track_titles);
        intent.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio605157_track_descriptions);
        intent.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio605157_track_types);
        intent.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.FILENAME", "Audio605157_playlist.json");
        intent.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpin();
    }

    /**
     * Shows the current playlist: the adapter is created on the first call and afterwards only
     * given the new list; the list then scrolls to the position savePlaybackState stored under
     * "listIndex" in the activity's own preferences.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio605157));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            // Auto-play never interrupts active playback: it only starts when the service is
            // stopped, or paused on a different playlist. The request is dropped either way, so
            // with the service paused on this same list an "AutoPlayTrack" of 2 is simply cleared.
            if (this.autoPlayTrack >= 0) {
                boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }

                boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrack(0);
                }
            }

            // With no playlist or no service both auto-play markers stay set, leaving them for
            // onServiceConnected.
            this.autoPlayPending = false;
        }
    }

    /**
     * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from
     * getPreferences(MODE_PRIVATE), which keeps this activity's list position and player state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.evsania.kayaahmet.sarkilar.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode with OFF as default; valueOf throws IllegalArgumentException if
     * the stored name is not a RepeatMode constant. The playlist and service fallbacks are only
     * reached when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle order, with SEQUENTIAL as default and the same
     * exception for an unknown stored name.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        SharedPreferences preferences = this.getPrefs();
        Playlist.PlaylistOrder order;
        if (preferences != null) {
            order = Playlist.PlaylistOrder.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        } else {
            order = null;
        }

        if (order == null) {
            if (this.playlist != null) {
                return this.playlist.order;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            order = Playlist.PlaylistOrder.SEQUENTIAL;
        }

        return order;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible, reported as -1) and, with
     * a playlist, its player state and current index; skipped entirely before the layout manager
     * exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Compares by playlist id, not object identity, so a reloaded copy of the same playlist
        // still counts as the one the service is playing.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; older versions always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device counts as a phone unless the phone type is PHONE_TYPE_NONE (0); a missing
     * TelephonyManager is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh menu item present, g.b is called on it and no start is left pending;
     * without it, refreshing is set so onCreateOptionsMenu starts the spinner once the item
     * exists.
     */
    private void startRefreshSpin() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, new android.widget.ProgressBar(this));
            pending = false;
        } else {
            pending = true;
        }

        this.refreshing = pending;
    }

    /**
     * Clears the pending-start flag too, so a later menu rebuild does not restart the spinner.
     */
    private void stopRefreshSpin() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.refreshing = false;
    }

    /**
     * Rebuilds the playback controls from the service. When the service is on this playlist, the
     * seek bar gets the track duration as maximum, the title is taken from the service if none is
     * shown yet or the placeholder is, and progress polling starts while playing. Otherwise every
     * control is reset to zero, the placeholder title and a still label. The seek bar is looked up
     * again each time because onStop drops it.
     */
    private void refreshPlaybackUi() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when nothing
                    // meaningful is shown, so a title set by a broadcast is not overwritten.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    String timeText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    this.setCurrentTime(timeText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    // A connected service with no track loaded leaves the bar enabled at zero.
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this
                        // playlist; the time label follows the thumb in either case.
                        if (fromUser && Audio605157.this.audioService != null) {
                            if (Audio605157.this.isPlayingThisPlaylist()) {
                                Audio605157.this.audioService.seekTo(progress);
                            }

                            Audio605157.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }

            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTitleBlink();
            // Redrawing the rows clears any playing highlight the adapter may show for a track.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent is
     * sent, so the manager writes the current object to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evsania.kayaahmet.sarkilar.Audio605157.PlaylistManager.action.SAVE", null, this, Audio605157_PlaylistManager.class);
        intent.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.FILENAME", "Audio605157_playlist.json");
        Audio605157_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The label is forced back to VISIBLE because stopping mid-blink could otherwise leave it
     * hidden.
     */
    private void stopTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.allowRingtone && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.allowNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.allowAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // The cache and playback entries that apply to this row, from its cache entry and the
            // service's current track.
            if (item != null && this.audioCacheService != null) {
                CacheItem entry = this.audioCacheService.getItem(item.uri);
                boolean cached = this.audioCacheService.isCached(item.uri);
                boolean downloading = entry.state == CacheItem.CacheState.QUEUED || entry.state == CacheItem.CacheState.DOWNLOADING;
                boolean current = this.isPlayingThisPlaylist() && this.playlist.isCurrentIndex(position) && this.audioService.isPrepared();
                if (item.isCacheable() && !item.type.isLiveStream() && !cached && !downloading) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (downloading) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                if (!current || !this.audioService.isPlaying()) {
                    menu.add(cached ? 15 : 14, position, 0, cached ? R.string.audio_context_menu_play_cached : R.string.audio_context_menu_play);
                }
                if (current && this.audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (current) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                if (current || entry.progress > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_reset);
                }
                if (cached) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio605157_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
        return materialHelper.matchesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    this.saveSoundWithPermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.evsania.kayaahmet.sarkilar.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evsania.kayaahmet.sarkilar.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only when it is on this playlist;
                // otherwise just the local cursor moves and the rows are redrawn, so nothing
                // starts playing.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two orders with a confirming toast.
                if (this.getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info only records the item and shows the progress dialog; onPrepareDialog for
        // dialog 3 starts the actual fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingTrackInfo = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }

        boolean trackEvent = false;
        AudioItem audioItem;
        switch (groupId) {
            case 1:
                // The sound entries check WRITE_SETTINGS first and the storage permission second;
                // each request type (1, 2, 3) follows the item through every permission step.
                if (this.allowRingtone) {
                    if (this.canWriteSettings()) {
                        this.saveSoundWithPermission(1, itemId);
                    } else {
                        this.requestWriteSettings(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (this.allowNotificationSound) {
                    if (this.canWriteSettings()) {
                        this.saveSoundWithPermission(2, itemId);
                    } else {
                        this.requestWriteSettings(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (this.allowAlarmSound) {
                    if (this.canWriteSettings()) {
                        this.saveSoundWithPermission(3, itemId);
                    } else {
                        this.requestWriteSettings(3, itemId);
                    }
                    return true;
                }
                break;
            case 4:
                if (this.allowShare) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String described = this.describeTrack(audioItem);
                            // The fallback to the app name applies when the description is empty.
                            String text = described.length() == 0
                                    ? this.getString(R.string.listening_to, AppTextProvider.getText(this, this.appNameResId))
                                    : described;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    // Download-and-play applies only to cacheable items that are not live streams.
                    // It builds a play PendingIntent carrying the track index, playlist id,
                    // manager prefix, title and a nested PendingIntent that reloads the saved
                    // playlist, and hands it to the cache service to fire when the download allows
                    // playback.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh IdGenerator request code; the request
                        // code is part of a PendingIntent's identity, so the load and play intents
                        // do not replace each other or earlier ones.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.evsania.kayaahmet.sarkilar.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.evsania.kayaahmet.sarkilar.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.evsania.kayaahmet.sarkilar.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.evsania.kayaahmet.sarkilar.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.evsania.kayaahmet.sarkilar.extra.PLAYLIST_MANAGER_PREFIX", Audio605157_PlaylistManager.getPreferenceActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.evsania.kayaahmet.sarkilar.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio605157_PlaylistManager.createLoadIntent(this, "Audio605157_playlist.json");
                        playIntent.putExtra("com.evsania.kayaahmet.sarkilar.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the play PendingIntent starts the
                            // cache service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.evsania.kayaahmet.sarkilar.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evsania.kayaahmet.sarkilar.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.evsania.kayaahmet.sarkilar.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evsania.kayaahmet.sarkilar.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    // Plain download, with the same cacheable and non-live conditions; the intent
                    // fallback sets AUTOPLAY false.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.evsania.kayaahmet.sarkilar.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.evsania.kayaahmet.sarkilar.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.evsania.kayaahmet.sarkilar.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the case breaks and nothing
                // is cancelled.
                if (this.playlist != null && this.audioCacheService != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrack(itemId);
                trackEvent = true;
                break;
            case 16:
                // Pause and stop act only when the service plays this playlist and the row is its
                // current track, so a menu on another row cannot stop the track that is playing.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                // Resetting the position seeks to 0 when the row is playing and also clears the
                // position stored by the cache service; for any other row only the cache record is
                // reset, which needs the cache service. The rows are redrawn after a change.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deleting uses the bound cache service when present, otherwise a DELETE
                        // intent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.evsania.kayaahmet.sarkilar.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.evsania.kayaahmet.sarkilar.extra.FROM_URI", audioItem.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (trackEvent) {
            getEventName();
            this.getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio605157_activity_title);
        ViewStub stub = this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppTextProvider.getTextResId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A restored dialog also counts as restoring when a fetch was in progress (a pending
            // item was saved), even if the dialog itself was not yet showing.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfo != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // Without a running manager, an expandable playlist is loaded from its saved file;
        // otherwise it is built directly from the resource arrays and shown at once.
        if (!Audio605157_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio605157_track_types, R.array.Audio605157_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // The load accepts a file up to one day old (86,400,000 ms = 24 × 60 × 60 × 1000)
                // and passes 0 instead while the track info dialog is shown or being fetched.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio605157/playlist_1044912_905754_605157";
                builder = builder.fromResources(this, R.array.Audio605157_track_files, R.array.Audio605157_track_titles, R.array.Audio605157_track_descriptions, R.array.Audio605157_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.order = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistView();
            }
        } else {
            // With the manager already running, its broadcast will deliver the playlist; only a
            // fresh start recomputes the expandable flag, and a running expansion restarts the
            // spinner.
            if (savedInstanceState == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio605157_track_types, R.array.Audio605157_track_files);
            }
            if (Audio605157_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpin();
            }
        }

        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        Audio605157.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio605157.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Removing the dialog forces the next track info request to create and
                        // prepare it anew instead of reusing this cancelled instance.
                        if (Audio605157.this.trackInfoTask != null) {
                            Audio605157.this.trackInfoTask.cancel(true);
                            Audio605157.this.trackInfoTask = null;
                            Audio605157.this.pendingTrackInfo = null;
                            Audio605157.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareIcon) {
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

        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshing) {
                this.startRefreshSpin();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfo = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshPlaylistView can return
                // to it when the expanded list arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices from the menu need a playlist; without one they pass to the
                // superclass.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String shareText = "";
                // Share text prefers the service's now-playing text, skipping the placeholder,
                // followed by the URI of a remote current item; without a loaded track it falls
                // back to describeTrack of the playlist's current item, and finally to the app
                // name.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeTrack(this.playlist.getCurrentItem());
                }

                String text = shareText.length() == 0
                        ? this.getString(R.string.listening_to, AppTextProvider.getText(this, this.appNameResId))
                        : shareText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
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
        this.savePlaybackState();
        this.configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; scrolling earlier would be limited to the not yet measured
                            // content.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio605157.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (dialogId == 3) {
            final AudioItem pending = this.pendingTrackInfo;
            if (pending != null) {
                // Live streams use Shoutcast data when the URI counts as new metadata; otherwise
                // the dialog shows at once with ShoutcastInfo.empty(), which showTrackInfo treats
                // as no data.
                if (pending.type.isLiveStream()) {
                    if (this.isNewMetadata(pending.uri)) {
                        this.pendingTrackInfo = pending;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastResultListener(this, pending));
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{pending.uri});
                        return;
                    }

                    this.showTrackInfo(pending, ShoutcastInfo.empty());
                    return;
                }

                this.pendingTrackInfo = pending;
                // The listener takes the title and description from the item, so a file without
                // tags still shows them.
                MetadataResultListener metadataCallback = new MetadataResultListener(this, pending);
                // Asset items are opened through the AssetManager under the playlist folder:
                // folder "audio" and URI "a.mp3" give "audio/a.mp3", while an empty folder uses
                // "a.mp3" as it is.
                if (pending.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = pending.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfo = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio605157.this.removeDialog(3);
                                    Audio605157.this.showToast(Audio605157.this.getString(R.string.error_could_not_get_selected_item));
                                }
                            });
                        }
                        return;
                    }
                }

                FileMetadataTask fileTask = new FileMetadataTask(metadataCallback);
                this.trackInfoTask = fileTask;
                fileTask.execute(new String[]{pending.uri});
                return;
            }

            // With no pending item the progress dialog is removed through a post, so the removal
            // runs after showDialog has finished showing it.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio605157.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem checkedItem = submenu.findItem(this.getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = submenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared in every case, including codes passed on to the
        // superclass.
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio605157_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfo);
        }

        outState.putString("LastBad7Html", this.lastMetadataHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshing);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.evsania.kayaahmet.sarkilar.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evsania.kayaahmet.sarkilar.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            this.bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.evsania.kayaahmet.sarkilar.broadcast.STATE_CHANGED");
            filter.addAction("com.evsania.kayaahmet.sarkilar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evsania.kayaahmet.sarkilar.broadcast.POSITION_CHANGED");
            filter.addAction("com.evsania.kayaahmet.sarkilar.broadcast.TRACK_CHANGED");
            filter.addAction("com.evsania.kayaahmet.sarkilar.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.evsania.kayaahmet.sarkilar.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evsania.kayaahmet.sarkilar.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.evsania.kayaahmet.sarkilar.Audio605157.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evsania.kayaahmet.sarkilar.Audio605157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evsania.kayaahmet.sarkilar.Audio605157.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evsania.kayaahmet.sarkilar.Audio605157.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evsania.kayaahmet.sarkilar.Audio605157.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Runs before the service connects on a fresh start and so shows the reset controls;
        // onServiceConnected refreshes again once the service is known.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio605157_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpin();
    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int statusBarColor) {
        if (mainColor != -1) {
            this.toolbarColor = mainColor;
            LinearLayout controls = this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(statusBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evsania.kayaahmet.sarkilar.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evsania.kayaahmet.sarkilar.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's static playlist,
     * apply the stored repeat and shuffle modes over whatever the file held, and reconcile it with
     * the service; NOT_LOADED falls back to a full expansion; an ERROR with status ERROR_EXPANDING
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evsania.kayaahmet.sarkilar.Audio605157.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean attachToService = true;
                // Decided before the playlist is replaced: the new list is handed to the service
                // only if the service exists and either has no playlist or one with the same id as
                // the old local list, so playback of another screen's list is left alone.
                if (Audio605157.this.audioService == null
                        || Audio605157.this.audioService.getPlaylist() != null && !Audio605157.this.audioService.getPlaylist().isSameAs(Audio605157.this.playlist)) {
                    attachToService = false;
                }

                Playlist.RepeatMode repeatMode = Audio605157.this.getRepeatMode();
                Playlist.PlaylistOrder order = Audio605157.this.getShuffleMode();
                Playlist loaded = Audio605157_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio605157.this.playlist = loaded;
                    Audio605157.this.playlist.repeatMode = repeatMode;
                    Audio605157.this.playlist.order = order;
                    Audio605157.this.attachPlaylistToService(Audio605157.this.playlist);
                    Audio605157.this.refreshPlaylistView();
                    Audio605157.this.updateShuffleIcon(Audio605157.this.getShuffleMode());
                    Audio605157.this.updateRepeatIcon(Audio605157.this.getRepeatMode());
                    // Saving right away writes the applied modes back to the JSON file.
                    Audio605157.this.savePlaylist();
                    if (attachToService) {
                        Audio605157.this.audioService.setPlaylist(Audio605157.this.playlist);
                        Audio605157.this.audioService.retryCount = 0;
                    }

                    Audio605157.this.refreshPlaybackUi();
                    // A service paused on this playlist makes the time label blink, as
                    // onServiceConnected does.
                    if (Audio605157.this.audioService != null && Audio605157.this.isPlayingThisPlaylist()
                            && Audio605157.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio605157.this.titleBlinker != null) {
                            Audio605157.this.titleBlinker.start();
                        }
                    }
                }
                return;
            }

            if ("com.evsania.kayaahmet.sarkilar.Audio605157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio605157.this.expandPlaylist();
                return;
            }

            if ("com.evsania.kayaahmet.sarkilar.Audio605157.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = true;
                if (Audio605157.this.audioService == null
                        || Audio605157.this.audioService.getPlaylist() != null && !Audio605157.this.audioService.getPlaylist().isSameAs(Audio605157.this.playlist)) {
                    attachToService = false;
                }

                Playlist.RepeatMode repeatMode = Audio605157.this.getRepeatMode();
                Playlist.PlaylistOrder order = Audio605157.this.getShuffleMode();
                Playlist expanded = Audio605157_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio605157.this.playlist = expanded;
                    Audio605157.this.playlist.repeatMode = repeatMode;
                    Audio605157.this.playlist.order = order;
                    Audio605157.this.attachPlaylistToService(Audio605157.this.playlist);
                    Audio605157.this.refreshPlaylistView();
                    Audio605157.this.updateShuffleIcon(Audio605157.this.getShuffleMode());
                    Audio605157.this.updateRepeatIcon(Audio605157.this.getRepeatMode());
                    if (attachToService) {
                        Audio605157.this.audioService.setPlaylist(Audio605157.this.playlist);
                        Audio605157.this.audioService.retryCount = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist. No save follows
                // here, because the expansion request already asked the manager to save.
                Audio605157.this.stopRefreshSpin();
                return;
            }

            if (!"com.evsania.kayaahmet.sarkilar.Audio605157.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evsania.kayaahmet.sarkilar.Audio605157.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio605157.this.stopRefreshSpin();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, ignoring all of them while the service
     * plays a different playlist so another screen's playback does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio605157.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.evsania.kayaahmet.sarkilar.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.evsania.kayaahmet.sarkilar.extra.STATE");
                intent.getIntExtra("com.evsania.kayaahmet.sarkilar.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and resets progress, Stopped resets everything
                // and blanks a real title, Playing rebuilds the controls through
                // refreshPlaybackUi, and Paused shows the play button and starts the blink; every
                // state change then redraws the rows.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio605157.this.audioService != null) {
                            Audio605157.this.setTrackTitle(Audio605157.this.audioService.getNowPlayingText());
                        }

                        Audio605157.this.updatePlayPauseButtons(true);
                        Audio605157.this.stopTitleBlink();
                        if (Audio605157.this.seekBar != null) {
                            Audio605157.this.seekBar.setProgress(0);
                        }

                        Audio605157.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (Audio605157.this.seekBar == null) {
                            Audio605157.this.seekBar = Audio605157.this.findViewById(R.id.seekbar);
                        }

                        if (Audio605157.this.seekBar != null) {
                            Audio605157.this.seekBar.setProgress(0);
                        }

                        Audio605157.this.setCurrentTime("0:00");
                        Audio605157.this.updatePlayPauseButtons(false);
                        Audio605157.this.stopTitleBlink();
                        if (Audio605157.this.statusText != null && !Audio605157.this.statusText.equals(Audio605157.this.getString(R.string.no_track))) {
                            Audio605157.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio605157.this.refreshPlaybackUi();
                        Audio605157.this.updatePlayPauseButtons(true);
                        Audio605157.this.stopTitleBlink();
                        break;
                    case Paused:
                        Audio605157.this.updatePlayPauseButtons(false);
                        if (Audio605157.this.titleBlinker != null) {
                            Audio605157.this.titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Audio605157.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.evsania.kayaahmet.sarkilar.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio605157.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.evsania.kayaahmet.sarkilar.extra.SEEK_POSITION", 0);
                    Audio605157.this.seekBar.setProgress(seekPosition);
                    Audio605157.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if ("com.evsania.kayaahmet.sarkilar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.evsania.kayaahmet.sarkilar.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the no_track placeholder; a real text is
                // blanked while the service is stopped and a real title is already shown.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio605157.this.audioService != null && Audio605157.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio605157.this.statusText != null
                            && !Audio605157.this.statusText.equals(Audio605157.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio605157.this.getString(R.string.no_track);
                }

                Audio605157.this.setTrackTitle(nowPlaying);
                return;
            }

            if (!"com.evsania.kayaahmet.sarkilar.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evsania.kayaahmet.sarkilar.broadcast.ERROR".equals(action)) {
                // Service errors replace the title; a missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.evsania.kayaahmet.sarkilar.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio605157.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that brings the cache records in line with the playlist and the playback
     * state; activity must be set before execute. It returns whether anything changed, and the
     * loops check isCancelled on every item so onStop's cancel ends them early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio605157 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean wifiAvailable = NetworkUtils.isCacheAvailable();
                boolean networkAvailable = NetworkUtils.isNetworkAvailable();
                if (this.activity.audioService != null) {
                    boolean matchesPlaying = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // so no row of this list counts as playing.
                    AudioItem playingItem = matchesPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        boolean itemPlaying = audioItem.isSameAs(playingItem);
                        if (this.activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                            // A saved entry keeps its saved mark only while the cache is available
                            // and the file exists; a downloaded but unsaved entry becomes saved
                            // under the same condition and is reset to NONE otherwise. For example,
                            // a saved entry whose file is gone is unmarked and the pass reports a
                            // change.
                            if (cacheItem.saved) {
                                if (!(wifiAvailable && this.activity.cacheFileExists(cacheItem.fileName))) {
                                    this.activity.audioCacheService.setSaved(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifiAvailable && this.activity.cacheFileExists(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setSaved(uri, true);
                                } else {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With a network, queued entries for cacheable non-live items are
                            // downloaded; PLAYING or STREAMING entries whose row is no longer the
                            // playing one are set to STOPPED.
                            if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    this.activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matchesPlaying || !itemPlaying)) {
                                this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The playing row takes its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused, and no change when neither holds.
                        if (matchesPlaying && itemPlaying) {
                            CacheItem.CacheState newState;
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!this.activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            this.activity.audioCacheService.setStatus(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the saved and downloaded reconciliation runs; entries
                    // already correct are skipped, so changed is only set when a record is
                    // written.
                    int count = this.activity.playlist.size();
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        if (this.activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                            if (cacheItem.saved) {
                                if (wifiAvailable && this.activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                this.activity.audioCacheService.setSaved(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (wifiAvailable && this.activity.cacheFileExists(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setSaved(uri, true);
                                } else {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only for a finished, uncancelled pass that changed something
            // and while the list view exists.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
