/*
 * Fallback that dismisses the progress dialog and opens the track-info dialog with only the item's
 * title and description.
 */
package com.evsania.kayaahmet.sarkilar;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio605157 activity;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(Audio605157 a, AudioItem i) {
		activity = a;
		item = i;
	}
	
	@Override
	public final void run() {
		// Dismiss the "getting track info" dialog
		activity.removeDialog(3);
		activity.resetProgressDialog();
		activity.hideOkButton();
		activity.trackInfoTitle = item.title;
		// These blanks match the metadata callback's null case.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showTrackInfoLabel();
		activity.showingTrackInfo = true;
		// Show the track info dialog
		activity.showDialog(2);
	}
}
