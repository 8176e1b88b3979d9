/*
 * Shows a book one HTML file at a time in a WebView, with previous and next buttons, a page-number
 * label and text-size controls. onCreate reads the book and an optional start index from the
 * launching intent, wires the buttons, then loads the first page. Every page change goes through
 * loadPage, which clamps the index, skips entries with empty paths and keeps page and shownPage in
 * step. A double tap anywhere enlarges text like the plus button, and back returns the current
 * index to the caller as a result.
 */
package com.lanteria.eduapp.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebSettings.TextSize;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import library.bookreader.R;
import library.bookreader.api.model.Product;

public class HTMLReaderActivity extends BaseActivity {
	public static final String EXTRA_BOOK = "book";

	// optional
	public static final String EXTRA_CURRENTPAGE = "page";

	private TextView pageNumber;
	private WebView wv;
	/**
	 * page is the index the buttons move; shownPage is the last index actually loaded, the
	 * fallback when skipping missing pages runs past either end.
	 */
	private int page = 0;
	private int shownPage = 0;
	private List<String> pages;
	private GestureDetectorCompat gestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		gestureDetector = new GestureDetectorCompat(this,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onDoubleTap(MotionEvent e) {
						zoomIn();

						return true;
					}
				});

		setContentView(R.layout.activity_htmlreader);

		if (!BookShelfActivity.showTopLogo(this)) {
			findViewById(R.id.htmlreader_logo).setVisibility(View.GONE);
		}

		Intent i = getIntent();

		// read book from intent
		Product book = (Product) i.getSerializableExtra(EXTRA_BOOK);
		if (book == null) {
			throw new IllegalStateException("you must pass the book");
		}

		if (i.hasExtra(EXTRA_CURRENTPAGE)) {
			// A present but non-int extra yields -1 here; loadPage clamps it to 0 before any page
			// is read.
			page = i.getIntExtra(EXTRA_CURRENTPAGE, -1);
			shownPage = page;
		}

		pages = book.getHtmlPages();

		ImageButton textSizeMinus = (ImageButton) findViewById(R.id.htmlreader_textminus), textSizePlus = (ImageButton) findViewById(R.id.htmlreader_textplus);
		wv = (WebView) findViewById(R.id.htmlreader_webview);
		ImageButton prev = (ImageButton) findViewById(R.id.htmlreader_prev);
		pageNumber = (TextView) findViewById(R.id.htmlreader_page);
		ImageButton next = (ImageButton) findViewById(R.id.htmlreader_next);

		textSizeMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			@SuppressLint("NewApi")
			public void onClick(View v) {
				WebSettings ws = wv.getSettings();

				// On newer platforms text zoom is a percentage lowered by 10 per tap, and a step
				// that would reach 50 or below is dropped, so from 100 the taps go 90, 80, 70, 60
				// and stop there; older platforms step down the TextSize enum, where SMALLEST has
				// no case and stays unchanged.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					int zoom = ws.getTextZoom();
					zoom -= 10;

					if (zoom > 50) {
						ws.setTextZoom(zoom);
					}
				} else {
					TextSize ts = ws.getTextSize();

					switch (ts) {
					case LARGER:
						ts = TextSize.NORMAL;
						break;
					case LARGEST:
						ts = TextSize.LARGER;
						break;
					case NORMAL:
						ts = TextSize.SMALLER;
						break;
					case SMALLER:
						ts = TextSize.SMALLEST;
						break;
					}

					ws.setTextSize(ts);
				}
			}
		});

		textSizePlus.setOnClickListener(new View.OnClickListener() {
			@Override
			@SuppressLint("NewApi")
			public void onClick(View v) {
				zoomIn();
			}
		});

		prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Index 0 is the first page, so prev does nothing there; loadPage(true) skips
				// missing entries toward the start.
				if (page != 0) {
					page--;

					loadPage(true);
				}
			}
		});

		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Next stops at the last index; loadPage(false) skips missing entries toward the
				// end.
				if ((page + 1) != pages.size()) {
					page++;

					loadPage(false);
				}
			}
		});

		loadPage(false);
	}

	private void updatePageNumber() {
		// The label is 1-based, so index 0 shows as "1".
		pageNumber.setText(String.format("%d", page + 1));
	}

	private synchronized void loadPage(boolean backward) {
		// Clamps into 0..size-1, so in a 10-page book a start index of -1 becomes 0 and 99 becomes
		// 9.
		page = Math.min(Math.max(0, page), pages.size() - 1);

		String pagePath = pages.get(page);

		// An empty path marks a missing page: the index moves one step in the travel direction and
		// the method recurses. With entries a, empty, c, next from 0 reaches 1 and then loads c at
		// 2; with a, b, empty, next from 1 runs past the end and page falls back to 1, leaving b
		// on screen.
		if (TextUtils.isEmpty(pagePath)) {
			// route around missing pages

			if (backward) {
				page--;
			} else {
				page++;
			}

			// pages at either end may be missing; past either end the
			// page shown last stays
			if (page >= 0 && page < pages.size()) {
				// recurse
				loadPage(backward);
			} else {
				page = shownPage;
			}
		} else {
			// Entries are used as local file paths; shownPage and the label change only once a
			// page is really loaded, so after loadPage returns page equals shownPage.
			wv.loadUrl("file://" + pages.get(page));
			shownPage = page;

			updatePageNumber();
		}
	}

	@Override
	public void onBackPressed() {
		Intent data = new Intent();

		// pass new page number back to invoker
		data.putExtra(EXTRA_CURRENTPAGE, page);

		// Setting the result before finish lets the caller reopen the book at this index.
		setResult(RESULT_OK, data);

		finish();
	}

	@SuppressLint("NewApi")
	private void zoomIn() {
		WebSettings ws = wv.getSettings();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			int zoom = ws.getTextZoom();
			// Zoom rises by 10 only while the result stays under 200, so from 100 it climbs to 190
			// and stays there; on older platforms LARGEST has no case and is left unchanged.
			if (zoom + 10 < 200) {
				zoom += 10;
			}

			ws.setTextZoom(zoom);
		} else {
			TextSize ts = ws.getTextSize();

			switch (ts) {
			case SMALLEST:
				ts = TextSize.SMALLER;
				break;
			case SMALLER:
				ts = TextSize.NORMAL;
				break;
			case NORMAL:
				ts = TextSize.LARGER;
				break;
			case LARGER:
				ts = TextSize.LARGEST;
				break;
			}

			ws.setTextSize(ts);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every touch before the views do, so a double tap zooms even over the
		// WebView; its return value is ignored and the event is still dispatched as usual.
		gestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
}
