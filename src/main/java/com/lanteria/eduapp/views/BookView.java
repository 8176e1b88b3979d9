/*
 * A shelf tile for one book, showing the cover, title, publication date, a shortened description,
 * and buttons whose labels depend on availability and DRM status. Touches are hit-tested in screen
 * coordinates against child views, and the chosen Which is stored for the owner to read through
 * getWhich after a click. The appsetting_usinghtmlpdfdownload flag is read once in the
 * constructor. It switches the tile between a single download/read button and separate read-online
 * and PDF buttons. The static downloadCover stores a missing cover in the data directory, and
 * setBook later reads it from there through BitmapCache.
 */
package com.lanteria.eduapp.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanteria.eduapp.BitmapCache;
import com.lanteria.eduapp.LanteriaApp;

import java.io.File;

import library.bookreader.R;
import library.bookreader.api.model.Product;
import library.bookreader.drm.DRMProvider;
import library.bookreader.utils.HttpUtils;

public class BookView extends LinearLayout {

	private static final String TAG = BookView.class.getCanonicalName();

	public enum Which {
		Download,
		ReadOnline,
		DownloadPDF
	}

	/**
	 * The child's drawing rect is shifted by its getLocationOnScreen position so it can be
	 * compared with raw event coordinates. outRect and location are reused on every call instead
	 * of being allocated per event.
	 */
	private boolean inViewBounds(View view, int x, int y) {
		view.getDrawingRect(outRect);
		view.getLocationOnScreen(location);
		outRect.offset(location[0], location[1]);
		return outRect.contains(x, y);
	}

	private Rect outRect = new Rect();
	private int[] location = new int[2];

	/**
	 * Only touches inside an action child reach View's default handling, which can fire the click
	 * listener. All other touches are consumed with true and produce no click. In HTML+PDF mode,
	 * both the cover and the read-online button select ReadOnline; otherwise, the cover and the
	 * main button select Download.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (htmlpluspdf) {
			if (inViewBounds(cover, (int) event.getRawX(), (int) event.getRawY())) {
				which = Which.ReadOnline;
				return super.onTouchEvent(event);
			} else if (inViewBounds(readOnline, (int) event.getRawX(), (int) event.getRawY())) {
				which = Which.ReadOnline;
				return super.onTouchEvent(event);
			} else if (inViewBounds(downloadPdf, (int) event.getRawX(), (int) event.getRawY())) {
				which = Which.DownloadPDF;
				return super.onTouchEvent(event);
			}
		} else {
			if (inViewBounds(cover, (int) event.getRawX(), (int) event.getRawY())) {
				which = Which.Download;
				return super.onTouchEvent(event);
			} else if (inViewBounds(downloadReadButton, (int) event.getRawX(), (int) event.getRawY())) {
				which = Which.Download;
				return super.onTouchEvent(event);
			}
		}

		return true;
	}

	private final boolean htmlpluspdf;
	/**
	 * Stays null until the first touch that lands on an action area.
	 */
	private Which which;

	private ImageView cover;
	private Button downloadReadButton;
	private Button readOnline;
	private Button downloadPdf;
	private TextView txt_pub_date;
	private TextView txt_book_name;
	private TextView description;

	private FrameLayout sep;

	public BookView(Context context) {
		super(context);

		inflate(context, R.layout.view_bookview, this);

		cover = (ImageView) findViewById(R.id.issue_img);
		downloadReadButton = (Button) findViewById(R.id.download_btn);
		readOnline = (Button) findViewById(R.id.bookview_readonline);
		downloadPdf = (Button) findViewById(R.id.bookview_downloadpdf);
		txt_pub_date = (TextView) findViewById(R.id.issue_date);
		txt_book_name = (TextView) findViewById(R.id.issue_title);
		description = (TextView) findViewById(R.id.description);

		htmlpluspdf = Boolean.parseBoolean(context.getString(R.string.appsetting_usinghtmlpdfdownload));
		if (htmlpluspdf) {
			downloadReadButton.setVisibility(View.GONE);
			readOnline.setVisibility(View.VISIBLE);
			downloadPdf.setVisibility(View.VISIBLE);
		}

		sep = (FrameLayout) findViewById(R.id.bookview_sep);
	}

