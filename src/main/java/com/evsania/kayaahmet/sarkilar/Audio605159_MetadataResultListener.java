/*
 * Shows the fetched details of one audio item in the owner's track-info dialog 2, after removing
 * progress dialog 3 and hiding OK. Title and description come from the item, while the Shoutcast
 * field is always cleared.
 */
package com.evsania.kayaahmet.sarkilar;

final class Audio605159_MetadataResultListener implements MetadataListener {
	final Audio605159 owner;
	final AudioItem item;

	Audio605159_MetadataResultListener(Audio605159 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		owner.removeDialog(3);
		owner.resetProgressDialog();
		owner.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year as empty strings.
		if (trackMetadata != null) {
			owner.trackInfoArtist = trackMetadata.artist;
			owner.trackInfoAlbum = trackMetadata.album;
			owner.trackInfoYear = trackMetadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showTrackInfoLabel();
		owner.showingTrackInfo = true;
		owner.hideOkButton();
		owner.showDialog(2);
	}
}
