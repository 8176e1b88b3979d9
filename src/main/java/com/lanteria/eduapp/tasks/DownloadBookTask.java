/*
 * Downloads a book's zip archive off the main thread into the app data directory and reports to a
 * Callback on the UI thread. Any earlier zip is deleted, then HttpUtils.downloadFile does the
 * transfer; its progress goes through publishProgress, and its cancellation check reads this
 * task's cancelled flag. Completion is reported only when the download returns true, so a failed
 * download produces no callback.
 */
package com.lanteria.eduapp.tasks;

import android.os.AsyncTask;

import com.lanteria.eduapp.LanteriaApp;

import java.io.File;

import library.bookreader.api.model.Product;
import library.bookreader.utils.HttpUtils;

public class DownloadBookTask extends AsyncTask<Void, Integer, Boolean> {

	public interface Callback {
		void onDownloadComplete(Product book);
		void onProgressChanged(int contentLength, int downloadedBytes);
	}

	private final Product book;
	private final Callback callback;

	public DownloadBookTask(Callback callback, Product book) {
		this.callback = callback;
		this.book = book;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		final File zip_file = new File(LanteriaApp.getDataDirectory(), book.getZipName());
		if (zip_file.exists()) {
			zip_file.delete();
		}
		return HttpUtils.downloadFile(book.getLoc(), zip_file, new HttpUtils.ProgressCallback() {

			@Override
			public void onProgressChanged(int contentLength, int downloadedBytes) {
				publishProgress(contentLength, downloadedBytes);
			}

			@Override
			public boolean isCancelled() {
				return DownloadBookTask.this.isCancelled();
			}

		});
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// values[0] is the content length and values[1] the downloaded byte count, in the order
		// they were passed to publishProgress.
		callback.onProgressChanged(values[0], values[1]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			callback.onDownloadComplete(book);
		}
	}

}