	public void setBook(Product book, String inappPrice, DRMProvider drmProvider, boolean owned) {

		// When available() is false, owned books get the download label. Other books get a label
		// chosen by DRM status: download, login, or the in-app price text. When available() is
		// true, the read label is always shown.
		if (!book.available()) {
			if (owned) {
				downloadReadButton.setText(getContext().getString(R.string.issue_download_btn));
			} else {
				switch (drmProvider.getBookStatus(book)) {
				case FREE:
					downloadReadButton.setText(getContext().getString(R.string.issue_download_btn));
					break;
				case NEEDSLOGIN:
					downloadReadButton.setText(getContext().getString(R.string.login));
					break;
				case NEEDSPURCHASE:
					downloadReadButton.setText(inappPrice);
					break;
				case OWNED:
					downloadReadButton.setText(getContext().getString(R.string.issue_download_btn));
					break;
				}
			}
		} else {
			downloadReadButton.setText(getContext().getString(R.string.issue_read_btn));
		}

		// This path must match where downloadCover saves the file: the data directory plus
		// getCoverName(). Without a cached bitmap, the title is shown only when ref is non-empty.
		Bitmap coverbm = BitmapCache.get(LanteriaApp.getDataDirectory() + "/" + book.getCoverName());
		if (coverbm != null) {
			cover.setImageBitmap(coverbm);
		} else {
			txt_book_name.setVisibility(TextUtils.isEmpty(book.ref) ? View.GONE : View.VISIBLE);
		}

		txt_book_name.setText(book.ref);
		txt_pub_date.setText(book.pub_date);
		txt_pub_date.setVisibility(!TextUtils.isEmpty(book.pub_date) ? View.VISIBLE : View.GONE);

		String descriptionHtml = book.desc;
		boolean boldOpen = false;
		if (descriptionHtml != null) {
			// Each "//b1" marker alternately opens and closes bold. For example, "a//b1x//b1b"
			// becomes "a<b>x</b>b". An odd number of markers leaves a final <b> open.
			while (descriptionHtml.contains("//b1")) {
				if (boldOpen) {
					descriptionHtml = descriptionHtml.replaceFirst("//b1", "</b>");
					boldOpen = false;
				} else {
					descriptionHtml = descriptionHtml.replaceFirst("//b1", "<b>");
					boldOpen = true;
				}
			}
			// The regex matches a literal backslash followed by n, not a newline character. Each
			// match becomes <br>, and one trailing <br> is then removed.
			descriptionHtml = descriptionHtml.replaceAll("\\\\n", "<br>");
			if (descriptionHtml.endsWith("<br>")) {
				descriptionHtml = descriptionHtml.substring(0, descriptionHtml.length() - 4);
			}
			// The 64-character limit is measured on the marked-up string, tags included. For
			// example, a 100-character string becomes its first 64 characters plus "...".
			if (descriptionHtml.length() > 64) {
				descriptionHtml = descriptionHtml.substring(0, 64) + "...";
			}
		}
		Spanned text = descriptionHtml != null ? Html.fromHtml(descriptionHtml) : null;
		description.setText(text);
	}

	public Which getWhich() {
		return which;
	}

	public static void downloadCover(Product book) {

		// Books with no image location are skipped without any download.
		if ((book == null) || (book.image == null) || (book.image.loc == null)) {
			return;
		}

		File coverFile = new File(LanteriaApp.getDataDirectory(), book.getCoverName());
		File dir = coverFile.getParentFile();
		// The parent directory is created before the download so the target file can be written. A
		// cover that already exists is never fetched again.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		if (!coverFile.exists()) {
			HttpUtils.downloadFile(book.image.loc, coverFile);
		}

	}

}
