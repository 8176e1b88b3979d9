/*
 * Robolectric tests of the bookshelf screen under the Device.Online rule: the catalog grid with
 * cover, date, button label and styled description, the My Issues and subject tabs, the ad unit
 * reached through the splash screen, and the error shown when no catalog can be fetched.
 * Shelf.open and Shelf.grid start the activity and find its grid, and Device.runUntil waits until
 * a condition holds.
 */
package com.lanteria.eduapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanteria.eduapp.LanteriaApp;
import com.lanteria.eduapp.views.AdUnitView;

import java.net.ServerSocket;
import java.time.Duration;

import library.bookreader.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.Device;
import testsupport.Shelf;

@RunWith(RobolectricTestRunner.class)
public class BookShelfActivityTest {
    @Rule
    public final Device.Online online = new Device.Online();

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    @Test
    public void shelfShowsTheCatalogWithCoversAndLoginLabels() {
        BookShelfActivity shelf = Shelf.open(new Intent());

        View item = Shelf.grid(shelf).getChildAt(0);
        // Five issues are expected, and the first one's button reads Login rather than a download
        // label.
        assertEquals(5, Shelf.grid(shelf).getAdapter().getCount());
        assertEquals("ITAdmin 01/2026", text(item, R.id.issue_title));
        assertEquals("15.01.2026", text(item, R.id.issue_date));
        assertEquals("Login", text(item, R.id.download_btn));
        assertNotNull(((ImageView) item.findViewById(R.id.issue_img)).getDrawable());
        Spanned description = (Spanned) ((TextView) item.findViewById(R.id.description)).getText();
        assertEquals("Focus Server virtualisation\nBackup strategies", description.toString());
        // Only the first word is bold: the span runs from 0 to 5, the five letters of Focus before
        // the space.
        StyleSpan bold = description.getSpans(0, description.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals(0, description.getSpanStart(bold));
        assertEquals(5, description.getSpanEnd(bold));
    }

    @Test
    public void tabsShowMyIssuesAndTheChosenSubject() {
        final BookShelfActivity shelf = Shelf.open(new Intent());
        // Making this issue's data directory makes it count as downloaded, so My Issues lists it
        // with a Read button.
        LanteriaApp.getDataDirectory("itadmin-2026-03").mkdirs();

        shelf.findViewById(R.id.my_issues).performClick();
        // My Issues fills in after background work, hence the wait for a count of one.
        Device.runUntil(() -> Shelf.grid(shelf).getAdapter().getCount() == 1);
        assertEquals("Read", text(Shelf.grid(shelf).getChildAt(0), R.id.download_btn));

        shelf.findViewById(R.id.change_sub).performClick();
        Intent change = shadowOf(shelf).getNextStartedActivity();
        ChangeSubjectActivity subjects = Robolectric.buildActivity(ChangeSubjectActivity.class, change).setup().get();
        subjects.findViewById(R.id.btn_sciences).performClick();
        // " science " and "science" are one subject once trimmed
        BookShelfActivity science = Shelf.open(shadowOf(subjects).getNextStartedActivity());
        assertEquals(2, Shelf.grid(science).getAdapter().getCount());

        // a category given in the intent wins over the saved one
        BookShelfActivity maths = Shelf.open(new Intent().putExtra(BookShelfActivity.EXTRA_CATEGORY, "mathematics"));
        assertEquals(1, Shelf.grid(maths).getAdapter().getCount());
    }

    @Test
    public void adUnitShowsTheFirstAdWithABannerAndOpensItsUrl() {
        final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The splash screen finishes after starting the shelf, and the intent it started is used
        // to build the shelf here.
        Device.runUntil(splash::isFinishing);
        ActivityController<BookShelfActivity> controller =
                Robolectric.buildActivity(BookShelfActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        BookShelfActivity shelf = controller.get();
        final AdUnitView ad = (AdUnitView) shelf.findViewById(R.id.home_adunit);
        // The ad loads asynchronously, so the test waits until the ad view has loaded any URL.
        Device.runUntil(() -> shadowOf(ad).getLastLoadedUrl() != null);

        // the first ad's banner is not in adBanners, so the second one shows
        assertTrue(shadowOf(ad).getLastLoadedUrl().endsWith("/adBanners/summer_landscape.png"));
        // A down and an up 50 ms apart at the same spot make a tap, which must open the ad's url
        // in a VIEW intent.
        long now = SystemClock.uptimeMillis();
        ad.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ad.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent opened = shadowOf(shelf).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://publisher.example/epaper/summer.html", opened.getDataString());

        // while the shelf is away the ad is not changed
        controller.pause();
        // about:blank marks the view; after more than a minute of idle time it must still be the
        // last load, so nothing replaced the ad while paused.
        ad.loadUrl("about:blank");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("about:blank", shadowOf(ad).getLastLoadedUrl());
    }

    @Test
    public void noCatalogShowsTheConnectionErrorAndStaysUp() throws Exception {
        // Port 0 gets a free port, which closes again at the end of the try, so the proxy port set
        // here refuses connections.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
        }
        final BookShelfActivity shelf = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
        // Waits until the latest alert is no longer the loading progress dialog, that is until the
        // error alert has replaced it.
        Device.runUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please check your internet connection", shadowOf(error).getMessage().toString());
        assertFalse(shelf.isFinishing());
        // A null grid shows that no catalog view was built.
        assertEquals(null, Shelf.grid(shelf));
    }
}
