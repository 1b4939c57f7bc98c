/*
 * Shows track info from the item alone: title and description are filled, artist, album, year and
 * Shoutcast are cleared, then dialog 2 opens with OK hidden.
 */
package com.evsania.kayaahmet.sarkilar;

final class Audio605159_TrackInfoFallbackRunnable implements Runnable {
	final Audio605159 owner;
	final AudioItem item;

	Audio605159_TrackInfoFallbackRunnable(Audio605159 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetProgressDialog();
		owner.hideOkButton();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showTrackInfoLabel();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
