/*
 * Opens JpgReaderActivity on an issue built by TestIssue and works it through its nav bar,
 * toolbar, popups, the bookmark dialog and the text-mode activity. Results are read from the
 * "Page: ..." label, the view's current page and the intents the reader starts. open and view are
 * also used by JpegReaderViewTest. click and tapRow run the main looper after acting, so posted UI
 * work is done before the asserts. popup and bookmarks read the latest popup window or dialog, so
 * each reads whatever the last action opened.
 */
package library.bookreader.jpegreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanteria.eduapp.activities.AppInfoActivity;
import com.lanteria.eduapp.activities.HTMLReaderActivity;

import java.io.File;

import library.bookreader.R;
import library.bookreader.api.model.Product;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** J8 reader, J9 search, J10 bookmarks and J11 text mode on an issue made on disk. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1200dp")
public class JpgReaderActivityTest {
    private Product book;

    @Before
    public void setUp() throws Exception {
        book = TestIssue.make("itadmin-test");
    }

    /** Opens the reader as BookShelfFragment.viewJPGBook does, laid out. */
    static ActivityController<JpgReaderActivity> open(Product book) {
        // The issue goes in as the "book" extra, the same key the PDF reader test reads back.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JpgReaderActivity.class).putExtra("book", book);
        ActivityController<JpgReaderActivity> reader = Robolectric.buildActivity(JpgReaderActivity.class, intent).setup();
        // setup runs the activity through create, start and resume; idling afterwards lets posted
        // layout and page loading finish before callers look at the view.
        shadowOf(Looper.getMainLooper()).idle();
        return reader;
    }

    static JpegReaderView view(Activity reader) {
        return (JpegReaderView) reader.findViewById(R.id.main_jpegreader);
    }

    private static String pageLabel(Activity reader) {
        return ((TextView) reader.findViewById(R.id.page_no)).getText().toString();
    }

