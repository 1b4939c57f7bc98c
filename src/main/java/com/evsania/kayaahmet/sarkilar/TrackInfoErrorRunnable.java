package com.evsania.kayaahmet.sarkilar;

import android.app.Activity;
import android.widget.Toast;

/**
 * Closes the progress dialog and reports with a long toast that track info could not be fetched;
 * it serves the audio screens.
 */
final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(final Activity audio) {
        this.audio = audio;
    }

    private final Activity audio;

    @Override
    @SuppressWarnings("deprecation")
    public final void run() {
        // Dialog 3 is closed before the toast, so the error never leaves that dialog on screen.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
