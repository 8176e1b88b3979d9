/*
 * Tests WebViewActivity started with a title, an online issue url and the displaywidget flag, and
 * its link, mail and home buttons. A link or mail tap makes the activity load a javascript url
 * that alerts "getcurrentpage*". The test plays the page's part by calling the web chrome client's
 * onJsAlert with that prefix followed by a page image url. The activity then turns the page number
 * it finds in that url into "?pn=N" on the index url. An answer with no number leaves the request
 * open, and an answer that arrives with no request changes nothing.
 */
package com.lanteria.eduapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.JsResult;
import android.webkit.WebView;

import library.bookreader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * J13: an issue read online, started as BookShelfFragment's Read online starts it. The page
 * answers getCurrentPageURL() through an alert, as stubs/www's online pages do.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * URL is the index the activity opens; PAGES is the folder that the page image urls sit in.
     */
    private static final String URL = "http://publisher.example/epaper/online/itadmin-2026-01/index.html";
    private static final String PAGES = "http://publisher.example/epaper/online/itadmin-2026-01/pages/";

    /** The page's answer to the widget's javascript call. */
    private static void pageAnswers(WebView web, String pageUrl) {
        // The answer is given only after the activity has loaded its javascript request.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:alert('getcurrentpage*'"));
        // The receiver records whether the activity completed the JsResult, which the assertion
        // after the call requires.
        final boolean[] confirmed = new boolean[1];
        JsResult result = new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult r) {
                confirmed[0] = true;
            }
        });
        // The message is the same prefix followed by the page url, in the form the alert would
        // carry it.
        shadowOf(web).getWebChromeClient().onJsAlert(web, URL, "getcurrentpage*" + pageUrl, result);
        assertTrue(confirmed[0]);
    }

    private static WebViewActivity start() {
        Intent intent = new Intent().putExtra("title", "ITAdmin 01/2026")
                .putExtra("url", URL).putExtra("displaywidget", true);
        // The displaywidget extra set here is what the link, mail and home buttons of these tests
        // are reached through.
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static String clip(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip, so it expects something to have been copied.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void sharesAndCopiesTheCurrentPageLink() {
        WebViewActivity online = start();
        WebView web = (WebView) online.findViewById(R.id.webview_webview);
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());

        // a page URL ending in the page number
        online.findViewById(R.id.widget_link).performClick();
        // A file name ending in _3 gives pn=3.
        pageAnswers(web, PAGES + "itadmin-2026-01_3.jpg");
        assertEquals(URL + "?pn=3", clip(online));
        assertEquals("link copied to clipboard", ShadowToast.getTextOfLatestToast());

        // a page URL carrying the number in its second-to-last part
        online.findViewById(R.id.widget_email).performClick();
        // With _4_large at the end, the number comes from the part before last and gives pn=4.
        pageAnswers(web, PAGES + "itadmin-2026-01_4_large.jpg");
        Intent mail = shadowOf(online).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The shared text is a fixed lead, then the title extra, then the numbered link.
        assertEquals("Take a look at this SPRINGnews issue: ITAdmin 01/2026 " + URL + "?pn=4",
                mail.getStringExtra(Intent.EXTRA_TEXT));

        // Home closes the activity.
        online.findViewById(R.id.widget_home).performClick();
        assertTrue(online.isFinishing());
    }

    @Test
    public void answersWithoutPageNumberOrRequestAndMailWithoutAppChangeNothing() {
        WebViewActivity online = start();
        WebView web = (WebView) online.findViewById(R.id.webview_webview);

        // no number in either part: the request waits for the next answer
        online.findViewById(R.id.widget_link).performClick();
        // cover_large has no number in either part, so no link is made yet.
        pageAnswers(web, PAGES + "cover_large.jpg");
        // The next answer, ending in _2, completes the request that is still open and gives pn=2.
        pageAnswers(web, PAGES + "itadmin-2026-01_2.jpg");
        assertEquals(URL + "?pn=2", clip(online));
        // an answer that comes again finds no request
        pageAnswers(web, PAGES + "itadmin-2026-01_5.jpg");
        // The clip still holds pn=2.
        assertEquals(URL + "?pn=2", clip(online));

        // With checkActivities on, starting an intent that no app resolves fails, so the mail
        // intent finds no app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        online.findViewById(R.id.widget_email).performClick();
        pageAnswers(web, PAGES + "itadmin-2026-01_3.jpg");
        assertEquals("No e-mail app is installed", ShadowToast.getTextOfLatestToast());
    }
}
