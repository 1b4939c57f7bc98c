package com.evsania.kayaahmet.sarkilar;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports with a long toast that track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio605157 activity;
	
	TrackInfoErrorRunnable(Audio605157 a) {
		activity = a;
	}
	
	@Override
	public final void run() {
		// Dismiss the "getting track info" dialog
		activity.removeDialog(3);
		Toast.makeText(activity,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
