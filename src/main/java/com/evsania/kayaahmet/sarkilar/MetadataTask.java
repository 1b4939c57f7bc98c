package com.evsania.kayaahmet.sarkilar;

import android.os.AsyncTask;

/**
 * A background lookup of a track's info, which the track-info dialog waits for and can cancel.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
