/*
 * Removes dialog 3 and shows a long toast saying that track information could not be fetched.
 */
package com.evsania.kayaahmet.sarkilar;

import android.widget.Toast;

final class Audio605159_TrackInfoErrorRunnable implements Runnable {
	final Audio605159 owner;

	Audio605159_TrackInfoErrorRunnable(Audio605159 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Dialog 3 is removed before the toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
