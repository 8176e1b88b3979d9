/*
 * Dialog for one issue's download, titled with its ref and not closable by the back key. The owner
 * pushes progress through setProgress, and the cancel button only tells the listener, leaving the
 * dialog open.
 */
package com.lanteria.eduapp.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import library.bookreader.R;
import library.bookreader.api.model.Product;

/**
 * Shows the issue being downloaded and how far the download is; cancel stops it.
 */
public class DownloadProgressDialog extends Dialog {

    public interface Listener {
        void onDownloadCancelled();
    }

    private final ProgressBar bar;
    private final TextView text;

    public DownloadProgressDialog(Context context, final Listener listener, Product book) {
        super(context);
        setTitle(book.ref);
        setCancelable(false);
        setContentView(R.layout.dialog_downloadprogress);
        bar = (ProgressBar) findViewById(R.id.downloadprogress_bar);
        text = (TextView) findViewById(R.id.downloadprogress_text);
        findViewById(R.id.downloadprogress_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDownloadCancelled();
            }
        });
    }

    /**
     * @param contentLength the size of the download, -1 when the server sends none
     */
    public void setProgress(int contentLength, int downloaded) {
        // With no known size (-1 or 0) the bar keeps whatever mode it already has and only the
        // text changes, giving the kilobytes received so far.
        if (contentLength > 0) {
            bar.setIndeterminate(false);
            bar.setMax(contentLength);
            bar.setProgress(downloaded);
            // Sizes are shown in whole kilobytes, rounded down: 1536000 of 3072000 bytes shows as
            // 1500 and 3000.
            text.setText(getContext().getString(R.string.download_progress, downloaded / 1024, contentLength / 1024));
        } else {
            text.setText(getContext().getString(R.string.download_progress_unknown, downloaded / 1024));
        }
    }
}
