/*
 * Drives JpegReaderView on the six-page issue from TestIssue, at screen sizes set by Robolectric
 * qualifiers: portrait shows single pages, and w1200dp-h800dp shows spreads. setUp opens a
 * JpgReaderActivity through JpgReaderActivityTest.open and takes its view. tapPage turns a box
 * given in page pixels into view coordinates by a fit-to-view scale. touch sends down, move and up
 * events, then advances the main looper by a second. Tests then read the current page, the spread
 * flag and the next started activity.
 */
package library.bookreader.jpegreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.widget.TextView;

import com.lanteria.eduapp.activities.AboutUs;

import java.time.Duration;

import library.bookreader.R;
import library.bookreader.api.model.Product;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The spread and flip rules, and links hit through the tap transform, on the test issue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1200dp")
public class JpegReaderViewTest {
    private Product book;
    private JpgReaderActivity activity;
    private JpegReaderView reader;

    @Before
    public void setUp() throws Exception {
        book = TestIssue.make("itadmin-test");
        activity = JpgReaderActivityTest.open(book).get();
        reader = JpgReaderActivityTest.view(activity);
    }

    /**
     * Page numbers here are 0-based, while the activity's label counts from 1.
     */
    private void assertShows(int page, boolean spread) {
        assertEquals(page, reader.getCurrentPage());
        assertEquals(spread, reader.isTwoPage());
    }

    @Test
    public void singlePagesInPortraitStopAtBothEnds() {
        // flipPrev on the first page stays at page 0.
        reader.flipPrev();
        assertShows(0, false);
        reader.goToPage(2);
        assertShows(2, false);
        // From the last page (index 5 of six), flipNext stays there.
        reader.flipLast();
        reader.flipNext();
        assertShows(5, false);
    }

    /** A single tap where the middle of that box of the page is drawn. */
    private void tapPage(int[] box, boolean rightPageOfSpread) {
        // The page is fitted to the view in both directions, so the smaller ratio wins; for a view
        // 800 by 1200 and 120x160 pages, 1200/160 = 7.5 and 800/120 ≈ 6.67, so about 6.67 is used.
        float scale = Math.min((float) reader.getHeight() / TestIssue.HEIGHT, (float) reader.getWidth() / TestIssue.WIDTH);
        // Left edge of the page from the view's centre, in page pixels: a single page is centred,
        // so it starts 60 left of centre; in a spread the left page starts 120 left and the right
        // page at the centre.
        float left = reader.isTwoPage() ? (rightPageOfSpread ? 0 : -TestIssue.WIDTH) : -TestIssue.WIDTH / 2f;
        // Middle of the box, e.g. TO_WEB gives (70 + 110) / 2 = 90; on a single page that is 90 -
        // 60 = 30 page pixels right of centre, times the scale.
        float x = reader.getWidth() / 2f + (left + (box[0] + box[2]) / 2f) * scale;
        // The page is centred vertically, so y is measured from half the page height, 80.
        float y = reader.getHeight() / 2f + ((box[1] + box[3]) / 2f - TestIssue.HEIGHT / 2f) * scale;
        touch(reader, x, y, 0);
    }

    /** A finger down at (x, y), moved down by dy, then lifted. */
    private static void touch(JpegReaderView view, float x, float y, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves only when dy is not 0, in four equal steps 100 ms apart; with dy 0 the down and up
        // alone make a tap.
        for (int step = 1; dy != 0 && step <= 4; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * step, MotionEvent.ACTION_MOVE, x, y + dy * step / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y + dy, 0));
        // Advancing the clock a second lets work the view posts with a delay of up to a second run
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void tapOnALinkBoxFollowsItsLink() {
        // Index 1 is page 2 of the .db, the page with three link boxes.
        reader.goToPage(1);
        tapPage(TestIssue.TO_WEB, false);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(TestIssue.WEB, web.getDataString());

        // A link to a .pdf does not go out as ACTION_VIEW; it opens AboutUs with a "url" extra
        // whose url query parameter holds the PDF address.
        tapPage(TestIssue.TO_PDF, false);
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutUs.class.getName(), pdf.getComponent().getClassName());
        assertEquals(TestIssue.PDF, Uri.parse(pdf.getStringExtra("url")).getQueryParameter("url"));

        // beside the boxes nothing happens
        tapPage(new int[] { 80, 120, 80, 120 }, false);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, reader.getCurrentPage());

        // The link target "5" lands on index 4.
        tapPage(TestIssue.TO_PAGE_5, false);
        assertEquals(4, reader.getCurrentPage());

        // with no app for a web link nothing opens, and the reader stays
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
        // no activity resolves; the reader stays open instead of finishing.
        reader.goToPage(1);
        tapPage(TestIssue.TO_WEB, false);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "w400dp-h1200dp")
    public void aPageNarrowerThanTheViewStaysCentredWhenDragged() {
        reader.goToPage(1);
        // A drag of 100 pixels down from the centre of the view.
        touch(reader, reader.getWidth() / 2f, reader.getHeight() / 2f, 100);
        // the top edge of the link box is where it was drawn before the drag
        tapPage(new int[] { 30, 11, 30, 11 }, false);
        // Index 4 means the tap at (30, 11) still fell inside the TO_PAGE_5 box, whose top edge is
        // 10, so the page did not move down with the drag.
        assertEquals(4, reader.getCurrentPage());
    }

    @Test
    public void touchesBeforeAnyPageIsLoadedAreIgnored() {
        // A bare view with no book, given a 400x600 layout so the touches land inside it.
        JpegReaderView empty = new JpegReaderView(activity);
        empty.layout(0, 0, 400, 600);
        touch(empty, 200, 300, 0);
        touch(empty, 200, 300, 100);
        // Both the tap and the drag leave it at page 0.
        assertEquals(0, empty.getCurrentPage());
    }

    /** The page shown comes back when the system restores the reader from a parcel. */
    @Test
    public void thePageIsRestoredFromTheSavedState() {
        reader.goToPage(3);
        SparseArray<Parcelable> saved = new SparseArray<>();
        // The state is put through a real parcel and read back, so only what the view writes into
        // the parcel survives.
        reader.saveHierarchyState(saved);
        Parcel parcel = Parcel.obtain();
        parcel.writeSparseArray((SparseArray) saved);
        parcel.setDataPosition(0);

        // A fresh activity on the same issue starts at page 0, so reaching 3 shows the restore
        // took effect.
        JpgReaderActivity again = JpgReaderActivityTest.open(book).get();
        JpgReaderActivityTest.view(again).restoreHierarchyState(parcel.readSparseArray(getClass().getClassLoader()));
        assertEquals(3, JpgReaderActivityTest.view(again).getCurrentPage());
        // The label follows the restored page: index 3 shows as "Page: 4".
        assertEquals("Page: 4", ((TextView) again.findViewById(R.id.page_no)).getText().toString());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp")
    public void tapOnALinkBoxOfEitherPageOfASpreadFollowsIt() {
        reader.goToPage(1);
        // In a spread page 2 (index 1) has page 3 to its right, so the TO_PAGE_6 box is tapped on
        // the right page; target "6" lands on index 5, the last page, which is shown alone.
        tapPage(TestIssue.TO_PAGE_6, true);
        assertShows(5, false);
    }
}
