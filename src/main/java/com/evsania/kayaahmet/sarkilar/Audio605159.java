/*
 * Runs a playlist screen: it lists audio tracks in a RecyclerView, drives playback through a bound
 * AudioService, and manages downloads through a bound AudioCacheService. onCreate builds the
 * playlist from resource arrays or asks Audio605159_PlaylistManager to load or expand it, and the
 * manager's broadcasts return the finished playlist through PlaylistManagerReceiver. onStart binds
 * both services and registers three local broadcast receivers, and onStop saves, unbinds and
 * unregisters them, so code that uses a service must cope with audioService or cacheService being
 * null. The activity and the service share one playlist: when the service holds an equivalent list
 * the activity adopts the service's object, otherwise it hands its own over. Context-menu actions
 * set tones through a two-step permission chain, fetch track metadata for an info dialog, and
 * control caching for each row.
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

/**
 * The same instance is the button click listener, the row click listener and the row context-menu
 * listener, which is why refreshPlaylistView passes this three times to the PlaylistAdapter
 * constructor.
 */
public class Audio605159 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled;
    private static AndromoActivity.ThemeHelper themeHelper;

    static {
        Audio605159.defaultEnabled = true;
        // themeHelper is shared by every instance and is read only by isParentReachable, which
        // asks whether the current theme matches "material".
        Audio605159.themeHelper = new AndromoActivity.ThemeHelper();
    }

    /**
     * Background colour from the toolbar swatch, painted onto the music controls row; it is set
     * only when the swatch reports a colour other than -1.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a new now-playing
     * text may replace it.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new sync task starts each time the cache service connects, and onStop cancels it so it
     * does not outlive the binding.
     */
    private Audio605159.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. onSaveInstanceState captures it, and
     * onPrepareDialog applies it by posting a scrollTo after layout.
     */
    int trackInfoScrollY;
    /**
     * This group of trackInfo strings is written by fillTrackInfo and read by onPrepareDialog for
     * dialog 2. All of them go into the saved state, so a reopened dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running. It is saved under "GettingTrackInfo", so after recreation
     * the restored progress dialog finds it in onPrepareDialog and starts the lookup again.
     */
    AudioItem pendingItem;
    MetadataTask trackInfoTask;
    /**
     * URI compared by isNewTrackHtml: a live stream whose URI equals it skips the Shoutcast query
     * and gets empty info. It is volatile and kept in the saved state under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources can be expanded by the playlist manager. It decides whether
     * the list comes from the manager, whether onRestart reloads it, and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service exist. The service
     * connection and refreshPlaylistView each clear it after use, so it runs at most once.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, or null when the menu was built without it. In that case
     * startRefreshProgress only records progressRunning, and onCreateOptionsMenu applies the
     * spinner later.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means a refresh spinner is owed to the menu that does not exist yet. It is saved under
     * "StartProgressWhenActionReady" so a spinner survives rotation.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while info dialog 2 is meant to be open. The dialog's OK button and cancel clear it,
     * and it gates both filling the dialog and saving its scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It may be replaced by the service's equivalent object or by the
     * one the playlist manager publishes, so code must not hold on to an older reference.
     */
    private Playlist playlist;
    private CacheController cacheBindingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, -1 until onCreate resolves it; share falls back to it when
     * there is no track text.
     */
    int appNameResId;
    /**
     * pendingRequestCode is 1 for ringtone, 2 for notification sound and 3 for alarm, and
     * pendingSaveType is the playlist position to save. Both are -1 when no save waits for a
     * permission.
     */
    private int pendingRequestCode;
    private int pendingSaveType;
    private PlayerType playerType;
    /**
     * One Toast reused by showToast, so quick shuffle or repeat changes replace its text instead
     * of queueing a new toast each time.
     */
    private Toast toast;
    /**
     * Tint for enabled controls and, in inactiveColor, for modes that are off. applyToolbarColors
     * replaces both values once the theme or swatch is known.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound is set by the connection callback; bindRequested is set when bindService is
     * called. Together they keep a second bind from starting while the first is pending, and tell
     * onStop whether to unbind.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareButtonVisible;
    /**
     * Visibility that the next blinker run applies to the current-time view; it flips on each run.
     */
    private boolean blinkVisible;
    /**
     * Handler used to post dialog changes out of the metadata lookup callbacks, so they run as
     * separate messages on the thread that constructed the activity.
     */
    private final Handler uiHandler;
    private int displayRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed once, by the service connection or by refreshPlaylistView, whichever finds both
     * playlist and service first.
     */
    private int autoPlayTrack;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private Blinker blinker;
    private Runnable progressRunnable;

    /**
     * The connections and runnables are built once here so that unbindService gets the same
     * ServiceConnection object that bindService received, and so that postDelayed reschedules the
     * same progress runnable.
     */
    public Audio605159() {
        super();
        this.appNameResId = -1;
        this.pendingRequestCode = -1;
        this.pendingSaveType = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = false;
        this.shareButtonVisible = false;
        this.blinkVisible = false;
        this.uiHandler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The service object comes from the binder's serviceReference; everything below
                // still checks audioService for null before use.
                Audio605159.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Audio605159.this.serviceBound = true;
                // Controls are refreshed first, from whatever the service is doing, before the
                // playlists are reconciled below.
                Audio605159.this.refreshPlaybackControls();
                // A pause of this list, already in effect when the activity connects, restarts the
                // blinking time display.
                if (Audio605159.this.audioService != null && Audio605159.this.isPlayingCurrentPlaylist() && Audio605159.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio605159.startBlinking(Audio605159.this);
                }
                // Reconciles the two playlists. When the service holds an equivalent list, the
                // activity adopts the service's object so both see the same current index and
                // state. When the service has none or an empty one, it gets ours. A different,
                // non-empty service playlist is left playing and is not replaced.
                if (Audio605159.this.playlist != null && Audio605159.this.audioService != null) {
                    final Playlist servicePlaylist = Audio605159.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio605159.this.playlist.isSameAs(servicePlaylist)) {
                            Audio605159.this.playlist = servicePlaylist;
                            // Each time a playlist is handed over or adopted, the retry count is
                            // zeroed and auto-play is switched off, so the service starts clean
                            // and does not advance on its own.
                            Audio605159.this.audioService.retryCount = 0;
                            Audio605159.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio605159.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio605159.this.audioService.setPlaylist(Audio605159.this.playlist);
                        Audio605159.this.audioService.retryCount = 0;
                        Audio605159.this.audioService.setAutoPlay(false);
                    }
                    // A track index from the launching intent wins over a pending play-from-start.
                    // Each request is used once and cleared here, so a later rebind does not
                    // replay it. As when the playlist is shown, it never interrupts playback or a
                    // pause of this list.
                    if (Audio605159.this.autoPlayTrack >= 0) {
                        final AudioService service = Audio605159.this.audioService;
                        if (service.isStopped() || (service.isPaused() && !Audio605159.this.playlist.isSameAs(service.getPlaylist()))) {
                            Audio605159.this.playTrackAt(Audio605159.this.autoPlayTrack);
                        }
                        Audio605159.this.autoPlayTrack = -1;
                        Audio605159.this.autoPlayPending = false;
                    } else if (Audio605159.this.autoPlayPending) {
                        Audio605159.this.playTrackAt(0);
                        Audio605159.this.autoPlayPending = false;
                    }
                }
                // The shuffle and repeat icons are redrawn from the stored modes now that the
                // service can also answer for them.
                Audio605159.updateModeIndicators(Audio605159.this);
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio605159.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio605159.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Audio605159.this.cacheBound = true;
                // Selects the cache file first and then merges the second file into it, so the
                // sync task started next reads the merged entries.
                Audio605159.this.cacheService.switchCacheFile("audio_cache.dat");
                Audio605159.this.cacheService.mergeCache("Audio605159_cache.dat");
                // The sync task reads the playlist, both services and the cache on a background
                // thread, and updates the list only if it changed something.
                Audio605159.this.cacheSyncTask = new CacheSyncTask();
                Audio605159.this.cacheSyncTask.activity = Audio605159.this;
                Audio605159.this.cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio605159.this.cacheBound = false;
                // A lost cache connection also drops cacheBindingTask; cacheBound false lets the
                // next onStart bind again.
                Audio605159.this.cacheBindingTask = null;
            }
        };
        this.blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                // Each run of the blinker toggles the time view once; with no time view yet, the
                // run does nothing.
                if (Audio605159.this.currentTimeView != null) {
                    // Toggles between VISIBLE and INVISIBLE. INVISIBLE keeps the time
                    // view's space, so the controls row does not shift while it blinks.
                    Audio605159.this.currentTimeView.setVisibility(Audio605159.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Audio605159.this.blinkVisible = !Audio605159.this.blinkVisible;
                }
            }
        });
        // Polls the service once a second and copies its position to the seek bar and time label.
        // It reposts itself only while isPlaying is true, so a pause or stop ends the loop, and
        // refreshPlaybackControls starts it again.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (Audio605159.this.audioService != null && Audio605159.this.seekBar != null) {
                    final int position = Audio605159.this.audioService.getCurrentPosition();
                    // A position of -1 means the service has none, and the label then shows
                    // "0:00".
                    if (position != -1) {
                        Audio605159.this.seekBar.setProgress(position);
                        Audio605159.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio605159.this.seekBar.setProgress(position);
                        Audio605159.this.setCurrentTime("0:00");
                    }
                    if (Audio605159.this.audioService.isPlaying()) {
                        Audio605159.this.seekBar.postDelayed(Audio605159.this.progressRunnable, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The seek
     * bar is looked up again each time because onStop drops the reference. When the layout has no
     * seek bar nothing is updated.
     */
    private void refreshPlaybackControls() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        // Only when the service is playing this very playlist do the controls reflect it; in every
        // other case, including a bound service busy with another list, they show the idle state.
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            // Position, duration and title are read only from a prepared player; before that the
            // bar is enabled but left at 0.
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's now-playing text replaces the title only when there is no title
                // view yet, no title, or the no_track text, so a title already set by a broadcast
                // is kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getCurrentPosition();
                String currentTime;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                this.setCurrentTime(currentTime);
                final int duration = this.audioService.getDuration();
                String totalTime;
                // A duration of -1 means the player reports none, so the total label shows "0:00".
                if (duration != -1) {
                    totalTime = TimeFormatter.format(duration);
                } else {
                    totalTime = "0:00";
                }
                this.setTotalTime(totalTime);
                // The one-second polling starts only while playing; a paused track shows its fixed
                // position.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            }
            else {
                this.seekBar.setProgress(0);
            }
            // The listener is replaced on every refresh. Only user drags act, and seeking is
            // checked again at drag time because the service may have switched playlists since.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    if (fromUser) {
                        if (Audio605159.this.audioService != null) {
                            if (Audio605159.this.isPlayingCurrentPlaylist()) {
                                Audio605159.this.audioService.seekTo(progress);
                            }
                            Audio605159.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            // Play or pause is chosen from isPlaying; updatePlayPauseButtons checks again that the
            // service plays this list.
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
        else {
            // Idle state: the bar is disabled, both times read "0:00", the title shows no_track,
            // blinking stops, and the rows are redrawn so none stays marked as playing.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds the share text for one item: the title with whichever of artist, album and year are
     * present in brackets, then the URI for remote items. For example title "Song", no artist,
     * album "A", year "1999" gives "Song (A, 1999)". A missing title falls back to the URI. The
     * result is always passed through the listening_to format.
     */
    private String getNowPlayingText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only when at least one detail exists, so a title with no
                // artist, album or year stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For a remote item the URI follows the title, separated by one space; with an
                // empty title it would be the URI alone.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Second step of the tone chain; the first, WRITE_SETTINGS, is already granted when this runs.
     * The request code doubles as the permission request code, so onRequestPermissionsResult
     * receives 1, 2 or 3 and maps it to the same RingtoneManager type. For example (2, 5) with
     * storage granted calls saveToRingtone(5, TYPE_NOTIFICATION).
     */
    private void saveWithStoragePermission(final int pendingRequestCode, final int pendingSaveType) {
        // The pending pair is stored before any dialog or request, since the answer arrives later
        // in a callback that only gets the request code.
        this.pendingRequestCode = pendingRequestCode;
        this.pendingSaveType = pendingSaveType;
        // A result other than PERMISSION_GRANTED means storage write access is still missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, our own confirm dialog comes first. Only the
            // positive button goes on to the system request. Negative, any other button,
            // and cancel all clear the pending save.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio605159.this.pendingRequestCode = -1;
                                Audio605159.this.pendingSaveType = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio605159.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio605159.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Audio605159.this.pendingRequestCode = -1;
                                Audio605159.this.pendingSaveType = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio605159.this.pendingRequestCode = -1;
                        Audio605159.this.pendingSaveType = -1;
                    }
                });
                return;
            }
            // Without a rationale, the system request is shown directly; its result arrives in
            // onRequestPermissionsResult with this request code.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
            return;
        }
        // Storage access is already there, so the save runs at once; a code other than 1, 2 or 3
        // saves nothing.
        switch (pendingRequestCode) {
            case 1: {
                this.saveToRingtone(pendingSaveType, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.saveToRingtone(pendingSaveType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.saveToRingtone(pendingSaveType, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        // The pending pair is cleared after the save is dispatched so a later callback cannot
        // repeat it.
        this.pendingRequestCode = -1;
        this.pendingSaveType = -1;
    }

    /**
     * Fills the dialog fields for an item. With Shoutcast info, the stream's song title follows
     * the item title after a blank line, and a five-line block shows online state, listeners,
     * peak, maximum and bitrate. Artist, album and year are set to empty strings, so
     * onPrepareDialog hides those sections.
     */
    static void fillTrackInfo(final Audio605159 audio, final AudioItem item, final ShoutcastInfo info) {
        String shoutcastText;
        // An info object identical to ShoutcastInfo.empty() is handled like null: the title is the
        // item's title alone and the Shoutcast section stays empty.
        if (info != null && info != ShoutcastInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            audio.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(audio.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            audio.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        audio.trackInfoShoutcast = shoutcastText;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.description;
    }

    /**
     * Called when a lookup finishes. It clears the in-flight markers at once, then posts the
     * dialog change so it runs as its own message on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog 3 is removed, not just dismissed, so the next lookup
                    // builds a fresh one and triggers onPrepareDialog again.
                    Audio605159.this.removeDialog(3);
                    Audio605159.fillTrackInfo(Audio605159.this, item, info);
                    // The scroll offset is reset before showing, so a new track's info opens at
                    // the top.
                    Audio605159.this.trackInfoScrollY = 0;
                    Audio605159.this.showingTrackInfo = true;
                    Audio605159.this.showDialog(2);
                    Audio605159.this.isNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns false without a bound cache service or with a null or empty name; otherwise it
     * checks the file on disk. CacheSyncTask calls it from its background thread.
     */
    static boolean cacheFileExists(final Audio605159 audio, final String fileName) {
        return audio.cacheService != null && fileName != null && fileName.length() > 0 && new File(fileName).exists();
    }

    /**
     * The lookup has ended, so its task and pending item are no longer in flight.
     */
    void resetProgressDialog() {
        this.trackInfoTask = null;
        this.pendingItem = null;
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
     * Static entry point through which the result listener classes pass a finished lookup into the
     * activity.
     */
    static void deliverTrackInfo(final Audio605159 audio, final AudioItem item, final ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    // Keeps the service's current track when the service already plays an equivalent playlist.
    static void syncServicePlaylist(final Audio605159 audio, final Playlist playlist) {
        if (audio.audioService != null && playlist != null) {
            final Playlist servicePlaylist = audio.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.ensureLoaded runs before the comparisons below.
                Playlist.ensureLoaded();
                // When the service's list matches the playlist being replaced, the index is not
                // copied; only the state and the handover below apply.
                if (!servicePlaylist.matches(audio.playlist)) {
                    // A service list that differs from both the old and the new playlist is left
                    // alone, and the new playlist is not handed over.
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's own index is used unless it is -1 or points at a different
                    // item from the one the service plays; then the played item is searched in the
                    // new list, first as an item, then by its URI. For example, an index of 3
                    // while the played item sits at position 5 of the new list gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audio.audioService.getCurrentItem())) {
                        final AudioItem currentItem = audio.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list, including -1, leaves its current
                    // index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so rows show the right
                // playing or paused mark.
                playlist.state = audio.audioService.getState();
            }
            audio.audioService.setPlaylist(playlist);
            audio.audioService.retryCount = 0;
        }
    }

    /**
     * Resets the seek bar and time label; the seek bar is looked up again if onStop dropped it.
     */
    static void resetProgress(final Audio605159 audio) {
        if (audio.seekBar == null) {
            audio.seekBar = audio.findViewById(R.id.seekbar);
        }
        if (audio.seekBar != null) {
            audio.seekBar.setProgress(0);
        }
        audio.setCurrentTime("0:00");
    }

    static void startBlinking(final Audio605159 audio) {
        if (audio.blinker != null) {
            audio.blinker.start();
        }
    }

    /**
     * Redraws both mode icons from getShuffleMode and getRepeatMode, which prefer the stored
     * preferences over the playlist and service.
     */
    static void updateModeIndicators(final Audio605159 audio) {
        audio.updateShuffleIndicator(audio.getShuffleMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as the adapter reporting no position, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        // Menu group ids say which action was picked: 6 info, 1 ringtone, 2 notification sound, 3
        // alarm, 4 share, 11 to 19 the cache and playback entries. The item id carries the
        // playlist position, which onContextItemSelected reads back.
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices with a phone radio; saveToRingtone checks
        // this again.
        if (this.ringtoneEnabled && this.hasPhoneHardware()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // The cache and playback entries that apply to this row, from its cache entry and the
        // service's current track.
        if (item != null && this.cacheService != null) {
            final CacheItem entry = this.cacheService.getItem(item.uri);
            final boolean cached = this.cacheService.isCached(item.uri);
            // A row counts as downloading while its cache entry is queued or in progress; such
            // rows get a cancel entry instead of the download entries.
            final boolean downloading = entry.state == CacheItem.CacheState.QUEUED || entry.state == CacheItem.CacheState.DOWNLOADING;
            // A row is current only when the service plays this playlist, this row is its current
            // index, and the player is prepared.
            final boolean current = this.isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(position) && this.audioService.isPrepared();
            if (item.isCacheable() && !item.type.isLiveStream() && !cached && !downloading) {
                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if (downloading) {
                contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            // Play and pause are exclusive: a current, playing row gets pause, and any other row
            // gets play, as group 15 when cached and 14 otherwise.
            if (!current || !this.audioService.isPlaying()) {
                contextMenu.add(cached ? 15 : 14, position, 0, cached ? R.string.audio_context_menu_play_cached : R.string.audio_context_menu_play);
            }
            if (current && this.audioService.isPlaying()) {
                contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (current) {
                contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Reset is offered for the current row or for any row with saved progress greater than
            // 0.
            if (current || entry.progress > 0) {
                contextMenu.add(18, position, 0, R.string.audio_context_menu_reset);
            }
            if (cached) {
                contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio605159_activity_title);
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
        // The parent screen is reachable only under a theme that matches "material".
        return Audio605159.themeHelper.matchesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. The outcome is decided by
     * checking the permission again, not by resultCode. When it is granted and a save is pending,
     * the chain continues to the storage step; otherwise the pending save is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingSaveType != -1) {
                    this.saveWithStoragePermission(this.pendingRequestCode, this.pendingSaveType);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingSaveType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons send intents to the service, whose action strings come from AudioService
     * itself. Previous and next go to the service only while it plays this list; otherwise they
     * move this playlist's own cursor and redraw the rows. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // Play first hands the activity's playlist to the service, then starts the current
                // index, or 0 when there is no playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.retryCount = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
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
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Neither a service playing this list nor a playlist is available, so the user gets a
            // toast.
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    return;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }

    /**
     * The menu item id is the playlist position set in onCreateItemContextMenu, and the group id
     * chooses the action. An id of -1 did not come from that menu and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Track info opens the progress dialog; its onPrepareDialog picks pendingItem up and
        // starts the matching lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    this.pendingItem = selected;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Tone actions start the permission chain. When WRITE_SETTINGS is allowed it goes
            // straight to the storage step, otherwise it asks for that permission first. For
            // example, alarm on position 4 without it runs requestWriteSettingsPermission(3, 4),
            // then onActivityResult(50), then saveWithStoragePermission(3, 4), then
            // saveToRingtone(4, TYPE_ALARM).
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.saveWithStoragePermission(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.saveWithStoragePermission(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.saveWithStoragePermission(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            }
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem shared = this.playlist.getItem(itemId);
                        if (shared != null) {
                            final String text = this.getNowPlayingText(shared);
                            // An empty text is replaced by the listening_to sentence built around
                            // the app name.
                            final String shareText = text.length() == 0
                                    ? this.getString(R.string.listening_to, AppTextProvider.getText(this, this.appNameResId)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Download-and-play: builds a PLAY intent for AudioService that the cache service
            // fires when the download ends. It carries the track index, playlist id, manager
            // action prefix, title and a pending load intent, so playback can start after this
            // activity is gone.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem downloadItem = this.playlist.getItem(itemId);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                        // Each PendingIntent takes its own request code from IdGenerator.next().
                        // With flags 0, a PendingIntent equal to an earlier one, meaning same
                        // request code and same intent apart from extras, would return the earlier
                        // one with its old extras.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = downloadItem.title;
                        final Intent playIntent = new Intent("com.evsania.kayaahmet.sarkilar.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.evsania.kayaahmet.sarkilar.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.evsania.kayaahmet.sarkilar.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.evsania.kayaahmet.sarkilar.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.evsania.kayaahmet.sarkilar.extra.PLAYLIST_MANAGER_PREFIX", Audio605159_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.evsania.kayaahmet.sarkilar.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio605159_PlaylistManager.createLoadIntent(this, "Audio605159_playlist.json");
                        playIntent.putExtra("com.evsania.kayaahmet.sarkilar.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise AudioCacheService is started with a DOWNLOAD intent
                            // carrying the same URI and auto-play data.
                            if (this.cacheService != null) {
                                this.cacheService.download(downloadItem.uri, false, true, service);
                            } else {
                                final Intent downloadIntent = new Intent("com.evsania.kayaahmet.sarkilar.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evsania.kayaahmet.sarkilar.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.evsania.kayaahmet.sarkilar.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evsania.kayaahmet.sarkilar.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        // getService returned no PendingIntent, so nothing can start playback
                        // after the download, and the download is not requested.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem downloadItem = this.playlist.getItem(itemId);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(downloadItem.uri);
                            return true;
                        }
                        // With no cache service bound, the download goes through a started-service
                        // intent with auto-play off.
                        final Intent downloadIntent = new Intent("com.evsania.kayaahmet.sarkilar.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.evsania.kayaahmet.sarkilar.extra.FROM_URI", downloadItem.uri);
                        downloadIntent.putExtra("com.evsania.kayaahmet.sarkilar.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs a bound cache service; without one the action is ignored and
                // still reported as handled.
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem cancelItem = this.playlist.getItem(itemId);
                    if (cancelItem != null) {
                        this.cacheService.cancelDownload(cancelItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Play and play-cached behave the same here; the cache service decides where the audio
            // comes from.
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Pause and stop act only when the row is the current track of the service's
                // playlist. A stale menu for another row does nothing but still returns true.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            // Reset rewinds the player only for the current row, and in either case sets the row's
            // stored cache progress to 0. The rows are redrawn only if something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: {
                if (this.playlist != null) {
                    final AudioItem deleteItem = this.playlist.getItem(itemId);
                    if (deleteItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCache(deleteItem.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.evsania.kayaahmet.sarkilar.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.evsania.kayaahmet.sarkilar.extra.FROM_URI", deleteItem.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Known groups whose action did not apply, such as a disabled ringtone entry, still report
        // the item as handled.
        return true;
    }

    /**
     * Inflates the control row, wires the buttons, restores saved state, reads the auto-play
     * request, then builds or requests the playlist. The playlist branch must run after the
     * restore, because it reads showingTrackInfo and the pending lookup.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio605159_activity_title);
        final ViewStub viewStub = this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated layout has in its own layout file.
            viewStub.setInflatedId(View.NO_ID);
            // When the stub cannot inflate, it is hidden, and the control lookups below find
            // nothing and stay unbound.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        final ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = this.findViewById(R.id.recycler);
        // Row changes never resize the list, so the RecyclerView skips re-measuring itself on
        // adapter updates.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppTextProvider.getTextResId(this);
        }
        // This local notes that a lookup was pending at recreation; the field of the same name
        // holds the restored dialog flag.
        boolean showingTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingTrackInfo = true;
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
            this.progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is already loading or expanding, no second request is made. A fresh
        // start still computes whether the list is expandable, and an expansion in progress shows
        // the spinner; the result arrives through PlaylistManagerReceiver.
        if (Audio605159_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio605159_track_types, R.array.Audio605159_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio605159_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        else {
            // Expandable lists are loaded from the saved JSON. The maximum age is 86,400,000 ms,
            // one day, but 0 when an info dialog is open or a lookup is pending.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio605159_track_types, R.array.Audio605159_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    maxAge = 86400000L;
                }
                else {
                    maxAge = 0L;
                }
                this.loadPlaylistWithMaxAge(maxAge);
            }
            else {
                // A fixed list is built directly from the four resource arrays with the stored
                // shuffle and repeat modes, and shown at once.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio605159/playlist_1044912_905754_605159";
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio605159_track_files,
                        R.array.Audio605159_track_titles, R.array.Audio605159_track_descriptions, R.array.Audio605159_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.order = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistView();
            }
        }
        // The hardware volume keys change music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, this.findViewById(R.id.contentAdLayout));
        // Records the screen rotation at creation.
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarColors to take the tint from the toolbar theme; onToolbarSwatchReady
        // calls it again with the real colour.
        this.applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: onCreateDialog builds each id once, then onPrepareDialog runs on every
     * show. Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog and
     * onSaveInstanceState. Dialog 3 is the progress shown during a metadata lookup.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio605159.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio605159.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the running lookup and removes the dialog,
                // so the next info request builds a new one and starts a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio605159.this.trackInfoTask != null) {
                            Audio605159.this.trackInfoTask.cancel(true);
                            Audio605159.this.trackInfoTask = null;
                            Audio605159.this.pendingItem = null;
                            Audio605159.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * The share item is shown only when shareButtonVisible is set, and refresh only when
     * needRefreshAction is. A spinner owed from before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareButtonVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Share always sits in the toolbar.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRunning) {
                this.startRefreshProgress();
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
        AdHelper.loadBanner(this, this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled so its callback does not post dialogs after the activity is
        // gone; the service reference is dropped too.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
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
            // Refresh saves the scroll position and then re-expands the playlist from its
            // resources; the spinner runs until PLAYLIST_EXPANDED or an expanding error arrives.
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }
            // Share text comes from the service when a track is prepared, with the URI added for
            // remote items, else from the playlist's current item, else from the app name.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String titleText = this.audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, titleText);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.getNowPlayingText(this.playlist.getCurrentItem());
                }
                String text = shareText;
                if (shareText.length() == 0) {
                    text = this.getString(R.string.listening_to, AppTextProvider.getText(this, this.appNameResId));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items change the mode but leave handled false, so the superclass still
            // receives the item.
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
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

    @Override
    protected void onPause() {
        super.onPause();
        // The list scroll position and playlist state are written to preferences on every pause,
        // so refreshPlaylistView can restore them.
        this.savePlaylistState();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section shows its heading, divider and text only when that field is not empty.
            // Otherwise all three are GONE, so empty sections take no space.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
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
                }
                else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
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
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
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
                }
                else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                }
                else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied by a posted runnable, after the text
                        // is laid out; this is done only inside the description branch.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio605159.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == 3) {
            // Dialog 3 starts the lookup that fits the item. Live streams get a Shoutcast query
            // unless their URI equals lastBadHtml, in which case empty info is shown at once.
            // Other items read tags from an app asset or from a file. Each result comes back
            // through showTrackInfo.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    if (this.isNewTrackHtml(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        final Audio605159_ShoutcastResultListener infoCallback = new Audio605159_ShoutcastResultListener(this, pendingItem);
                        final ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(infoCallback);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { pendingItem.uri });
                        return;
                    }
                    this.showTrackInfo(pendingItem, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = pendingItem;
                final Audio605159_MetadataResultListener metadataCallback = new Audio605159_MetadataResultListener(this, pendingItem);
                if (pendingItem.isAsset()) {
                    final AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
                    this.trackInfoTask = assetTask;
                    try {
                        final String uri = pendingItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // Assets live under the playlist's folder when it is set: folder "music"
                        // and URI "a.mp3" open "music/a.mp3"; with no folder the URI is used as
                        // is.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Audio605159_TrackInfoFallbackRunnable(this, pendingItem));
                        }
                        return;
                    }
                }
                final FileMetadataTask fileTask = new FileMetadataTask(metadataCallback);
                this.trackInfoTask = fileTask;
                fileTask.execute(new String[] { pendingItem.uri });
                return;
            }
            // A progress dialog shown with no item posts the error runnable.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Audio605159_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Every time the menu opens, the shuffle and repeat submenus check the entry for the current
     * mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedShuffleItem = subMenu.findItem((this.getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                final MenuItem checkedRepeatItem = repeatSubMenu.findItem(checkedId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Codes 1 to 3 come from saveWithStoragePermission, and a grant finishes the save with the
        // matching type. The pending pair is cleared afterwards in every case, also after a denial
        // or an unrelated code.
        switch (requestCode) {
            case 1: {
                // An empty result array means the request was interrupted and counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.saveToRingtone(this.pendingSaveType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.saveToRingtone(this.pendingSaveType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.saveToRingtone(this.pendingSaveType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingSaveType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return: an expanded status re-expands, and a
        // saved status reloads with a one-day maximum age.
        if (this.playlistExpandable) {
            AdHelper.reset();
            final PlaylistStatus status = Audio605159_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(86400000L);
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
        // Marks a configuration change; onPause clears the flag again.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match the reads in onCreate letter for letter, including "LastBad7Html". The
     * dialog scroll offset is taken from the live view only while the dialog is showing; otherwise
     * the last known value is not written.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds once per start. bindRequested blocks a second bind while the first connection is
        // still pending.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.evsania.kayaahmet.sarkilar.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evsania.kayaahmet.sarkilar.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not connected.
        if (!this.cacheBound) {
            this.bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered once and set to null in onStop, so repeated starts do not
        // register twice. LocalBroadcastManager delivers only broadcasts sent inside this process.
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.evsania.kayaahmet.sarkilar.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evsania.kayaahmet.sarkilar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evsania.kayaahmet.sarkilar.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evsania.kayaahmet.sarkilar.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evsania.kayaahmet.sarkilar.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.evsania.kayaahmet.sarkilar.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.evsania.kayaahmet.sarkilar.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.evsania.kayaahmet.sarkilar.Audio605159.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.evsania.kayaahmet.sarkilar.Audio605159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.evsania.kayaahmet.sarkilar.Audio605159.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.evsania.kayaahmet.sarkilar.Audio605159.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.evsania.kayaahmet.sarkilar.Audio605159.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Runs even before the service connects; without a service the controls show the idle
        // state.
        this.refreshPlaybackControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (this.playlistExpandable && !Audio605159_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding clears both flags so the next onStart binds again, also while a bind still
        // waits for its connection.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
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
        // Cached view references are dropped and looked up again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
        // -1 means the swatch has no background colour, and the controls keep their current
        // background.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout linearLayout = this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * With -1, the active tint is the contrast colour of the toolbar theme; if the theme attribute
     * is missing, activeColor keeps its previous value. The inactive tint is the theme's secondary
     * text colour derived from it. Transport controls and times get the active tint; shuffle and
     * repeat start inactive until their indicators are redrawn.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.themedContext(this, themeResId));
                this.activeColor = color;
            }
        }
        else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, themeResId), this.activeColor);
        }
        final ImageView playIcon = this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.activeColor);
        }
        final TextView currentTimeText = this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }
        final ImageView prevIcon = this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON file if it is no older than maxAge.
     * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(final long maxAge) {
        final Intent intent = new Intent("com.evsania.kayaahmet.sarkilar.Audio605159.PlaylistManager.action.LOAD", null, this, Audio605159_PlaylistManager.class);
        intent.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.FILENAME", "Audio605159_playlist.json");
        intent.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Moves the playlist to the index and, when the adapter has an item there and a service
     * exists, hands the playlist over and sends PLAY with that index. Without a service only the
     * index moves. When the service is not bound, the same intent is also used to bind, so the
     * connection callback refreshes the controls.
     */
    private void playTrackAt(final int currentTrackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentTrackIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(currentTrackIndex);
        }
        else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.evsania.kayaahmet.sarkilar.extra.TRACK_INDEX", currentTrackIndex);
            this.startService(intent);
            // The title view is looked up again so the next setTrackTitle shows the new track.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            }
            else {
                this.refreshPlaybackControls();
            }
        }
    }

    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible. Position 0 is stored instead.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (this.playlist != null) {
                        // The player state is stored by its enum name, and the current track as an
                        // index that can be -1.
                        edit.putString("playerState", this.playlist.state.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    edit.commit();
                }
            }
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label. Any other type throws, and callers pass only the
     * three tone types.
     */
    private String getSaveTypeLabel(final int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                labelId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                labelId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                labelId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return this.getString(labelId);
    }

    /**
     * The stored name wins, with OFF when none is stored; valueOf throws for an unknown name. The
     * playlist and then the service are asked only when the preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        if (audioPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(audioPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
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
     * Same order as getRepeatMode: the stored PLAYLIST_MODE, SEQUENTIAL by default, then the
     * playlist, then the service.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        Playlist.PlaylistOrder playlistOrder;
        if (audioPreferences != null) {
            playlistOrder = Playlist.PlaylistOrder.valueOf(audioPreferences.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }
        else {
            playlistOrder = null;
        }
        if (playlistOrder == null) {
            if (this.playlist != null) {
                return this.playlist.order;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return playlistOrder;
    }

    /**
     * Creates the adapter once and later swaps its playlist, then scrolls to the saved
     * "listIndex". Auto-play requests are consumed only when both playlist and service exist. For
     * example, AutoPlayTrack 2 with a stopped service plays track 2; a service playing another
     * list is not interrupted, but the request is still cleared.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio605159));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                // A paused service counts as free only when it is paused on another playlist; a
                // pause of this list is kept.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * First step of the tone chain. It records the pending save and asks the user before opening
     * the system write-settings screen for this package with request code 50. onActivityResult
     * continues from there. Declining or cancelling drops the pending save.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int saveType) {
        this.pendingRequestCode = requestCode;
        this.pendingSaveType = saveType;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio605159.this.pendingRequestCode = -1;
                        Audio605159.this.pendingSaveType = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evsania.kayaahmet.sarkilar"));
                        Audio605159.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio605159.this.pendingRequestCode = -1;
                        Audio605159.this.pendingSaveType = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio605159.this.pendingRequestCode = -1;
                Audio605159.this.pendingSaveType = -1;
            }
        });
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item, and
     * a phone radio for ringtones; each failure shows its own toast. SetRingtoneService then gets
     * the item, the playlist folder and the type, and reports back by broadcast.
     */
    private void saveToRingtone(final int index, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                else {
                    item = null;
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSaveTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!this.hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.evsania.kayaahmet.sarkilar.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.evsania.kayaahmet.sarkilar.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.evsania.kayaahmet.sarkilar.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSaveTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Modes live in this named preferences file, while scroll position and track state go to the
     * activity's own file from getPreferences.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.evsania.kayaahmet.sarkilar.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True only when the service exists and holds a playlist that isSameAs this one; most controls
     * and all AudioServiceReceiver updates depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 no runtime check exists, so writing settings counts as allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasPhoneHardware() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A null manager counts as a phone. PHONE_TYPE_NONE marks a device without a radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh action with a ProgressBar. Without the menu item it only sets
     * progressRunning, which onCreateOptionsMenu turns into the spinner later.
     */
    private void startRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, new android.widget.ProgressBar(this));
            this.progressRunning = false;
        }
        else {
            this.progressRunning = true;
        }
    }

    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressRunning = false;
    }

    /**
     * The text is stored even when the view is missing, so saved state and later no_track
     * comparisons see it.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Publishes a playlist that has only the name, expand mode and current modes, then asks the
     * manager to expand it from the resource arrays and save it to the JSON file. The result
     * arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.evsania.kayaahmet.sarkilar.Audio605159.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio605159_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio605159/playlist_1044912_905754_605159";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.order = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio605159_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.FILES_RES_ID", R.array.Audio605159_track_files);
        intent.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio605159_track_titles);
        intent.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio605159_track_descriptions);
        intent.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio605159_track_types);
        intent.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.FILENAME", "Audio605159_playlist.json");
        intent.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * The playlist is passed through the manager's static current playlist, not through the
     * intent, which carries only the file name; so it must be set before the service starts.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.evsania.kayaahmet.sarkilar.Audio605159.PlaylistManager.action.SAVE", null, this, Audio605159_PlaylistManager.class);
        intent.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.FILENAME", "Audio605159_playlist.json");
        Audio605159_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void setCurrentTime(final String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(final String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void stopBlinking() {
        // Stopping also forces the time view visible, so it never stays hidden mid-blink; without
        // a time view the blinker is left running.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the mode to the service, the playlist and the icon, then stores it. A toast appears
     * only for a non-empty message; the menu passes null.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain icon in the inactive tint and ONE_TRACK the repeat-one icon in the
     * active tint. ALL_TRACKS keeps the plain icon, and the setColorFilter after the switch
     * applies activeColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Switching to shuffle reorders this playlist, and the service's playlist too unless
     * sharesOrderWith reports that the two share their order. The mode is stored, and a toast
     * appears only for a non-empty message.
     */
    private void setPlaylistMode(final Playlist.PlaylistOrder playlistOrder, final String message) {
        if (this.playlist != null) {
            this.playlist.order = playlistOrder;
            if (playlistOrder == Playlist.PlaylistOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = playlistOrder;
            if (playlistOrder == Playlist.PlaylistOrder.SHUFFLE && (this.playlist == null || !servicePlaylist.sharesOrderWith(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(playlistOrder);
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playlistOrder.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * SHUFFLE only changes the tint to active and keeps the drawable already set; the other modes
     * reset the shuffle icon in the inactive tint.
     */
    private void updateShuffleIndicator(final Playlist.PlaylistOrder playlistOrder) {
        final ImageButton imageButton = this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (playlistOrder) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.activeColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean isNewTrackHtml(final String uri) {
        // A null URI counts as not new; any URI other than lastBadHtml counts as new.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // Exactly one of play and pause is visible; pause shows only while playing and while the
        // service plays this list.
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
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
            this.pauseButton = this.findViewById(R.id.pause);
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

    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            // The toast is created once with empty text and then reused with new text.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by which; touching outside or
        // back goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.evsania.kayaahmet.sarkilar.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evsania.kayaahmet.sarkilar.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist
     * with the stored modes and reconcile it with the service. NOT_LOADED falls back to expanding
     * from the resources. ERROR stops the spinner only when expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.evsania.kayaahmet.sarkilar.Audio605159.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the playlist being replaced. The service gets the new list only if it
                // had none or was playing the old one.
                final boolean updateService = Audio605159.this.audioService != null
                        && (Audio605159.this.audioService.getPlaylist() == null || Audio605159.this.audioService.getPlaylist().isSameAs(Audio605159.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio605159.this.getRepeatMode();
                final Playlist.PlaylistOrder order = Audio605159.this.getShuffleMode();
                final Playlist currentPlaylist = Audio605159_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio605159.this.playlist = currentPlaylist;
                    Audio605159.this.playlist.repeatMode = repeatMode;
                    Audio605159.this.playlist.order = order;
                    Audio605159.syncServicePlaylist(Audio605159.this, Audio605159.this.playlist);
                    Audio605159.this.refreshPlaylistView();
                    Audio605159.updateModeIndicators(Audio605159.this);
                    // A loaded list is saved back at once, whereas an expanded one was already
                    // saved by the manager.
                    Audio605159.this.savePlaylist();
                    if (updateService) {
                        Audio605159.this.audioService.setPlaylist(Audio605159.this.playlist);
                        Audio605159.this.audioService.retryCount = 0;
                    }
                    Audio605159.this.refreshPlaybackControls();
                    if (Audio605159.this.audioService != null && Audio605159.this.isPlayingCurrentPlaylist()
                            && Audio605159.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio605159.startBlinking(Audio605159.this);
                    }
                }
                return;
            }
            if ("com.evsania.kayaahmet.sarkilar.Audio605159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio605159.this.expandPlaylist();
                return;
            }
            if ("com.evsania.kayaahmet.sarkilar.Audio605159.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updateService = Audio605159.this.audioService != null
                        && (Audio605159.this.audioService.getPlaylist() == null || Audio605159.this.audioService.getPlaylist().isSameAs(Audio605159.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio605159.this.getRepeatMode();
                final Playlist.PlaylistOrder order = Audio605159.this.getShuffleMode();
                final Playlist currentPlaylist = Audio605159_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio605159.this.playlist = currentPlaylist;
                    Audio605159.this.playlist.repeatMode = repeatMode;
                    Audio605159.this.playlist.order = order;
                    Audio605159.syncServicePlaylist(Audio605159.this, Audio605159.this.playlist);
                    Audio605159.this.refreshPlaylistView();
                    Audio605159.updateModeIndicators(Audio605159.this);
                    if (updateService) {
                        Audio605159.this.audioService.setPlaylist(Audio605159.this.playlist);
                        Audio605159.this.audioService.retryCount = 0;
                    }
                }
                Audio605159.this.stopRefreshProgress();
                return;
            }
            if (!"com.evsania.kayaahmet.sarkilar.Audio605159.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evsania.kayaahmet.sarkilar.Audio605159.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status is parsed by enum name; loading and saving errors change nothing
                    // here.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio605159.this.stopRefreshProgress();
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
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, but only while the service plays this
     * playlist. STATE_CHANGED updates buttons, blinking and times and redraws the rows.
     * POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR
     * shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio605159.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.evsania.kayaahmet.sarkilar.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.evsania.kayaahmet.sarkilar.extra.STATE");
                intent.getIntExtra("com.evsania.kayaahmet.sarkilar.extra.PLAYER_TYPE", 0);
                // The state extra is parsed by enum name. Playing runs a full refresh, which
                // restarts the one-second polling; Paused starts blinking; Stopped clears the
                // title unless it already reads no_track.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Audio605159.this.audioService != null) {
                            Audio605159.this.setTrackTitle(Audio605159.this.audioService.getNowPlayingText());
                        }
                        Audio605159.this.updatePlayPauseButtons(true);
                        Audio605159.this.stopBlinking();
                        if (Audio605159.this.seekBar != null) {
                            Audio605159.this.seekBar.setProgress(0);
                        }
                        Audio605159.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio605159.resetProgress(Audio605159.this);
                        Audio605159.this.updatePlayPauseButtons(false);
                        Audio605159.this.stopBlinking();
                        if (Audio605159.this.statusText != null && !Audio605159.this.statusText.equals(Audio605159.this.getString(R.string.no_track))) {
                            Audio605159.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio605159.this.refreshPlaybackControls();
                        Audio605159.this.updatePlayPauseButtons(true);
                        Audio605159.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio605159.this.updatePlayPauseButtons(false);
                        Audio605159.startBlinking(Audio605159.this);
                        break;
                    }
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = Audio605159.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.evsania.kayaahmet.sarkilar.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio605159.this.seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.evsania.kayaahmet.sarkilar.extra.SEEK_POSITION", 0);
                    Audio605159.this.seekBar.setProgress(seekPosition);
                    Audio605159.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.evsania.kayaahmet.sarkilar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.evsania.kayaahmet.sarkilar.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, any other text blanks
                // the title instead, unless it already shows no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Audio605159.this.getString(R.string.no_track);
                }
                else if (Audio605159.this.audioService != null && Audio605159.this.audioService.getState() == AudioService.PlaybackState.Stopped
                        && Audio605159.this.statusText != null && !Audio605159.this.statusText.equals(Audio605159.this.getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                Audio605159.this.setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.evsania.kayaahmet.sarkilar.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evsania.kayaahmet.sarkilar.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.evsania.kayaahmet.sarkilar.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio605159.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache service's item states with the playlist and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set right after construction by the cache connection; the task reads the activity's
         * playlist and services through it from its background thread.
         */
        Audio605159 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            // For each row it keeps the cache entry in line with the files and the player. A saved
            // entry whose file is gone, or whose cache is unavailable, is unsaved. A downloaded
            // entry is marked saved if its file exists and reset to NONE otherwise. A queued entry
            // is downloaded again when online. PLAYING or STREAMING on a row the service does not
            // play becomes STOPPED.
            if (currentPlaylist != null && this.activity.cacheService != null) {
                final boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                final boolean connected = NetworkUtils.isNetworkAvailable();
                if (this.activity.audioService != null) {
                    final boolean isCurrent = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another list, rows are compared against
                    // AudioItem.empty() instead of the service's item.
                    final AudioItem currentItem = isCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isPlayingItem = item.isSameAs(currentItem);
                            if (this.activity.cacheService.contains(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    if (!(cacheAvailable && Audio605159.cacheFileExists(this.activity, cacheItem.fileName))) {
                                        this.activity.cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && Audio605159.cacheFileExists(this.activity, cacheItem.fileName)) {
                                        this.activity.cacheService.setSaved(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !isPlayingItem)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The row the service plays takes its status from the player:
                            // STREAMING or PLAYING while playing, PAUSED when paused. Any other
                            // player state leaves it unchanged.
                            if (isCurrent && isPlayingItem) {
                                CacheItem.CacheState cacheState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setStatus(uri, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player only the file checks run; no play statuses change.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.contains(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    if (cacheAvailable && Audio605159.cacheFileExists(this.activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setSaved(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && Audio605159.cacheFileExists(this.activity, cacheItem.fileName)) {
                                        this.activity.cacheService.setSaved(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boxed result tells onPostExecute whether any entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            // The rows are redrawn only for an uncancelled run that changed something and while
            // the list still exists.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
