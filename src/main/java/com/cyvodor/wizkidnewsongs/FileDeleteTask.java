/*
 * Runs one File.delete on a worker thread; the listener gets false when the file was missing or
 * could not be removed.
 */
package com.cyvodor.wizkidnewsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells its listener the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface FileDeleteListener
	{
		void onDeleteFinished(boolean result);
	}

	private final FileDeleteListener listener;

	public FileDeleteTask(FileDeleteListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is used; any further arguments are ignored.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		listener.onDeleteFinished(result);
	}
}
