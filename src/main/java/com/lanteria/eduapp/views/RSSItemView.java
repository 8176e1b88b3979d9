/*
 * Shows one RSS item as its title, its description rendered from HTML, and its publication time in
 * the device's long date format and time format.
 */
package com.lanteria.eduapp.views;

import android.content.Context;
import android.text.Html;
import android.text.format.DateFormat;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanteria.eduapp.rss.RSS;

import library.bookreader.R;

public class RSSItemView extends LinearLayout {

	private TextView title, description, date;

	public RSSItemView(Context context) {
		super(context);

		inflate(context, R.layout.view_rssitem, this);

		title = (TextView) findViewById(R.id.rssitem_title);
		description = (TextView) findViewById(R.id.rssitem_description);
		date = (TextView) findViewById(R.id.rssitem_date);

	}

	public void setItem(RSS.Channel.Item item) {

		title.setText(item.title);

		description.setText(Html.fromHtml(item.description));

		// Date and time are formatted separately using the user's locale settings and joined with
		// a single space.
		date.setText(DateFormat.getLongDateFormat(getContext()).format(item.getPubDate()) + " " + DateFormat.getTimeFormat(getContext()).format(item.getPubDate()));

	}

}
