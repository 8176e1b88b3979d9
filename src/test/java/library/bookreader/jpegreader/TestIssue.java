/*
 * Builds an issue on disk for the reader tests and returns its Product. make reads a Product from
 * XML and takes the issue folder and the PDF path from it. It then writes the page images,
 * thumbnails and HTML files beside an SQLite .db holding the page, text, link and contents tables.
 * findHtmlPages runs last, once the pageN.html files exist. Sizes, link boxes and link targets are
 * public so tests can aim taps in page pixels and compare the intents they start.
 */
package library.bookreader.jpegreader;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import library.bookreader.api.model.Product;

import org.simpleframework.xml.core.Persister;

/**
 * A downloaded issue as DecompressTask leaves it in {@code <data>/<ID>/<ID>/}: its .db, six
 * 120x160 pages (page2 encrypted as .ejp), thumbnails, text but for page 5 (a picture alone),
 * pageN.html but for pages 2, 5 and 6, and the PDF. Pages are numbered from 1 in the .db. Page 2
 * links to page 5, a web page and a .pdf; page 3 links to page 6.
 */
public final class TestIssue {
    /**
     * Every page image and its publication_page row use this size; thumbnails are 30x40.
     */
    public static final int WIDTH = 120, HEIGHT = 160;
    /** Link boxes in page pixels: left, top, right, bottom. */
    public static final int[] TO_PAGE_5 = { 10, 10, 50, 50 }, TO_WEB = { 70, 10, 110, 50 },
            TO_PDF = { 10, 100, 50, 140 }, TO_PAGE_6 = TO_PAGE_5;
    public static final String WEB = "http://publisher.example/more.html", PDF = "http://publisher.example/extra.pdf";

    public static Product make(String id) throws Exception {
        Product book = new Persister().read(Product.class, "<product ID='" + id + "'><image><loc>"
                + "http://publisher.example/c.jpg</loc></image><free content='YES'/><ref>Test issue</ref></product>");
        File dir = new File(book.getLocation());
        // Making pdfs also makes the issue folder, before the PDF and the .db are written into it.
        new File(dir, "pdfs").mkdirs();
        Files.write(book.getFile().toPath(), "%PDF-1.4\n%%EOF\n".getBytes());

        // The .db is named after the ID and sits in the issue folder.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, id + ".db"), null);
        db.execSQL("CREATE TABLE publication_page (page_index INTEGER, page_resource TEXT,"
                + " thumbnail_resource TEXT, page_width INTEGER, page_height INTEGER)");
        db.execSQL("CREATE TABLE publication_text (publication_id INTEGER, page_id INTEGER, page_text TEXT)");
        db.execSQL("CREATE TABLE page_annotations (ID INTEGER, publication_id INTEGER, page_id INTEGER,"
                + " annotation_type TEXT, annotation_target TEXT, annotation_width REAL, annotation_height REAL,"
                + " annotation_position_x REAL, annotation_position_y REAL)");
        db.execSQL("CREATE TABLE publication_bookmarks (page_id INTEGER, bookmark_text TEXT)");
        for (int n = 1; n <= 6; n++) {
            // page_index is 0-based (n - 1), while publication_text and page_annotations use the
            // 1-based page number n.
            String page = n == 2 ? "page2.ejp" : "page" + n + ".jpg";
            // Each page gets its own colour, e.g. page 3 is rgb(120, 135, 128).
            byte[] jpeg = jpeg(WIDTH, HEIGHT, Color.rgb(40 * n, 255 - 40 * n, 128));
            if (n == 2) {
                // Only page 2 is encrypted, with the first 16 characters of that string as the
                // key.
                jpeg = CryptoUtils.encrypt("PAGE_ENCRYPTION_KEY_PLACEHOLDER".substring(0, 16), jpeg);
            }
            Files.write(new File(dir, page).toPath(), jpeg);
            Files.write(new File(dir, "thumb" + n + ".jpg").toPath(), jpeg(30, 40, Color.GRAY));
            db.execSQL("INSERT INTO publication_page VALUES (?, ?, ?, ?, ?)",
                    new Object[] { n - 1, page, "thumb" + n + ".jpg", WIDTH, HEIGHT });
            // Page 5 has no text row, so a search never lists it.
            if (n != 5) {
                db.execSQL("INSERT INTO publication_text VALUES (1, ?, ?)", new Object[] { n,
                        n == 4 ? "Focus on server virtualisation with small hosts" : "Plain text of page " + n });
            }
            // HTML is written for pages 1, 3 and 4 only.
            if (n != 2 && n < 5) {
                Files.write(new File(dir, "page" + n + ".html").toPath(), ("<p>Page " + n).getBytes());
            }
        }
        // Each link is a 40 by 40 box placed by its top-left corner; its target is a page number
        // as text or a URL.
        String link = "INSERT INTO page_annotations VALUES (NULL, 1, ?, 'link', ?, 40, 40, ?, ?)";
        db.execSQL(link, new Object[] { 2, "5", TO_PAGE_5[0], TO_PAGE_5[1] });
        db.execSQL(link, new Object[] { 2, WEB, TO_WEB[0], TO_WEB[1] });
        db.execSQL(link, new Object[] { 2, PDF, TO_PDF[0], TO_PDF[1] });
        // TO_PAGE_6 is the same box as TO_PAGE_5, but on page 3.
        db.execSQL(link, new Object[] { 3, "6", TO_PAGE_6[0], TO_PAGE_6[1] });
        db.execSQL("INSERT INTO publication_bookmarks VALUES (1, 'Cover'), (4, 'Focus'), (6, 'Back page')");
        db.close();
        book.findHtmlPages(); // as the shelf does for a downloaded issue
        return book;
    }

    /**
     * A bitmap filled with one colour, encoded as JPEG at quality 80.
     */
    private static byte[] jpeg(int width, int height, int colour) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }
}
