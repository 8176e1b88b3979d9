/*
 * Each show starts a background fetch of the feed at appsetting_rssurl, parses it with simple-xml
 * and, back on the main thread, lists the items through RSSItemView rows. Until that finishes, and
 * when it fails, the list's empty view is what the user sees.
 */
package com.lanteria.eduapp.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanteria.eduapp.rss.RSS;
import com.lanteria.eduapp.views.RSSItemView;

import org.simpleframework.xml.core.Persister;

import library.bookreader.R;
import library.bookreader.utils.HttpUtils;

/**
 * The publisher's news feed (appsetting_rssurl), loaded off the main thread and listed item by
 * item.
 */
public class RSSDialog extends Dialog {

	private final ListView list;
	private final TextView empty;

	public RSSDialog(Context context) {
		super(context);
		setTitle(R.string.rss);
		setContentView(R.layout.dialog_rss);
		list = (ListView) findViewById(R.id.rss_list);
		empty = (TextView) findViewById(R.id.rss_empty);
		list.setEmptyView(empty);
	}

	@Override
	public void show() {
		super.show();

		new AsyncTask<Void, Void, RSS>() {
			@Override
			protected RSS doInBackground(Void... params) {
				String xml = HttpUtils.doHttpGet(getContext().getString(R.string.appsetting_rssurl));
				if (xml == null)
					return null;
				try {
					// The false turns strict mode off, so elements the RSS classes do not name are
					// skipped.
					return new Persister().read(RSS.class, xml, false);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(RSS rss) {
				// A failed fetch and a failed parse both land here and put the no-internet text in
				// the empty view.
				if (rss == null) {
					empty.setText(R.string.nointernet);
					return;
				}
				// An empty item list leaves the empty view showing with its layout text.
				list.setAdapter(new ArrayAdapter<RSS.Channel.Item>(getContext(), 0, rss.channel.items) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						// A recycled row is reused only when it is an RSSItemView; otherwise a new
						// one is made.
						RSSItemView view = convertView instanceof RSSItemView
								? (RSSItemView) convertView : new RSSItemView(getContext());
						view.setItem(getItem(position));
						return view;
					}
				});
			}
		}.execute();
	}
}
