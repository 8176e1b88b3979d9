package com.lanteria.eduapp.views;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.lanteria.eduapp.LanteriaApp;

import library.bookreader.R;
import library.bookreader.api.model.Product;
import library.bookreader.drm.DRMProvider;
import library.bookreader.drm.DRMProvider.BookStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

@RunWith(RobolectricTestRunner.class)
public class BookViewTest {
    private final BookView view = new BookView(RuntimeEnvironment.getApplication());

    private static Product book(String desc) throws Exception {
        return new Persister().read(Product.class, "<product ID=\"x\"><image/><free content=\"NO\"/><desc>"
                + desc + "</desc></product>");
    }

    private static DRMProvider status(final BookStatus status) {
        return new DRMProvider() {
            @Override
            public BookStatus getBookStatus(Product book) {
                return status;
            }
        };
    }

    private String label(Product book, BookStatus status, boolean owned) {
        view.setBook(book, "2,99 €", status(status), owned);
        return ((TextView) view.findViewById(R.id.download_btn)).getText().toString();
    }

    private String description(String desc) throws Exception {
        view.setBook(book(desc), null, status(BookStatus.FREE), false);
        return ((TextView) view.findViewById(R.id.description)).getText().toString();
    }

    @Test
    public void buttonLabelFollowsTheDrmStatus() throws Exception {
        Product book = book("");
        assertEquals("Download", label(book, BookStatus.FREE, false));
        assertEquals("Download", label(book, BookStatus.OWNED, false));
        assertEquals("Login", label(book, BookStatus.NEEDSLOGIN, false));
        assertEquals("2,99 €", label(book, BookStatus.NEEDSPURCHASE, false));
        assertEquals("Download", label(book, BookStatus.NEEDSLOGIN, true));
        LanteriaApp.getDataDirectory("x").mkdirs();
        assertEquals("Read", label(book, BookStatus.NEEDSLOGIN, false));
    }

    @Test
    public void descriptionMarkupBreaksAndLimit() throws Exception {
        assertEquals("axy\nz", description("a//b1x//b1y\\nz\\n"));
        String text = description("//b1" + "abcdefghij".repeat(7));
        // the limit of 64 counts the <b> tag
        assertEquals("abcdefghij".repeat(7).substring(0, 61) + "...", text);
    }
}
