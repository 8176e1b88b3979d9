/*
 * Checks that, with the book format set to "pdf", touching the first cover on the shelf starts the
 * PDF reader for an issue already on disk. The format is written straight into the static field,
 * the issue is built by TestIssue, and the next started intent is compared with the issue by its
 * component and its "pdf", "TOC" and "book" extras.
 */
package com.lanteria.eduapp.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanteria.eduapp.LanteriaApp;
import com.lanteria.eduapp.activities.BookShelfActivity;
import com.radaee.reader.activities.PDFReaderActivity;

import library.bookreader.api.model.Product;
import library.bookreader.jpegreader.TestIssue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import testsupport.Device;
import testsupport.Shelf;

/** J12: with appsetting_bookformat "pdf" the shelf opens a downloaded issue in the PDF reader. */
@RunWith(RobolectricTestRunner.class)
public class PdfFormatTest {
    @Rule
    public final Device.Online online = new Device.Online();

    @Test
    public void downloadedIssueOpensInThePdfReaderWithItsPdf() throws Exception {
        // the format LanteriaApp read from appsetting_bookformat at start
        ReflectionHelpers.setStaticField(LanteriaApp.class, "bookFormat", "pdf");
        Product issue = TestIssue.make("itadmin-2026-01");
        BookShelfActivity shelf = Shelf.open(new Intent());
        // Touches the cover at index 0 of the shelf, which is the issue made above.
        Shelf.touchCover(shelf, 0, 10);

        Intent pdf = shadowOf(shelf).getNextStartedActivity();
        assertEquals(PDFReaderActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals(issue.getLocation(), pdf.getStringExtra("pdf"));
        // "pdf" carries the issue's folder location, while "TOC" carries only the file name of the
        // issue's PDF.
        assertEquals(issue.getFile().getName(), pdf.getStringExtra("TOC"));
        // Compared by ID, since the extra comes back as a Product read from the intent and need
        // not be the same instance.
        assertEquals(issue.ID, ((Product) pdf.getSerializableExtra("book")).ID);
    }
}
