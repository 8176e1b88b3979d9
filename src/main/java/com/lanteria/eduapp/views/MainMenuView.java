/*
 * Popup menu content for the bookshelf screen. Its entries open an in-app web page, start a
 * feedback email, show the terms, open the terms URL in a browser, or sign the user out. Labels
 * come from appsetting_items and action codes from appsetting_itemids, paired by position through
 * the adapter's getItemId. This means the click handler switches on the resource code, not on the
 * row index. setPopUpWindow must be called before any click, because every completed action ends
 * by dismissing that window.
 */
package com.lanteria.eduapp.views;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.lanteria.eduapp.ConnectionDetector;
import com.lanteria.eduapp.activities.AboutUs;
import com.lanteria.eduapp.activities.BookShelfActivity;
import com.lanteria.eduapp.activities.TermsConditions;
import com.lanteria.eduapp.api.API;
import com.lanteria.eduapp.dialogs.CheckConnectionDialog;

import library.bookreader.R;
import library.bookreader.utils.EmailUtils;

public class MainMenuView extends LinearLayout {

	public MainMenuView(final BookShelfActivity context) {
		super(context);
		init(context);
	}

	private PopupWindow pw;

	public void setPopUpWindow(PopupWindow pw) {
		this.pw = pw;
	}

	private void init(final BookShelfActivity context) {

		inflate(context, R.layout.popup_menu, this);

		ListView popup_list = (ListView) findViewById(R.id.popup_list);

		String[] list_item = getResources().getStringArray(
				R.array.appsetting_items);
		// This array needs at least as many entries as appsetting_items, since getItemId indexes
		// it by row position. For example, items {"About","Help"} with ids {0,3} make the second
		// row run the Help case.
		final int[] itemIds = getResources().getIntArray(
				R.array.appsetting_itemids);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				R.layout.listview_row, R.id.settingsmenutext, list_item) {
			@Override
			public long getItemId(int position) {
				return itemIds[position];
			}
		};
		popup_list.setAdapter(adapter);

		popup_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
			
				// Any id outside 0 to 6 throws IllegalStateException, so the id array may contain
				// only these codes.
				switch ((int) id) {
				
				case 0: // About us
				
					// The About, Help and Imprint entries check connectivity first and show
					// CheckConnectionDialog when offline. Feedback, the terms entries and sign-out
					// do not check.
					if (ConnectionDetector.isConnectedToInternet(context)) {
						Intent intent = new Intent(context, AboutUs.class);
						intent.putExtra(AboutUs.EXTRA_URL, context.getString(R.string.appsetting_abouturl));
						context.startActivity(intent);
					} else {
						new CheckConnectionDialog(context).show();
					}
					break;
					
				case 1: // Customer Feedback
					
					EmailUtils.initShareIntent(context, context.getString(R.string.appsetting_customerfeedbackemail), "gmail");
				
					break;
					
				case 2: // Terms and Condition
				
					// Boolean.parseBoolean returns true only for "true" in any letter case. Any
					// other value shows the terms URL in AboutUs instead of the TermsConditions
					// screen.
					boolean termsInAssets = Boolean.parseBoolean(context.getString(R.string.appsetting_termsinassets));
					if (termsInAssets) {
						Intent intent = new Intent(context, TermsConditions.class);
						context.startActivity(intent);
					} else {
						Intent intent = new Intent(context, AboutUs.class);
						intent.putExtra(AboutUs.EXTRA_URL, context.getString(R.string.appsetting_termsurl));
						context.startActivity(intent);
					}
				
					break;
					
				case 3: // Help
					
					if (ConnectionDetector.isConnectedToInternet(context)) {
						Intent intent = new Intent(context, AboutUs.class);
						intent.putExtra(AboutUs.EXTRA_URL, context.getString(R.string.appsetting_helpurl));
						context.startActivity(intent);
					} else {
						new CheckConnectionDialog(context).show();
					}
					break;
					
				case 4: // IMPRINT
					
					if (ConnectionDetector.isConnectedToInternet(context)) {
						Intent intent = new Intent(context, AboutUs.class);
						intent.putExtra(AboutUs.EXTRA_URL, context.getString(R.string.appsetting_imprinturl));
						context.startActivity(intent);
					} else {
						new CheckConnectionDialog(context).show();
					}
					break;
					
				case 5: // Sign out
				
					API.logout();
					Toast.makeText(getContext(), R.string.loggedout, Toast.LENGTH_SHORT).show();
					context.invalidateLibrary();
					break;
					
				case 6: // Terms page in the external browser
					
					Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					browserIntent.setData(Uri.parse(context.getString(R.string.appsetting_termsurl)));
					context.startActivity(browserIntent);
					break;
					
				default:
					throw new IllegalStateException();
				}
				
				// This is reached only after a case finishes without throwing, so the default case
				// leaves the popup open.
				pw.dismiss();
			}
		});
	}
}
