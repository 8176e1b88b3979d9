package com.lanteria.eduapp.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.lanteria.eduapp.LanteriaApp;
import com.lanteria.eduapp.activities.BookShelfActivity;
import com.radaee.reader.activities.PDFReaderActivity;

import java.time.Duration;

import library.bookreader.R;
import library.bookreader.api.model.Product;
import library.bookreader.jpegreader.TestIssue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import server.StubServer;
import testsupport.Device;

/** J12: with appsetting_bookformat "pdf" the shelf opens a downloaded issue in the PDF reader. */
@RunWith(RobolectricTestRunner.class)
public class PdfFormatTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        Device.mountSdCard();
        server = Device.startServer();
    }

    @After
    public void tearDown() {
        Device.stopServer(server);
    }

    @Test
    public void downloadedIssueOpensInThePdfReaderWithItsPdf() throws Exception {
        // the format LanteriaApp read from appsetting_bookformat at start
        ReflectionHelpers.setStaticField(LanteriaApp.class, "bookFormat", "pdf");
        Product issue = TestIssue.make("itadmin-2026-01");
        final BookShelfActivity shelf = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
        Device.runUntil(() -> grid(shelf) != null && grid(shelf).getChildCount() > 0);

        View cover = grid(shelf).getChildAt(0).findViewById(R.id.issue_img);
        int[] at = new int[2];
        cover.getLocationOnScreen(at);
        long t = SystemClock.uptimeMillis();
        MotionEvent tap = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 20, at[1] + 20, 0);
        shelf.getWindow().getDecorView().dispatchTouchEvent(tap);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        tap.setAction(MotionEvent.ACTION_UP);
        shelf.getWindow().getDecorView().dispatchTouchEvent(tap);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        Intent pdf = shadowOf(shelf).getNextStartedActivity();
        assertEquals(PDFReaderActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals(issue.getLocation(), pdf.getStringExtra("pdf"));
        assertEquals(issue.getFile().getName(), pdf.getStringExtra("TOC"));
        assertEquals(issue.ID, ((Product) pdf.getSerializableExtra("book")).ID);
    }

    private static GridView grid(BookShelfActivity shelf) {
        Fragment f = shelf.getSupportFragmentManager().findFragmentById(R.id.fragmentcontainer);
        // support-v4 wraps the fragment's GridView in a frame
        return f == null ? null : (GridView) ((ViewGroup) f.getView()).getChildAt(0);
    }
}
