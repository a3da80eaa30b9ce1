package com.ralbeno.ost.drakulacantik;

import android.os.AsyncTask;

/**
 * Common type of the running track-info lookup (TrackInfoTask, AudioInfoTask, AssetInfoTask), so
 * that a screen can keep it in one field and cancel it.
 */
public abstract class ProcessTask<P> extends AsyncTask<P, Void, Object> {
}
