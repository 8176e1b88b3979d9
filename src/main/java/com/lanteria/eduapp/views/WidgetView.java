/*
 * A horizontal bar inflated from view_widget whose five buttons all send their clicks to onClick,
 * which maps the pressed view's id to one Listener method. The owner must call setListener before
 * any button can be pressed, since onClick calls the listener directly.
 */
package com.lanteria.eduapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import library.bookreader.R;

/**
 * The bar above an issue read online: share on Twitter or Facebook, share by e-mail, copy the
 * page link, go home.
 */
public class WidgetView extends LinearLayout implements View.OnClickListener {

	public interface Listener {
		void onTwitterClicked();

		void onFacebookClicked();

		void onEmailClicked();

		void onLinkClicked();

		void onHomeClicked();
	}

	private Listener listener;

	public WidgetView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(HORIZONTAL);
		setBackgroundResource(R.color.bar);
		// Inflating into this view makes the layout's buttons its children, so the findViewById
		// calls below find them.
		inflate(context, R.layout.view_widget, this);

		findViewById(R.id.widget_twitter).setOnClickListener(this);
		findViewById(R.id.widget_facebook).setOnClickListener(this);
		findViewById(R.id.widget_email).setOnClickListener(this);
		findViewById(R.id.widget_link).setOnClickListener(this);
		findViewById(R.id.widget_home).setOnClickListener(this);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		// A view with none of the five ids falls through every branch and is ignored.
		int id = v.getId();
		if (id == R.id.widget_twitter) {
			listener.onTwitterClicked();
		} else if (id == R.id.widget_facebook) {
			listener.onFacebookClicked();
		} else if (id == R.id.widget_email) {
			listener.onEmailClicked();
		} else if (id == R.id.widget_link) {
			listener.onLinkClicked();
		} else if (id == R.id.widget_home) {
			listener.onHomeClicked();
		}
	}
}
