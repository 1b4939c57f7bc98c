/*
 * Drives each of the three audio screens the way a user would: it sets the screen's song as a
 * notification, ringtone or alarm sound, and it checks the dialogs, the write-settings and storage
 * requests, the service broadcast and the media-store row that results. Each test walks the
 * SCREENS table. Screens opens a screen and picks a context-menu entry, Services runs the intents
 * the app starts, and answer() clicks a dialog button. The write-settings app-op, the storage
 * grant and the storage state are reset in the @Before method and at the end of each round, so
 * every round starts as a new user.
 */
package com.evsania.kayaahmet.sarkilar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Tests read the SCREENS cells by position and cast them (0 class, 1 asset row, 2 stream row,
     * 3 menu string, 4 type, 5 request code, 6 column), so reordering a column breaks them at run
     * time.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Each screen with the rows of its asset kum_sarkisi.mp3 and of its stream, and the sound type
     * tried there: menu entry, RingtoneManager type, storage request code, media store column.
     */
    private static final Object[][] SCREENS = {
            {Audio605155.class, 0, 3, R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION, 2,
                    MediaStore.Audio.Media.IS_NOTIFICATION},
            {Audio605157.class, 2, 4, R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE, 1,
                    MediaStore.Audio.Media.IS_RINGTONE},
            {Audio605159.class, 1, 3, R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM, 3,
                    MediaStore.Audio.Media.IS_ALARM}};

    @Rule
    public ContentServerRule server = new ContentServerRule();
    /**
     * Robolectric builds a new application for each test, so grants and app-op modes set through
     * this field last only for the test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void aNewUserWithStorage() {
        // A mounted state lets the song be saved to storage; the refused app-op makes the first
        // choice of a sound type show the write-settings question.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
    }

    @Test
    public void aNewUserSetsEachSoundTypeFromItsScreen() throws Exception {
        // Collects the sound URI of every BROADCAST_RINGTONE_SET heard in any of the three rounds.
        final List<String> answers = new ArrayList<String>();
        IntentFilter set = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        set.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getStringExtra(SetRingtoneService.EXTRA_SOUND_URI));
            }
        };
        for (Object[] screen : SCREENS) {
            Activity s = Screens.open(((Class<?>) screen[0]).asSubclass(Activity.class));
            // Registered after open, and again each round, because open drops the shared
            // LocalBroadcastManager; a receiver put on the old instance would hear nothing.
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, set);
            // Long-presses the asset row and picks this round's sound-type entry.
            Screens.choose(s, (Integer) screen[1], (Integer) screen[3]);
            // The screen says why, and the user goes to the system's screen and allows it.
            answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
            ShadowActivity.IntentForResult settings = Shadows.shadowOf(s).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals("package:com.evsania.kayaahmet.sarkilar", settings.intent.getDataString());
            assertEquals(50, settings.requestCode);
            // Allowed before the result arrives, so that the screen, handling RESULT_OK, finds
            // writing settings permitted and goes on to ask for storage.
            allowWriteSettings(true);
            // Robolectric matches this intent to the pending request and calls the screen's
            // onActivityResult.
            Shadows.shadowOf(s).receiveResult(settings.intent, Activity.RESULT_OK, null);
            // Then the system asks for the storage, and the user grants it.
            ShadowActivity.PermissionsRequest request = Shadows.shadowOf(s).getLastRequestedPermission();
            assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
            // Each sound type has its own request code, so the screen knows which type to set when
            // the answer comes back.
            assertEquals(screen[5], request.requestCode);
            // The grant is recorded before the result is delivered, in case the screen checks the
            // permission again while handling it.
            Shadows.shadowOf(app).grantPermissions(STORAGE);
            s.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            // Runs the service started once storage was granted; it writes the file, sets the
            // default and sends the broadcast.
            Services.deliverStarted();

            // Reads the system default that the service set for this round's type.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(s, (Integer) screen[4]);
            assertTrue(answers.contains(sound.toString()));
            Cursor row = s.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA,
                    MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM}, null, null, null);
            assertTrue(row.moveToFirst());
            // The file at the row's DATA path must match the bundled asset byte for byte; both
            // paths are relative to the test's working directory.
            assertArrayEquals(Files.readAllBytes(Paths.get("assets/kum_sarkisi.mp3")), Files.readAllBytes(Paths.get(row.getString(0))));
            for (int column = 1; column < 4; column++) {
                // Columns 1 to 3 are the three flags, and only the one in screen[6] may be 1: on
                // the ringtone screen IS_RINGTONE is 1 and the other two are 0.
                assertEquals(row.getColumnName(column).equals(screen[6]) ? 1 : 0, row.getInt(column));
            }
            row.close();
            // Undoes both permissions so that the next screen asks for them again instead of
            // skipping the dialogs.
            Shadows.shadowOf(app).denyPermissions(STORAGE);
            allowWriteSettings(false);
        }
    }

    @Test
    public void aDeniedPermissionSetsNothing() throws Exception {
        for (Object[] screen : SCREENS) {
            allowWriteSettings(false);
            // With no rationale, a storage request goes to the system at once, without the
            // explanation dialog.
            Shadows.shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
            Activity s = Screens.open(((Class<?>) screen[0]).asSubclass(Activity.class));
            // The user comes back from the system's screen without allowing the change.
            Screens.choose(s, (Integer) screen[1], (Integer) screen[3]);
            answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
            // Cancelled while the app-op is still refused, so the screen must not go on to ask for
            // storage.
            Shadows.shadowOf(s).receiveResult(Shadows.shadowOf(s).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            assertNull(Shadows.shadowOf(s).getLastRequestedPermission());
            // With settings allowed, the user denies the storage, then hears why and cancels.
            allowWriteSettings(true);
            // With settings allowed, the choice skips the write-settings question and asks for
            // storage directly.
            Screens.choose(s, (Integer) screen[1], (Integer) screen[3]);
            ShadowActivity.PermissionsRequest request = Shadows.shadowOf(s).getLastRequestedPermission();
            s.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
            // Now that storage has been denied once, the rationale flag makes the next choice
            // explain itself first.
            Shadows.shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
            Screens.choose(s, (Integer) screen[1], (Integer) screen[3]);
            // Cancelling the explanation must end the flow: no service is started and the default
            // stays unset.
            answer(R.string.file_save_permission_request, DialogInterface.BUTTON_NEGATIVE);
            assertNull(Shadows.shadowOf(app).getNextStartedService());
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(s, (Integer) screen[4]));
        }
    }

    @Test
    public void aLiveStreamIsRefused() throws Exception {
        // Both permissions are granted up front, so that only the live-stream check can stop the
        // stream row.
        allowWriteSettings(true);
        Shadows.shadowOf(app).grantPermissions(STORAGE);
        for (Object[] screen : SCREENS) {
            Activity s = Screens.open(((Class<?>) screen[0]).asSubclass(Activity.class));
            // Every screen is offered the alarm entry on its stream row.
            Screens.choose(s, (Integer) screen[2], R.string.audio_context_menu_alarm_sound);
            // The toast names the sound type through the alarm_sound string.
            assertEquals(s.getString(R.string.unable_to_set_live_stream, s.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
            assertNull(Shadows.shadowOf(app).getNextStartedService());
        }
        // Checked once after the loop, so none of the three screens may have set an alarm.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /** Checks the screen's question and answers it with the button. */
    private static void answer(int question, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Comparing the message text makes a different dialog fail here rather than at a later
        // step.
        assertEquals(dialog.getContext().getString(question), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        // Runs the work the click posted, such as the activity start that the next step reads.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private void allowWriteSettings(boolean allowed) {
        // MODE_ALLOWED or MODE_ERRORED is set for this app's own uid and package, the pair the
        // framework checks for the settings permission.
        Shadows.shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }
}
