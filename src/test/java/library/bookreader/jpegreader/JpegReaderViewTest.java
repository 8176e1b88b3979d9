package library.bookreader.jpegreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.lanteria.eduapp.activities.AboutUs;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The spread and flip rules, and links hit through the tap transform, on the test issue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1200dp")
public class JpegReaderViewTest {
    private JpgReaderActivity activity;
    private JpegReaderView reader;

    @Before
    public void setUp() throws Exception {
        activity = JpgReaderActivityTest.open(TestIssue.make("itadmin-test")).get();
        reader = JpgReaderActivityTest.view(activity);
    }

    private void assertShows(int page, boolean spread) {
        assertEquals(page, reader.getCurrentPage());
        assertEquals(spread, reader.isTwoPage());
    }

    @Test
    public void singlePagesInPortraitStopAtBothEnds() {
        reader.flipPrev();
        assertShows(0, false);
        reader.goToPage(2);
        assertShows(2, false);
        reader.flipLast();
        reader.flipNext();
        assertShows(5, false);
    }

    /** A single tap where the middle of that box of the page is drawn. */
    private void tapPage(int[] box, boolean rightPageOfSpread) {
        float scale = Math.min((float) reader.getHeight() / TestIssue.HEIGHT, (float) reader.getWidth() / TestIssue.WIDTH);
        float left = reader.isTwoPage() ? (rightPageOfSpread ? 0 : -TestIssue.WIDTH) : -TestIssue.WIDTH / 2f;
        float x = reader.getWidth() / 2f + (left + (box[0] + box[2]) / 2f) * scale;
        float y = reader.getHeight() / 2f + ((box[1] + box[3]) / 2f - TestIssue.HEIGHT / 2f) * scale;
        long t = SystemClock.uptimeMillis();
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void tapOnALinkBoxFollowsItsLink() {
        reader.goToPage(1);
        tapPage(TestIssue.TO_WEB, false);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(TestIssue.WEB, web.getDataString());

        tapPage(TestIssue.TO_PDF, false);
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutUs.class.getName(), pdf.getComponent().getClassName());
        assertEquals(TestIssue.PDF, Uri.parse(pdf.getStringExtra("url")).getQueryParameter("url"));

        // beside the boxes nothing happens
        tapPage(new int[] { 80, 120, 80, 120 }, false);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, reader.getCurrentPage());

        tapPage(TestIssue.TO_PAGE_5, false);
        assertEquals(4, reader.getCurrentPage());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp")
    public void tapOnALinkBoxOfEitherPageOfASpreadFollowsIt() {
        reader.goToPage(1);
        tapPage(TestIssue.TO_PAGE_6, true);
        assertShows(5, false);
    }
}