    private static void click(Activity reader, int id) {
        reader.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of that type whose text holds the given text (any, when null). */
    private static <T extends View> T find(View v, Class<T> type, String text) {
        // Depth-first in child order, returning the first match; a non-null text requires the type
        // to be a TextView, as EditText and Button are.
        if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().contains(text))) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Rows are matched by their text, and the click goes to the text view's parent, the row
     * itself.
     */
    private static void tapRow(PopupWindow popup, String text) {
        ((View) find(popup.getContentView(), TextView.class, text).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The border drawable of the strip's thumbnail of that page. */
    private static int thumbBorder(Activity reader, int page) {
        // The strip's first child holds one child per page, in page order.
        View strip = ((ViewGroup) reader.findViewById(R.id.jpgreader_thumbnails)).getChildAt(0);
        View thumb = ((ViewGroup) strip).getChildAt(page).findViewById(R.id.thumb_img);
        // Reads which drawable resource the thumbnail background came from, to tell the current
        // page's border from the others.
        return shadowOf(thumb.getBackground()).getCreatedFromResId();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp")
    public void navBarTurnsSpreadsInLandscapeAndThumbnailsOpenAPage() {
        JpgReaderActivity reader = open(book).get();
        assertEquals("Page: 1", pageLabel(reader));
        // In landscape the first page is shown alone and later pages in pairs.
        click(reader, R.id.readernavbar_next_page_btn);
        // page 2 is the encrypted one
        assertEquals("Page: 2 - 3", pageLabel(reader));
        click(reader, R.id.readernavbar_next_page_btn);
        assertEquals("Page: 4 - 5", pageLabel(reader));
        // Six pages pair as 1, 2 - 3, 4 - 5 and 6, so the last page stands alone.
        click(reader, R.id.readernavbar_goto_last_page);
        assertEquals("Page: 6", pageLabel(reader));
        // The current page's thumbnail (index 5) gets the border that the others, like index 4, do
        // not.
        assertEquals(R.drawable.thumslider_border, thumbBorder(reader, 5));
        assertEquals(R.drawable.thumslider_border_off, thumbBorder(reader, 4));
        click(reader, R.id.readernavbar_previous_page_btn);
        assertEquals("Page: 4 - 5", pageLabel(reader));
        click(reader, R.id.readernavbar_goto_first_page);
        assertEquals("Page: 1", pageLabel(reader));

        View strip = reader.findViewById(R.id.jpgreader_thumbnails);
        click(reader, R.id.readernavbar_thumbnail);
        assertEquals(View.VISIBLE, strip.getVisibility());
        ((ViewGroup) ((ViewGroup) strip).getChildAt(0)).getChildAt(4).findViewById(R.id.thumb_img).performClick();
        assertEquals("Page: 4 - 5", pageLabel(reader));
        click(reader, R.id.readernavbar_thumbnail);
        assertEquals(View.GONE, strip.getVisibility());
    }

    @Test
    public void toolbarOpensAContentsEntryHelpAndGoesBack() {
        JpgReaderActivity reader = open(book).get();
        click(reader, R.id.readertoolbar_tablecontents);
        PopupWindow contents = popup();
        // "Focus" is the publication_bookmarks row for page 4, so picking it shows page 4 and
        // closes the popup.
        tapRow(contents, "Focus");
        assertEquals("Page: 4", pageLabel(reader));
        assertFalse(contents.isShowing());

        click(reader, R.id.readertoolbar_help);
        // Help starts AppInfoActivity; the back button finishes the reader.
        assertEquals(AppInfoActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
        click(reader, R.id.readertoolbar_back);
        assertTrue(reader.isFinishing());
    }

    @Test
    public void searchListsThePageWithTheWordAndOpensIt() {
        JpgReaderActivity reader = open(book).get();
        click(reader, R.id.readertoolbar_search);
        PopupWindow search = popup();
        // The search popup is searched for the first EditText and the first Button in its views.
        find(search.getContentView(), EditText.class, null).setText("virtualisation");
        find(search.getContentView(), Button.class, null).performClick();

        // "virtualisation" is only in page 4's text in the .db, so the result row reads "Page 4"
        // and opening it shows index 3.
        tapRow(search, "Page 4");
        assertEquals(3, view(reader).getCurrentPage());
        assertFalse(search.isShowing());
    }

    private static ListView bookmarks(JpgReaderActivity reader) {
        click(reader, R.id.readertoolbar_bookmark);
        // The list is read from the latest dialog, the one the bookmark button just opened.
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.bookmarks_list);
    }

    @Test
    public void bookmarkIsKeptAndTheIssueStillOpensAfterwards() {
        ActivityController<JpgReaderActivity> controller = open(book);
        JpgReaderActivity reader = controller.get();
        // Two next clicks in portrait go from page 1 to page 3, so the bookmark added below is
        // labelled "Page 3".
        click(reader, R.id.readernavbar_next_page_btn);
        click(reader, R.id.readernavbar_next_page_btn);
        ListView list = bookmarks(reader);
        // The list starts empty even though the issue's publication_bookmarks table holds three
        // rows.
        assertEquals(0, list.getAdapter().getCount());
        ShadowDialog.getLatestDialog().findViewById(R.id.bookmarks_add).performClick();
        assertEquals("Page 3", list.getAdapter().getItem(0));
        ShadowDialog.getLatestDialog().dismiss();
        // Reopening the dialog still lists the bookmark.
        assertEquals("Page 3", bookmarks(reader).getAdapter().getItem(0));
        ShadowDialog.getLatestDialog().dismiss();
        // The first reader is taken through pause, stop and destroy before a second one opens on
        // the same issue.
        controller.pause().stop().destroy();

        // bookmarks.db now sits in the root folder beside the issue's folder
        assertTrue(new File(book.getRootDirectory(), "bookmarks.db").exists());
        JpgReaderActivity again = open(book).get();
        // The new reader still opens at page 1; the bookmark does not change where it starts.
        assertEquals("Page: 1", pageLabel(again));
        assertEquals("Page 3", bookmarks(again).getAdapter().getItem(0));
    }

    @Test
    public void textModeOpensTheCurrentPageAndTheReaderShowsThePageItEndsOn() {
        JpgReaderActivity reader = open(book).get();
        click(reader, R.id.readernavbar_next_page_btn);
        click(reader, R.id.readernavbar_next_page_btn);
        click(reader, R.id.readertoolbar_textmode);
        // Text mode starts its activity for a result, and that request's intent is used to build
        // the HTMLReaderActivity.
        ShadowActivity.IntentForResult request = shadowOf(reader).getNextStartedActivityForResult();
        HTMLReaderActivity text = Robolectric.buildActivity(HTMLReaderActivity.class, request.intent).setup().get();
        WebView web = (WebView) text.findViewById(R.id.htmlreader_webview);
        // Index 2, page 3, maps to page3.html in the issue's folder.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/itadmin-test/page3.html"));

        text.findViewById(R.id.htmlreader_next).performClick();
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/page4.html"));
        text.findViewById(R.id.htmlreader_textplus).performClick();
        // Each text-plus or text-minus click moves the zoom by 10 from 100.
        assertEquals(110, web.getSettings().getTextZoom());
        text.findViewById(R.id.htmlreader_textminus).performClick();
        assertEquals(100, web.getSettings().getTextZoom());
        text.onBackPressed();

        // Back sets the result; delivering it to the reader moves it to the page the text reader
        // ended on, page 4.
        shadowOf(reader).receiveResult(request.intent, shadowOf(text).getResultCode(), shadowOf(text).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Page: 4", pageLabel(reader));
    }
}
