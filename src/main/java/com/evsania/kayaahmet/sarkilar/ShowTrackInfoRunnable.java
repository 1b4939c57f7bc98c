/*
 * Shows track info built only from an item, with no stream metadata. It closes dialog 3, resets
 * progress and hides the OK button. It sets the audio screen's title and description from the item
 * and blanks the other fields, then marks info as showing and opens dialog 2.
 */
package com.evsania.kayaahmet.sarkilar;

final class ShowTrackInfoRunnable implements Runnable {
    ShowTrackInfoRunnable(final Audio605155 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    private final Audio605155 audio;
    private final AudioItem item;

    @Override
    @SuppressWarnings("deprecation")
    public final void run() {
        audio.removeDialog(3);
        audio.resetProgressDialog();
        audio.hideOkButton();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showTrackInfoLabel();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
