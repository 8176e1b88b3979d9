/*
 * Checks how BookView shortens a product's description. A product is read from XML with Simple's
 * Persister, set on a single BookView, and the text shown in its description TextView is compared.
 */
package com.lanteria.eduapp.views;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.lanteria.eduapp.LanteriaApp;

import library.bookreader.R;
import library.bookreader.api.model.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

@RunWith(RobolectricTestRunner.class)
public class BookViewTest {
    private final BookView view = new BookView(RuntimeEnvironment.getApplication());

    /**
     * The XML gives an empty image and free content NO, with desc as the description text.
     */
    private static Product book(String desc) throws Exception {
        return new Persister().read(Product.class, "<product ID=\"x\"><image/><free content=\"NO\"/><desc>"
                + desc + "</desc></product>");
    }

    private String description(String desc) throws Exception {
        view.setBook(book(desc), null, ((LanteriaApp) RuntimeEnvironment.getApplication()).getDRMProvider(), false);
        return ((TextView) view.findViewById(R.id.description)).getText().toString();
    }

    @Test
    public void descriptionLimitCountsTheMarkup() throws Exception {
        // Seventy letters follow the prefix; 64 minus the 3 characters of <b> leaves 61 of them
        // before the "...".
        String text = description("//b1" + "abcdefghij".repeat(7));
        // the limit of 64 counts the <b> tag
        assertEquals("abcdefghij".repeat(7).substring(0, 61) + "...", text);
    }
}
