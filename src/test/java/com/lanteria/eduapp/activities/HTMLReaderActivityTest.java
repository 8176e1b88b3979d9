/*
 * Tests HTMLReaderActivity's text mode on a TestIssue issue whose page files skip 2, 5 and 6. Each
 * step is checked by the url last loaded into the web view and by the page-number label.
 */
package com.lanteria.eduapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import library.bookreader.R;
import library.bookreader.jpegreader.TestIssue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HTMLReaderActivityTest {

    /**
     * A page counts as shown only when the loaded url ends in /pageN.html and the label reads N,
     * so the two must agree.
     */
    private static void assertShows(HTMLReaderActivity text, int page) {
        WebView web = (WebView) text.findViewById(R.id.htmlreader_webview);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/page" + page + ".html"));
        assertEquals("" + page, ((TextView) text.findViewById(R.id.htmlreader_page)).getText().toString());
    }

    /** Opens text mode on that page of the test issue, which has no page2, page5 or page6.html. */
    private static HTMLReaderActivity open(int page) throws Exception {
        // The intent carries the issue and the start page, just as the reader's own callers pass
        // them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HTMLReaderActivity.class)
                .putExtra(HTMLReaderActivity.EXTRA_BOOK, TestIssue.make("itadmin-test"))
                .putExtra(HTMLReaderActivity.EXTRA_CURRENTPAGE, page);
        return Robolectric.buildActivity(HTMLReaderActivity.class, intent).setup().get();
    }

    @Test
    public void missingPagesAreSkippedBothWays() throws Exception {
        HTMLReaderActivity text = open(3);
        // Handed page 3, the reader shows page 4.
        assertShows(text, 4);
        // past the last page the page shown last stays
        text.findViewById(R.id.htmlreader_next).performClick();
        // Page 4 is the last file, so next leaves it in place.
        assertShows(text, 4);

        text.findViewById(R.id.htmlreader_prev).performClick();
        assertShows(text, 3);
        text.findViewById(R.id.htmlreader_prev).performClick();
        // Back from 3 skips the missing page 2 and lands on 1.
        assertShows(text, 1);
        text.findViewById(R.id.htmlreader_next).performClick();
        // Forward from 1 skips page 2 again and reaches 3.
        assertShows(text, 3);
    }

    @Test
    public void withNoPageAtOrAfterTheOneHandedOverBackHandsThatPageBack() throws Exception {
        HTMLReaderActivity text = open(4);
        text.onBackPressed();

        // The default of -1 would show up if the extra were missing from the result.
        assertEquals(4, shadowOf(text).getResultIntent().getIntExtra(HTMLReaderActivity.EXTRA_CURRENTPAGE, -1));
    }
}
