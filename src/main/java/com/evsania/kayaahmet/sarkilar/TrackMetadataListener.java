/*
 * Receives track metadata and displays it. Like the item-only path, it closes dialog 3, resets
 * progress and fills the audio screen's trackInfo fields from the item and the metadata. It then
 * sets showingTrackInfo, hides the OK button and opens dialog 2.
 */
package com.evsania.kayaahmet.sarkilar;

final class TrackMetadataListener implements MetadataListener {
    TrackMetadataListener(final Audio605155 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    private final Audio605155 audio;
    private final AudioItem item;

    @Override
    @SuppressWarnings("deprecation")
    public final void onMetadata(final TrackMetadata metaData) {
        audio.removeDialog(3);
        audio.resetProgressDialog();
        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of leaving values from a track shown
        // earlier.
        if (metaData != null) {
            audio.trackInfoArtist = metaData.artist;
            audio.trackInfoAlbum = metaData.album;
            audio.trackInfoYear = metaData.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showTrackInfoLabel();
        audio.showingTrackInfo = true;
        audio.hideOkButton();
        audio.showDialog(2);
    }
}
