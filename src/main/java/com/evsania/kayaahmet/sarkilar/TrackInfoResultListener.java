package com.evsania.kayaahmet.sarkilar;

/**
 * Sends stream info back to the audio screen; the failed stream URL is stored only for the two
 * error codes that are handled.
 */
final class TrackInfoResultListener implements ShoutcastInfoTask.ResultListener {
    TrackInfoResultListener(final Audio605155 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    private final Audio605155 audio;
    private final AudioItem item;

    @Override
    public final void onResult(final ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String url, final int statusCode) {
        // Codes -3 and -1 keep the failed URL in lastHtml; any other code discards it.
        if ((statusCode == -3) || (statusCode == -1)) {
            audio.lastHtml = url;
        }
    }
}
