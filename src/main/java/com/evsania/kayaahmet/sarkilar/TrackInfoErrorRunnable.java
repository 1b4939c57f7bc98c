package com.evsania.kayaahmet.sarkilar;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(final Audio605155 audio) {
        this.audio = audio;
    }

    private final Audio605155 audio;

    @Override
    @SuppressWarnings("deprecation")
    public final void run() {
        // Dialog 3 is closed before the toast, so the error never leaves that dialog on screen.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
