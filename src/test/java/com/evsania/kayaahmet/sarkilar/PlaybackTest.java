/*
 * Exercises playback on each of the three audio screens, with the parameterized runner running
 * every test once per screen index, against a local content server started by the rule. Before
 * each test, the shared AudioService is fetched and the screen is opened. Test steps press views,
 * click menu items or call listener callbacks. They then advance Robolectric's main looper with
 * idle so that timed work, such as progress ticks and track completion, runs. Each clock advance,
 * screen open and lifecycle change is followed by Services.deliverStarted, and the assertions read
 * state back from both the service and the screen's views.
 */
package com.evsania.kayaahmet.sarkilar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/** The playback jobs on each audio screen, through the screen's controls and AudioService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The stream entry of the playlists; the error test schedules a media error for this source
     * only and finds its row with indexOf.
     */
    private static final String STREAM = "http://localhost:8765/stream";
    /**
     * Indexed by the runner's parameter; (n + 1) % 3 picks a different screen, wrapping 2 back to
     * 0.
     */
    private static final Class<?>[] SCREENS = {Audio605155.class, Audio605157.class, Audio605159.class};

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // The parameters are indices into SCREENS, so a test's name shows 0, 1 or 2.
        return Arrays.asList(new Object[][]{{0}, {1}, {2}});
    }

    /**
     * A new rule instance per test gives each test its own copy of the served content and a fresh
     * server on port 8765.
     */
    @Rule
    public ContentServerRule server = new ContentServerRule();

    private final int screenNumber;
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public PlaybackTest(int screenNumber) {
        this.screenNumber = screenNumber;
    }

    /**
     * The service is held in a field, so every assertion reads the same instance that the screen's
     * controls drive.
     */
    @Before
    public void openScreen() {
        Services.playableMedia();
        service = Services.audioService();
        controller = open(screenNumber, null);
        screen = controller.get();
    }

    /**
     * A total of 0:03 means a track of about three seconds. idle(1100) lets just over one second
     * pass, so the label reads 0:01 and the seek bar, counted in milliseconds, is at least 1000.
     */
    @Test
    public void tapPlaysPausePausesAndBlinksPlayResumesStopClears() {
        tapTrack(screen, 1);
        String title = service.getPlaylist().getItem(1).title;
        assertEquals(title, text(R.id.track_title));
        assertShown(R.id.pause, R.id.play);
        idle(1100);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(seekBar().getProgress() >= 1000);

        tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertShown(R.id.play, R.id.pause);
        int position = service.getCurrentPosition();
        // While paused, the current-time label blinks: four samples 250 ms apart must see both
        // VISIBLE and INVISIBLE, while the position stays put.
        HashSet<Integer> seen = new HashSet<Integer>();
        for (int i = 0; i < 4; i++) {
            idle(250);
            seen.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        assertEquals(new HashSet<Integer>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), seen);
        assertEquals(position, service.getCurrentPosition());

        tap(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        idle(500);
        assertTrue(service.getCurrentPosition() > position);

        // Stop is an options-menu item, so it is clicked through the shadow activity rather than a
        // view; idle(0) then runs the work it posted.
        Shadows.shadowOf(screen).clickMenuItem(R.id.stop);
        idle(0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertFalse(text(R.id.track_title).contains(title));
        assertShown(R.id.play, R.id.pause);
    }

    /**
     * From track 1, next goes to 2, and two previous taps go back to 0, with playback still
     * running.
     */
    @Test
    public void previousNextAndDragPlayThisListAndOnlyMoveTheHighlightOfAnother() {
        Playlist list = service.getPlaylist();
        tapTrack(screen, 1);
        tap(R.id.next);
        assertEquals(2, list.getCurrentIndex());
        assertEquals(list.getItem(2).title, text(R.id.track_title));
        tap(R.id.prev);
        tap(R.id.prev);
        assertEquals(0, list.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        idle(500);
        SeekBar bar = seekBar();
        // Calls the seek bar's listener with fromUser true, as a drag would; 2000 ms must move
        // both the service position and the label to 0:02.
        Shadows.shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        idle(0);
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));

        // Another screen whose list has not arrived yet: Play there keeps this list playing.
        Activity other = Robolectric.buildActivity(SCREENS[(screenNumber + 1) % 3].asSubclass(Activity.class)).setup().get();
        // Draining the looper runs the other screen's posted work without advancing the clock.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        other.findViewById(R.id.play).performClick();
        idle(0);
        assertTrue(list.matches(service.getPlaylist()));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Two next taps on the other screen move only its highlighted row to 1; this list keeps
        // playing at index 0.
        other.findViewById(R.id.next).performClick();
        other.findViewById(R.id.next).performClick();
        assertTrue(row(other, 1).isActivated());
        assertTrue(list.matches(service.getPlaylist()));
        assertEquals(0, list.getCurrentIndex());
        // Paused here, Play there plays the other list's current track instead of resuming this one.
        tap(R.id.pause);
        other.findViewById(R.id.play).performClick();
        idle(0);
        // isSameAs now fails, because the service has taken the other screen's list and plays its
        // item 1, the row highlighted by those next taps.
        assertFalse(list.isSameAs(service.getPlaylist()));
        assertEquals(service.getPlaylist().getItem(1).title, service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    /**
     * Each tap on the indicator steps the repeat mode and shows a toast. The first tap gives
     * repeat-one, so after 3100 ms (past a track of about three seconds) the index is still 1 and
     * the position has restarted below 1000.
     */
    @Test
    public void repeatFromButtonsAndMenuDecidesWhatPlaysAfterATrackEnds() {
        int last = service.getPlaylist().size() - 1;
        tap(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        tapTrack(screen, 1);
        idle(3100);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.getCurrentPosition() < 1000);

        tap(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        // With repeat-all, the end of the last track wraps playback to index 0.
        tapTrack(screen, last);
        idle(3100);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // With repeat off, the end of the last track stops playback.
        Shadows.shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        tapTrack(screen, last);
        idle(3100);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // Three taps from off come back to off, so the indicator cycles through three modes.
        tap(R.id.indicator_repeat);
        tap(R.id.indicator_repeat);
        tap(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    /**
     * From track 2 with shuffle on, the loop records the current index about every three seconds
     * until playback stops on its own. Equal set and list sizes then mean that each track played
     * exactly once, with track 2 first.
     */
    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentAndModesStayWhenTheNotificationReopensTheScreen() {
        Playlist list = service.getPlaylist();
        tapTrack(screen, 2);
        tap(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        List<Integer> played = new ArrayList<Integer>();
        while (service.isPlaying()) {
            played.add(list.getCurrentIndex());
            idle(3010);
        }
        assertEquals(2, (int) played.get(0));
        assertEquals(list.size(), new HashSet<Integer>(played).size());
        assertEquals(list.size(), played.size());
        tap(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        // With shuffle off, the end of track 0 moves to 1 in list order.
        tapTrack(screen, 0);
        idle(3010);
        assertEquals(1, list.getCurrentIndex());

        // Modes set through the menu must survive destroying the screen and reopening it through
        // the notification's intent.
        Shadows.shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        Shadows.shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        // Unwraps the PendingIntent of the service's last foreground notification into the Intent
        // it would start.
        Intent open = Shadows.shadowOf(Shadows.shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(SCREENS[screenNumber].getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        controller.pause().stop().destroy();
        Services.deliverStarted();
        screen = open(screenNumber, open).get();
        // After the reopen, track 1 is still the title and is still playing.
        assertEquals(list.getItem(1).title, text(R.id.track_title));
        assertShown(R.id.pause, R.id.play);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // A fresh MenuBuilder is filled through the activity's own callbacks, so the check marks
        // come from onPrepareOptionsMenu.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void aTrackIndexInTheIntentPlaysThatTrackOnceAndATurnGoesOnPlayingIt() {
        controller.pause().stop().destroy();
        Services.deliverStarted();
        // The AutoPlayTrack extra starts track 1 as soon as the screen opens.
        controller = open(screenNumber, new Intent(screen, SCREENS[screenNumber]).putExtra("AutoPlayTrack", 1));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        idle(1100);
        int position = service.getCurrentPosition();
        // The turned screen has its playlist back before the system connects it to the service.
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        // bindService for this action now fails, so the recreated screen stays unconnected until
        // its connection is called by hand below.
        app.declareActionUnbindable("com.evsania.kayaahmet.sarkilar.audio.action.START");
        screen = controller.recreate().get();
        Services.deliverStarted();
        // onStart binds the audio service, then the cache service.
        List<ServiceConnection> bound = app.getBoundServiceConnections();
        // The audio connection is second from the end of the recorded list; it receives the
        // service's own binder.
        bound.get(bound.size() - 2).onServiceConnected(new ComponentName(screen, AudioService.class), service.onBind(null));
        idle(0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // A position that has not gone back shows that the turn did not restart the track.
        assertTrue(service.getCurrentPosition() >= position);
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheErrorInTheTitleLine() {
        // Every source gets 3000 ms with no preparation delay; only STREAM also gets an IO error
        // 10 ms in, which idle(100) lets fire.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
            if (source.equals(DataSource.toDataSource(STREAM))) {
                info.scheduleErrorAtOffset(10, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
            return info;
        });
        int stream = service.getPlaylist().indexOf(STREAM);
        tapTrack(screen, stream);
        idle(100);
        // The title line shows the error string formatted with the track's title.
        assertEquals(screen.getString(R.string.error_playing_track, service.getPlaylist().getItem(stream).title), text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertShown(R.id.play, R.id.pause);
    }

    @Test
    public void downloadThenPlayPlaysTheTrackThroughItsManagerOnceTheScreenIsGone() throws Exception {
        Playlist list = service.getPlaylist();
        int url = 0;
        // The loop has no bound, so the list must contain a URL item; url ends at the first one.
        while (list.getItem(url).type != AudioItem.Type.URL) {
            url++;
        }
        // The menu item's id carries the row position that onContextItemSelected acts on.
        RoboMenuItem downloadThenPlay = new RoboMenuItem(url);
        downloadThenPlay.setGroupId(11);
        screen.onContextItemSelected(downloadThenPlay);
        Intent download;
        // Started services are drained in order until the one carrying the autoplay extra.
        // getNextStartedService returns null when none is left, which would throw here.
        do {
            download = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!download.hasExtra("com.evsania.kayaahmet.sarkilar.extra.AUTOPLAY_INTENT"));
        // Both screens are destroyed, and the service holds the other screen's list when the
        // PendingIntent fires.
        controller.pause().stop().destroy();
        Services.deliverStarted();
        ActivityController<? extends Activity> other = open((screenNumber + 1) % 3, null);
        tapTrack(other.get(), 0);
        other.pause().stop().destroy();
        Services.deliverStarted();

        ((PendingIntent) download.getParcelableExtra("com.evsania.kayaahmet.sarkilar.extra.AUTOPLAY_INTENT")).send();
        idle(0);
        // Sending the intent must switch the service back to the first list, at the URL item.
        assertTrue(list.isSameAs(service.getPlaylist()));
        assertEquals(url, service.getPlaylist().getCurrentIndex());
        assertEquals(list.getItem(url).title, service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    private static ActivityController<? extends Activity> open(int number, Intent intent) {
        // A null intent lets Robolectric supply a default one.
        ActivityController<? extends Activity> opened = Robolectric.buildActivity(SCREENS[number].asSubclass(Activity.class), intent).setup();
        Services.deliverStarted();
        return opened;
    }

    /**
     * Advances the main looper's clock by millis and runs what falls due; 0 runs only work that is
     * already due.
     */
    private static void idle(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Services.deliverStarted();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        idle(0);
    }

    private static View row(Activity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Rows exist as view holders only once the RecyclerView is laid out.
        // findViewHolderForAdapterPosition returns null for a row outside the 2000-pixel height,
        // and .itemView then throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void tapTrack(Activity activity, int position) {
        row(activity, position).performClick();
        idle(0);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private SeekBar seekBar() {
        return (SeekBar) screen.findViewById(R.id.seekbar);
    }

    /**
     * GONE, not INVISIBLE: the hidden button of the play/pause pair must take no space.
     */
    private void assertShown(int shown, int gone) {
        assertEquals(View.VISIBLE, screen.findViewById(shown).getVisibility());
        assertEquals(View.GONE, screen.findViewById(gone).getVisibility());
    }
}
