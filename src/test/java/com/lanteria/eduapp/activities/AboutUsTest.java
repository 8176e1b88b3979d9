/*
 * Robolectric tests of the AboutUs activity: history moves with the previous and next buttons and
 * the back key, the link filter set by intent extras, and the refusal to start without a URL. A
 * shadow answers WebView's canGoBackOrForward from the shadow's recorded history, and tapLink
 * plays a user's tap by asking the page's client and recording a load in that history.
 */
package com.lanteria.eduapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import library.bookreader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** J15: AboutUs' history buttons and back key step over about:blank; the link filter. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AboutUsTest.HistoryWebView.class)
public class AboutUsTest {
    private static final String ABOUT = "http://publisher.example/epaper/about.html";
    private static final String HELP = "http://publisher.example/epaper/help.html";

    /** Robolectric's ShadowWebView keeps a history but leaves canGoBackOrForward unanswered. */
    @Implements(WebView.class)
    public static class HistoryWebView extends ShadowWebView {
        @Implementation
        protected boolean canGoBackOrForward(int steps) {
            WebBackForwardList list = copyBackForwardList();
            // Example: at index 2 of a three-entry list, steps of -2 give 0, allowed, and a step
            // of 1 gives 3, refused.
            int index = list.getCurrentIndex() + steps;
            return index >= 0 && index < list.getSize();
        }
    }

    private static AboutUs start(Intent intent) {
        return Robolectric.buildActivity(AboutUs.class, intent).setup().get();
    }

    /** A link the user taps: the page's client decides, the history records what loaded. */
    private static void tapLink(WebView web, String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Every tap must be taken over by the client; the entry is pushed only when the client
        // then loaded that same URL, so a filtered link leaves the history as it was.
        assertTrue(client.shouldOverrideUrlLoading(web, url));
        if (url.equals(shadowOf(web).getLastLoadedUrl()))
            shadowOf(web).pushEntryToHistory(url);
    }

    @Test
    public void backAndForwardSkipBlankPages() {
        // The URL is padded with spaces to check that the activity trims it before loading.
        AboutUs about = start(new Intent().putExtra(AboutUs.EXTRA_URL, " " + ABOUT + " "));
        WebView web = (WebView) about.findViewById(R.id.web_about_us);
        assertEquals(ABOUT, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory(ABOUT);
        // When the client loads both taps, the history reads ABOUT, about:blank, HELP, so the
        // previous button must skip the blank entry to reach ABOUT.
        tapLink(web, "about:blank");
        tapLink(web, HELP);

        about.findViewById(R.id.previous_page).performClick();
        assertEquals(ABOUT, web.getUrl());
        about.findViewById(R.id.next_page).performClick();
        assertEquals(HELP, web.getUrl());

        // Back from HELP lands on ABOUT past the blank page; back again with nothing earlier
        // finishes the activity.
        about.onBackPressed();
        assertEquals(ABOUT, web.getUrl());
        assertFalse(about.isFinishing());
        about.onBackPressed();
        assertTrue(about.isFinishing());
    }

    @Test
    public void filteredLinksAreNotLoaded() {
        AboutUs about = start(new Intent().putExtra(AboutUs.EXTRA_URL, ABOUT)
                .putExtra(AboutUs.EXTRA_DISABLELINKS, true)
                .putExtra(AboutUs.EXTRA_DISABLEFILTER, ".pdf"));
        WebView web = (WebView) about.findViewById(R.id.web_about_us);

        // The pdf link matches the .pdf filter, so nothing loads and ABOUT stays the last URL,
        // while HELP does not match and loads.
        tapLink(web, "http://publisher.example/epaper/pdf/itadmin-2026-01.pdf");
        assertEquals(ABOUT, shadowOf(web).getLastLoadedUrl());
        tapLink(web, HELP);
        assertEquals(HELP, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void refusesToStartWithoutAUrl() {
        assertThrows(IllegalStateException.class, () -> start(new Intent()));
    }
}
