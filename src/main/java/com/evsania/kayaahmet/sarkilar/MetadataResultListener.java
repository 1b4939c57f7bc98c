/*
 * Callback that fills the activity's track-info fields from fetched metadata and replaces the
 * progress dialog with the track-info dialog.
 */
package com.evsania.kayaahmet.sarkilar;

final class MetadataResultListener implements MetadataListener {
	final Audio605157 activity;
	final AudioItem item;
	
	MetadataResultListener(Audio605157 a, AudioItem i) {
		activity = a;
		item = i;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dismiss the "getting track info" dialog
		activity.removeDialog(3);
		activity.resetProgressDialog();
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings,
		// so no values from an earlier track remain.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showTrackInfoLabel();
		activity.showingTrackInfo = true;
		activity.hideOkButton();
		// Show the track info dialog
		activity.showDialog(2);
	}
}
