/*
 * A reader navigation bar with first, previous, next and last page buttons plus a thumbnail
 * toggle, all forwarded to one Listener. When appsetting_hidereadernavcontrols is true, the page
 * buttons are hidden and get no click handlers; the thumbnail toggle is wired in both cases.
 * Clicks that happen before setListener is called are ignored. The exception is the thumbnail,
 * which still flips its open state.
 */
package com.lanteria.eduapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import library.bookreader.R;

public class ReaderNavBarView extends RelativeLayout {

	public ReaderNavBarView(Context context) {
		super(context);
		init(context);
	}

	public ReaderNavBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ReaderNavBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Open state of the thumbnail strip as this view sees it. It starts false and changes only
	 * when the thumbnail in this view is clicked.
	 */
	private boolean open = false;

	private Listener listener;

	public interface Listener {
		void goToFirstPage();

		void goToPreviousPage();

		void goToNextPage();

		void goToLastPage();

		void onThumbnailsChange(boolean open);
	}

	private ImageButton first_page, last_page, next_page, previous_page = null;

	private void init(Context context) {

		inflate(context, R.layout.snippet_readernavbar, this);

		// Boolean.parseBoolean returns true only for "true" in any letter case, so any other value
		// keeps the page controls visible.
		boolean hideNavControls = Boolean.parseBoolean(context.getString(R.string.appsetting_hidereadernavcontrols));

		first_page = (ImageButton) findViewById(R.id.readernavbar_goto_first_page);
		last_page = (ImageButton) findViewById(R.id.readernavbar_goto_last_page);
		next_page = (ImageButton) findViewById(R.id.readernavbar_next_page_btn);
		previous_page = (ImageButton) findViewById(R.id.readernavbar_previous_page_btn);

		if (hideNavControls) {
			first_page.setVisibility(View.GONE);
			last_page.setVisibility(View.GONE);
			next_page.setVisibility(View.GONE);
			previous_page.setVisibility(View.GONE);
		} else {
			first_page.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.goToFirstPage();
					}
				}
			});

			next_page.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.goToNextPage();
					}
				}
			});

			previous_page.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.goToPreviousPage();
					}
				}
			});

			last_page.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.goToLastPage();
					}
				}
			});
		}
	
		ImageView thumbnail = (ImageView) findViewById(R.id.readernavbar_thumbnail);
		thumbnail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The state is toggled before the listener is notified, so the listener receives
				// the new state: the first click passes true and the second passes false.
				open = !open;
				if (listener != null) {
					listener.onThumbnailsChange(open);
				}
			}
		});
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

}
