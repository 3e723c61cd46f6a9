/*
 * Deletes the paths on the AsyncTask worker and hands a single combined result to the callback in
 * onPostExecute on the main thread.
 */
package com.garvevik.hyena;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread, then tells its callback on the main thread
 * whether every one of them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteCallback {
		void onDeleteFinished (boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask (FileDeleteCallback callback) {
		this.callback = callback;
	}
	@Override
	protected Boolean doInBackground (String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			// The &= keeps going after a failure, so every path is tried; an absent file counts as
			// deleted, and an empty list gives true.
			success &= (file.delete() || !file.exists());
		}
		return success;
	}
	@Override
	protected void onPostExecute (Boolean success) {
		if (callback != null) {
			callback.onDeleteFinished(success);
		}
	}
}
