package com.lanteria.eduapp.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.lanteria.eduapp.LanteriaApp;

import java.io.File;

import library.bookreader.R;
import library.bookreader.api.model.Product;
import library.bookreader.utils.ZipUtils;

/**
 * Unpacks a downloaded issue, the zip that DownloadBookTask wrote to the data directory, into the
 * issue's root directory and removes the zip; a progress dialog shows meanwhile.
 */
public class DecompressTask extends AsyncTask<Void, Void, Void> {

    public interface Callback {
        void onDecompressFinished(Product book);
    }

    private final Context context;
    private final Callback callback;
    private final Product book;
    private ProgressDialog pd;

    public DecompressTask(Context context, Callback callback, Product book) {
        this.context = context;
        this.callback = callback;
        this.book = book;
    }

    @Override
    protected void onPreExecute() {
        pd = ProgressDialog.show(context, book.ref, context.getString(R.string.unpacking));
    }

    @Override
    protected Void doInBackground(Void... params) {
        File zip = new File(LanteriaApp.getDataDirectory(), book.getZipName());
        book.createUnzipDirectory();
        ZipUtils.unzip(zip.getAbsolutePath(), book.getUnzipLocation());
        zip.delete();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        pd.dismiss();
        callback.onDecompressFinished(book);
    }
}
