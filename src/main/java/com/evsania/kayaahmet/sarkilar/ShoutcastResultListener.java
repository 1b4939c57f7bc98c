package com.evsania.kayaahmet.sarkilar;

/**
 * Forwards Shoutcast lookup results for one item to the activity.
 */
final class ShoutcastResultListener implements ShoutcastInfoTask.ResultListener {
	final Audio605157 activity;
	final AudioItem item;
	
	ShoutcastResultListener(Audio605157 a, AudioItem i) {
		activity = a;
		item = i;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String url, int statusCode) {
		switch (statusCode) {
		// Only status codes -3 and -1 keep the failed URL; other errors are dropped without any
		// message.
		case -3:
		case -1:
			activity.lastMetadataHtml = url;
			break;
		}
	}
}
