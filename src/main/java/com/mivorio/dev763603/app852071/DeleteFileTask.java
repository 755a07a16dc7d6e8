/*
 * Deletes the given paths in an AsyncTask and passes one combined flag to an optional callback.
 */
package com.mivorio.dev763603.app852071;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports on the main thread whether all of them went. */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onDeleted(boolean result);
	}

	private final DeleteCallback callback;

	public DeleteFileTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			File file = new File(path);
			// A path that is already gone counts as deleted, and &= keeps deleting the rest after
			// a failure: a deleted, b missing and c refused gives false, while no paths at all
			// gives true.
			deleted &= file.delete() || !file.exists();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (callback != null) {
			callback.onDeleted(result);
		}
	}
}
