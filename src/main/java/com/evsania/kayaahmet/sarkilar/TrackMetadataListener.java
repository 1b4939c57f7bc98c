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
        // Closes dialog 3 before showing dialog 2 with the new track info.
        audio.removeDialog(3);
        audio.removeProgressIndicator();
        audio.trackInfoTitle = item.c;
        // Null metadata clears artist, album and year, so values from an earlier track are not
        // shown.
        if (metaData != null) {
            audio.trackInfoArtist = metaData.c;
            audio.trackInfoAlbum = metaData.d;
            audio.trackInfoYear = metaData.e;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.d;
        audio.clearTrackInfo();
        // The flag is set before dialog 2 is shown.
        audio.showingTrackInfo = true;
        Audio605155.access$5500(audio);
        audio.showDialog(2);
    }
}
