package com.evsania.kayaahmet.sarkilar;

final class Audio605159_ShoutcastResultListener implements ShoutcastInfoTask.ResultListener {
	final Audio605159 owner;
	final AudioItem item;

	Audio605159_ShoutcastResultListener(Audio605159 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int statusCode) {
		// Codes -3 and -1 record the URL in lastBadHtml; -2, 0 and any other code leave it
		// unchanged.
		switch (statusCode) {
		case -3:
			owner.lastBadHtml = url;
			break;
		case -1:
			owner.lastBadHtml = url;
			break;
		case -2:
		case 0:
		default:
			break;
		}
	}
}
