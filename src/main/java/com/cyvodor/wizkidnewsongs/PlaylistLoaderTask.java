package com.cyvodor.wizkidnewsongs;

import android.os.AsyncTask;

/**
 * The task a screen keeps as its pending track-info task (MetadataFetchTask, AssetDescriptorTask,
 * DownloadTask), so that closing the progress dialog can cancel it. It reports its result on the
 * main thread; a cancelled task reports nothing.
 */
abstract class PlaylistLoaderTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
