/*
 * Reads a book's page list, per-page annotations and text, and its bookmark table of contents from
 * an SQLite file opened read-only. Each query method runs a query on the shared database handle
 * and walks the cursor from the first row to past the last. It builds result objects through the
 * nested loadFromCursor factories or inline reads, and closes the cursor before returning. The
 * handle is opened in the constructor and released by close.
 */
package library.bookreader.jpegreader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import library.bookreader.api.model.TOC;

public class JpgBookDatabase {

	private static final String TAG = JpgBookDatabase.class.getCanonicalName();

	/**
	 * The column helpers look up the index by name on each call; getColumnIndex returns -1 for a
	 * column the query didn't return.
	 */
	private static final float getFloat(Cursor cursor, String col) {
		return cursor.getFloat(cursor.getColumnIndex(col));
	}

	private static final long getLong(Cursor cursor, String col) {
		return cursor.getLong(cursor.getColumnIndex(col));
	}

	private static final String getString(Cursor cursor, String col) {
		return cursor.getString(cursor.getColumnIndex(col));
	}

	private final static String TABLE_ANNOTATIONS = "page_annotations";
	private final static String TABLE_PUBLICATIONPAGE = "publication_page";
	private final static String TABLE_PUBLICATIONBOOKMARKS = "publication_bookmarks";
	private final static String TABLE_PUBLICATIONTEXT = "publication_text";

	/**
	 * One row of the annotations table: an area on a page given by position and size, with a type
	 * and target string, read from a query that returns all columns.
	 */
	public static final class Annotation {
		public static Annotation loadFromCursor(Cursor cursor) {

			final Annotation a = new Annotation();

			a.publicationId = getLong(cursor, COL_PUBLICATIONID);
			a.id = getLong(cursor, COL_ID);
			a.pageId = getLong(cursor, COL_PAGEID);
			a.type = getString(cursor, COL_ANNOTATIONTYPE);
			a.target = getString(cursor, COL_ANNOTATIONTARGET);
			a.width = getFloat(cursor, COL_ANNOTATIONWIDTH);
			a.height = getFloat(cursor, COL_ANNOTATIONHEIGHT);
			a.x = getFloat(cursor, COL_ANNOTATIONPOSITIONX);
			a.y = getFloat(cursor, COL_ANNOTATIONPOSITIONY);

			return a;
		}

		static final String COL_ANNOTATIONHEIGHT = "annotation_height";
		static final String COL_ANNOTATIONPOSITIONX = "annotation_position_x";
		static final String COL_ANNOTATIONPOSITIONY = "annotation_position_y";
		static final String COL_ANNOTATIONTARGET = "annotation_target";
		static final String COL_ANNOTATIONTYPE = "annotation_type";
		static final String COL_ANNOTATIONWIDTH = "annotation_width";
		static final String COL_ID = "ID";
		public float height;
		public long id;
		public long pageId;
		public long publicationId;
		public String target;
		public String type;
		public float width;
		public float x;
		public float y;
	}

	/**
	 * One row of the page table; loadFromCursor fills only pageResource and thumbnailResource.
	 */
	public static final class Page {
		static final String COL_PAGEHEIGHT = "page_height";
		static final String COL_PAGEINDEX = "page_index";
		static final String COL_PAGERESOURCE = "page_resource";
		static final String COL_PAGEWIDTH = "page_width";
		static final String COL_THUMBNAILRESOURCE = "thumbnail_resource";
		public long pageIndex;
		public String pageResource;
		public String thumbnailResource;

		public static final Page loadFromCursor(Cursor cursor) {

			final Page p = new Page();

			p.pageResource = cursor.getString(cursor.getColumnIndex(COL_PAGERESOURCE));
			p.thumbnailResource = cursor.getString(cursor.getColumnIndex(COL_THUMBNAILRESOURCE));

			return p;
		}
	}

	public static final class Text {
		static final String COL_PAGETEXT = "page_text";
		public long pageId;
		public String pageText;
		public long publicationId;

		/**
		 * Reads the page text together with its page and publication ids, using the shared column
		 * names declared on the outer class.
		 */
		public static final Text loadFromCursor(Cursor cursor) {

			final Text t = new Text();

			t.pageText = getString(cursor, COL_PAGETEXT);
			t.pageId = getLong(cursor, COL_PAGEID);
			t.publicationId = getLong(cursor, COL_PUBLICATIONID);

			return t;
		}
	}

	/**
	 * Column names shared by several tables, used by the nested loaders and by the page filters in
	 * the queries below.
	 */
	static final String COL_PAGEID = "page_id";

	static final String COL_PUBLICATIONID = "publication_id";

	private SQLiteDatabase database;

	public JpgBookDatabase(String database) {
		// Opened read-only and without localized collators, so nothing here writes to the file.
		this.database = SQLiteDatabase.openDatabase(database, null,
				SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}

	/**
	 * Returns every annotation row whose page_id equals the given number, passed as a bound string
	 * argument; the list is empty when none match.
	 */
	public List<Annotation> getAnnotations(int page) {
		final List<Annotation> annotations = new ArrayList<Annotation>();
		final Cursor c = database.query(TABLE_ANNOTATIONS, null, "page_id= ?",
				new String[] { Integer.toString(page) }, null, null, null);
		Log.d(TAG, "Got " + c.getCount() + " annotations");

		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {

				final Annotation a = Annotation.loadFromCursor(c);
				annotations.add(a);
				c.moveToNext();
			}
		}
		c.close();

		return annotations;
	}

	/**
	 * Returns all page rows in the order SQLite yields them, since no ordering is requested.
	 */
	public List<Page> getPages() {
		final List<Page> pages = new ArrayList<Page>();
		final Cursor c = database.query(TABLE_PUBLICATIONPAGE, null, null, null, null, null, null);
		Log.d(TAG, "Got " + c.getCount() + " pages");

		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {

				final Page p = Page.loadFromCursor(c);
				pages.add(p);
				c.moveToNext();
			}
		}
		c.close();

		return pages;
	}

	/**
	 * Returns the text of the first row matching page_id, or null when there is none; any further
	 * matches are ignored.
	 */
	public String getText(int page) {
		final Cursor c = database.query(TABLE_PUBLICATIONTEXT, null, "page_id= ?",
				new String[] { Integer.toString(page) }, null, null, null);
		Log.d(TAG, "Got " + c.getCount() + " annotations");

		String text;

		if (!c.moveToFirst() || c.isAfterLast()) {
			text = null;
		} else {
			text = c.getString(c.getColumnIndex(Text.COL_PAGETEXT));
		}
		c.close();

		return text;
	}

	/**
	 * Closes the shared handle that every query method uses.
	 */
	public void close() {
		database.close();
	}

	/**
	 * Builds the table of contents from every bookmark row: page_id becomes the entry's page
	 * number and bookmark_text its label.
	 */
	public TOC getTOC() {
		final TOC toc = new TOC();
		toc.pages = new ArrayList<TOC.PageDescription>();
		final Cursor c = database.query(TABLE_PUBLICATIONBOOKMARKS, null, null, null, null, null, null);
		Log.d(TAG, "Got " + c.getCount() + " bookmarks");

		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {

				final TOC.PageDescription pd = new TOC.PageDescription();
				pd.page = c.getInt(c.getColumnIndex(COL_PAGEID));
				pd.content = c.getString(c.getColumnIndex("bookmark_text"));

				toc.pages.add(pd);

				c.moveToNext();
			}
		}
		c.close();
		return toc;
	}

}
