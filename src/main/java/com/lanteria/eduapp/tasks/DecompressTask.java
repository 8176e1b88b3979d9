package com.lanteria.eduapp.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lanteria.eduapp.LanteriaApp;

import java.io.File;

import library.bookreader.R;
import library.bookreader.api.model.Product;
import library.bookreader.utils.ZipUtils;

import org.apache.commons.io.FileUtils;

/**
 * Unpacks a downloaded issue, the zip that DownloadBookTask wrote to the data directory, into the
 * issue's root directory and removes the zip; a progress dialog shows meanwhile. An issue that
 * can't be unpacked whole is removed again and a toast says so.
 */
public class DecompressTask extends AsyncTask<Void, Void, Boolean> {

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
    protected Boolean doInBackground(Void... params) {
        File zip = new File(LanteriaApp.getDataDirectory(), book.getZipName());
        book.createUnzipDirectory();
        boolean unpacked = ZipUtils.unzip(zip.getAbsolutePath(), book.getUnzipLocation());
        zip.delete();
        if (!unpacked) {
            FileUtils.deleteQuietly(book.getRootDirectory());
        }
        return unpacked;
    }

    @Override
    protected void onPostExecute(Boolean unpacked) {
        pd.dismiss();
        if (unpacked) {
            callback.onDecompressFinished(book);
        } else {
            Toast.makeText(context, R.string.unpack_failed, Toast.LENGTH_LONG).show();
        }
    }
}
