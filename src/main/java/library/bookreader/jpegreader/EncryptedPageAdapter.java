/*
 * Supplies page bitmaps, thumbnail paths, link areas, page text, search and a table of contents to
 * JpegReaderView from a JpgBookDatabase. The constructor finds the database in the book's first
 * subfolder and builds matching page and thumbnail path lists from it. getPageBitmap decrypts .ejp
 * files through CryptoUtils or reads other files as they are, decodes them, and keeps the two most
 * recent bitmaps. Other lookups go to the database, changing 0-based adapter indexes into 1-based
 * page numbers, and close releases it.
 */
package library.bookreader.jpegreader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import library.bookreader.api.model.TOC;

import org.apache.commons.io.filefilter.DirectoryFileFilter;

/**
 * Provides pages, and possibly thumbnails, from sqlite database.
 *
 */
public class EncryptedPageAdapter implements JpegReaderView.PageAdapter {
	private static final String TAG = EncryptedPageAdapter.class
			.getCanonicalName();

	private List<String> pages = new ArrayList<String>();
	private List<String> thumbs = new ArrayList<String>();
	private JpgBookDatabase db;
	private LruCache<String, Bitmap> cache;
	private final Context context;

	public EncryptedPageAdapter(Context context, File bookDirectory) {
		// With the default entry size of 1, this holds at most two decoded pages.
		cache = new LruCache<String, Bitmap>(2);
		this.context = context;
		File[] dirs = bookDirectory.listFiles((FileFilter) DirectoryFileFilter.DIRECTORY);
		if (dirs != null) {
			File directory = dirs[0];

			File[] files = directory.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.isFile() && pathname.getName().endsWith(".db");
				}
			});
			
			if(files == null) {
				throw new RuntimeException("root dir contains db files");
			}
			// Exactly one .db file is required; zero or several throw.
			if(files.length == 1) {
				db = new JpgBookDatabase(files[0].getAbsolutePath());
				
				List<JpgBookDatabase.Page> pages = db.getPages();
				for (JpgBookDatabase.Page p : pages) {
					// Page and thumbnail lists are filled together, so index i refers to the same
					// page in both.
					this.pages.add(new File(directory, p.pageResource)
							.getAbsolutePath());
					thumbs.add(new File(directory, p.thumbnailResource)
							.getAbsolutePath());
				}
			} else {
				throw new RuntimeException("Found "+files.length +" db files!");
			}
			
		}
	}

	@SuppressLint("NewApi")
	private Bitmap decryptAndDecode(String path) {
		long start = System.currentTimeMillis();
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			options.inPreferQualityOverSpeed = true;
		}
		// Turning off density scaling keeps the decoded bitmap at the image's own pixel size.
		options.inScaled = false;

		try {
			byte[] decrypted;
			File file = new File(path);

			if (path.endsWith(".ejp")) {
				// the key is the first 16 characters of this string
				decrypted = CryptoUtils.decrypt("PAGE_ENCRYPTION_KEY_PLACEHOLDER"
						.substring(0, 16), file);
			} else {
				// Unencrypted pages are read whole into a buffer sized to the file's length.
				decrypted = new byte[(int) file.length()];
				FileInputStream fis = new FileInputStream(file);
				fis.read(decrypted);
				fis.close();

			}
			Bitmap bm = BitmapFactory.decodeByteArray(decrypted, 0,
					decrypted.length, options);

			long end = System.currentTimeMillis();
			Log.d(TAG, "took " + (end - start) + "ms");
			return bm;
		} catch (Exception e) {
			// Any read, decryption or decoding error comes back to the caller as an unchecked
			// exception.
			throw new RuntimeException(e);
		}
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	public String[] getThumbs() {
		return thumbs.toArray(new String[0]);
	}

	public String getThumb(int page) {
		return thumbs.get(page);
	}

	@Override
	public Bitmap getPageBitmap(int page) {
		// The cache key is the page path, so repeat calls for a page avoid decryption while it is
		// still one of the two kept.
		Bitmap bm = cache.get(pages.get(page));
		if (bm == null) {
			bm = decryptAndDecode(pages.get(page));
			if (bm != null) {
				cache.put(pages.get(page), bm);
			}
		}
		return bm;
	}

	@Override
	public PageMetaData getPageMetaData(int page) {
		PageMetaData meta = new PageMetaData();
		// Adapter page 0 is database page 1.
		List<JpgBookDatabase.Annotation> ann = db.getAnnotations(page + 1);
		for (JpgBookDatabase.Annotation a : ann) {
	        // Width and height become right and bottom edges; for x=10, width=5.7 the right edge
	        // is (int)15.7 = 15.
	        meta.addLink((int) a.x, (int) a.y, (int) (a.x + a.width), (int) (a.y + a.height), a.target);
        }

		return meta;
	}
	
	public List<Integer> search(String term) {
		List<Integer> results = new ArrayList<Integer>();
		for(int i=0;i<getCount();i++) {
			String text = db.getText(i+1);
			// Matching is case-sensitive, and the results are 0-based adapter indexes.
			if(text != null && text.contains(term)) {
				results.add(i);
			}
		}
		return results;
	}
	
	public String getPageText(int page) {
		return db.getText(page+1);
	}
	
	public TOC getTOC() {
		return db.getTOC();
	}

	/**
	 * The adapter can't serve metadata, text, search or the table of contents after this call.
	 */
	public void close() {
		db.close();
	}

}
