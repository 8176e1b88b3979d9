/*
 * Shows a web page whose address must arrive in the url extra, in a WebView with JavaScript, DOM
 * storage and zoom turned on. Each page start shows a modal loading dialog when the device is
 * online and schedules its dismissal after 30 seconds; page finish and load errors dismiss it
 * sooner. Link clicks load inside the same WebView, but when the disablelinks extra is true, URLs
 * containing the disablefilter text are ignored. The back key and the previous and next buttons
 * move through the history and skip about:blank entries.
 */
package com.lanteria.eduapp.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.lanteria.eduapp.ConnectionDetector;

import library.bookreader.R;

@SuppressLint("NewApi")
public class AboutUs extends BaseActivity {
    private WebView about_us;
    private ImageButton back;
    private ProgressDialog pd;
    private ProgressBar web_progress;
    private String load_url;

    private static final String TAG = AboutUs.class.getCanonicalName();
    public static final String EXTRA_DISABLELINKS = "disablelinks";
    public static final String EXTRA_DISABLEFILTER = "disablefilter";
    public static final String EXTRA_URL = "url";

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutus);

        final boolean disableLinks = getIntent().getBooleanExtra(EXTRA_DISABLELINKS, false);
        final String disableFilter = getIntent().getStringExtra(EXTRA_DISABLEFILTER);
        load_url = getIntent().getStringExtra(EXTRA_URL);

        // The screen has nothing to show without a url, so a missing extra ends onCreate with an
        // IllegalStateException.
        if (load_url == null) {
            throw new IllegalStateException();
        }

        ImageButton next_page = (ImageButton) findViewById(R.id.next_page);
        ImageButton previous_page = (ImageButton) findViewById(R.id.previous_page);

        web_progress = (ProgressBar) findViewById(R.id.webProgress);
        web_progress.setVisibility(View.GONE);

        about_us = (WebView) findViewById(R.id.web_about_us);
        about_us.getSettings().setJavaScriptEnabled(true);
        about_us.getSettings().setBuiltInZoomControls(true);
        // These two settings exist only from API 16, hence the version check; they stop pages
        // loaded from file URLs from reading other files or other origins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            about_us.getSettings().setAllowFileAccessFromFileURLs(false);
            about_us.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        about_us.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        about_us.getSettings().setDomStorageEnabled(true);
        about_us.getSettings().setAllowFileAccess(true);
        about_us.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        about_us.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);

        // Created on the main thread, so the delayed dismissal runs on the UI thread, where the
        // dialog may be touched.
        final Handler h = new Handler();

        about_us.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                if (ConnectionDetector.isConnectedToInternet(AboutUs.this)) {
                    // A dialog already on screen is reused, so quick successive page starts do not
                    // stack dialogs; when offline no dialog is shown, but the timeout is still
                    // scheduled.
                    if (pd == null || !pd.isShowing()) {
                        pd = ProgressDialog.show(AboutUs.this, "", "Loading...");
                    }
                }
                // dismiss the loading dialog after 30 seconds at the latest
                h.removeCallbacksAndMessages(null);
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Each page start replaces the earlier page's timeout, so it dismisses the
                        // dialog of the page that is loading.
                        if (pd != null)
                            pd.dismiss();
                    }
                }, 30000);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true means the WebView never navigates on its own; the URL is loaded
                // here only if links are enabled or it lacks the filter text. E.g. with
                // disablelinks true and filter "pdf", a link to x.pdf is dropped and the current
                // page stays.
                if (!disableLinks || !url.contains(disableFilter)) {
                    view.loadUrl(url);
                    Log.d(TAG, "loading " + url);
                }

                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                if (pd != null)
                    pd.dismiss();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (pd != null)
                    pd.dismiss();
                super.onPageFinished(view, url);
            }
        });
        // Trims the ends and escapes inner spaces, e.g. " a b.html " becomes "a%20b.html"; other
        // characters are passed on as they are.
        about_us.loadUrl(load_url.trim().replaceAll(" ", "%20"));

        previous_page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBackInWebView();
            }
        });
        next_page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goForwardInWebView();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // The back key walks the page history first and leaves the screen only when no step back
        // to a page that is not about:blank is possible.
        if (!about_us.canGoBack() || !goBackInWebView()) {
            super.onBackPressed();
        }
    }

    // goes back to the nearest history entry that is not about:blank
    private boolean goBackInWebView() {
        // Offsets are relative to the current index in this snapshot, -1 being one step back; if
        // every earlier entry is about:blank, nothing happens and false is returned.
        WebBackForwardList currentList = about_us.copyBackForwardList();
        int myIndex = -1;
        // canGoBackOrForward bounds the loop to entries that exist, so the index given to
        // getItemAtIndex stays in range. E.g. with history [A, about:blank, C] and C current,
        // offset -1 is blank and -2 is A, so the view goes back two steps.
        while (about_us.canGoBackOrForward(myIndex)) {
            if (!currentList.getItemAtIndex(currentList.getCurrentIndex() + myIndex).getUrl()
                    .equals("about:blank")) {
                about_us.goBackOrForward(myIndex);
                String url = currentList.getItemAtIndex(currentList.getCurrentIndex() + myIndex).getUrl();
                Log.d("tag", "first non empty" + url);
                return true;
            }
            myIndex--;
        }
        return false;
    }

    // goes forward to the nearest history entry that is not about:blank
    private void goForwardInWebView() {
        WebBackForwardList currentList = about_us.copyBackForwardList();
        // Mirrors goBackInWebView with positive offsets; if there is no later entry, or every
        // later entry is about:blank, the view stays where it is.
        int myIndex = 1;
        while (about_us.canGoBackOrForward(myIndex)) {
            if (!currentList.getItemAtIndex(currentList.getCurrentIndex() + myIndex).getUrl()
                    .equals("about:blank")) {
                about_us.goBackOrForward(myIndex);
                String url = currentList.getItemAtIndex(currentList.getCurrentIndex() + myIndex).getUrl();
                Log.d("tag", "first non empty" + url);
                break;
            }
            myIndex++;
        }
    }

}
