/*
 * Opens the URL given in the intent in a JavaScript-enabled WebView and, when the intent asks,
 * shows a sharing widget whose buttons build a link to the page being read. The page number comes
 * from an asynchronous round trip: callGetPage stores a callback and injects script that alerts a
 * marked string holding the page's current URL, and onJsAlert parses a number out of that URL and
 * hands it to the stored callback. Every alert is logged and confirmed without showing a dialog.
 */
package com.lanteria.eduapp.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lanteria.eduapp.views.WidgetView;

import java.util.List;

import library.bookreader.R;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends BaseActivity {
	private static final String TAG = WebViewActivity.class.getCanonicalName();
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_DISPLAYWIDGET = "displaywidget";

	private WebView webView;

	/**
	 * Appends the number as a pn query parameter, so "book/index.html" with page 5 becomes
	 * "book/index.html?pn=5"; query parameters already present are kept.
	 */
	private static String createPageLink(String url, int pageNumber) {
		return Uri.parse(url).buildUpon()
				.appendQueryParameter("pn", Integer.toString(pageNumber))
				.build().toString();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_webview);

		webView = (WebView) findViewById(R.id.webview_webview);
		WidgetView widget = (WidgetView) findViewById(R.id.webview_widget);

		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setJavaScriptEnabled(true);

		Intent i = getIntent();

		final String title = i.getStringExtra(EXTRA_TITLE);
		final String pageURL = i.getStringExtra(EXTRA_URL);

		webView.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.NORMAL);
		// Loaded pages see this fixed user-agent string instead of the WebView default.
		webView.getSettings().setUserAgentString("FVXHTML5Offline/1.0 (Android)");
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		webView.setWebViewClient(new WebViewClient());

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				// log every message the page shows through an alert
				Log.d(TAG, message);

				// if the JS returns the correct signal for CurrentPage, call the instance method
				if (message.startsWith("getcurrentpage*")) {
					Log.d(TAG, "got current page");

					// Stripping the marker leaves the URL; replaceFirst takes a regular
					// expression, hence the escaped asterisk.
					String pageurl = message.replaceFirst("getcurrentpage\\*", "");

					Uri pageuri = Uri.parse(pageurl);

					// The last path segment is split on underscores: "issue_12.jpg" gives 12 from
					// its last part, while "issue_12_large.png" fails there and falls back to 12
					// from the second-to-last part.
					String[] parts = pageuri.getLastPathSegment().split("_");

					// A segment without an underscore yields no number and leaves any pending
					// callback in place.
					if (parts.length >= 2) {
						int pageNo;

						try {
							pageNo = Integer
									.parseInt(parts[parts.length - 1]
											.replaceFirst(".jpg", ""));
						} catch (NumberFormatException e) {
							// page urls not ending in a page number carry it
							// in the second-to-last part
							try {
								pageNo = Integer
										.parseInt(parts[parts.length - 2]);
							} catch (NumberFormatException e1) {
								// no page number: the request stays unanswered
								result.confirm();
								return true;
							}
						}

						// only a pending request is answered, and only once
						if (currentPageCallBack != null) {
							currentPageCallBack.onPageNumberReturned(pageNo);
						}

						// Clearing the callback makes later alerts carrying a page URL do nothing
						// until callGetPage sets a new one.
						currentPageCallBack = null;
					}
				}

				// Confirming and returning true stops the WebView from showing its own alert
				// dialog.
				result.confirm();
				return true;
			}
		});

		webView.loadUrl(pageURL);

		if (getIntent().getBooleanExtra(EXTRA_DISPLAYWIDGET, false)) {
			// set up listener to widget
			widget.setListener(new WidgetView.Listener() {
				@Override
				public void onTwitterClicked() {
					callGetPage(new GetPageCallBack() {
						@Override
						public void onPageNumberReturned(int pagenumber) {
							Intent shareIntent = new Intent(
									Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent
									.putExtra(
											Intent.EXTRA_TEXT,
											"Take a look at this SPRINGnews issue: "
													+ title
													+ " "
													+ createPageLink(pageURL,
															pagenumber));
							PackageManager pm = getPackageManager();
							List<ResolveInfo> activityList = pm
									.queryIntentActivities(shareIntent, 0);
							boolean shared = false;
							// The first share target whose activity class name contains "twitter"
							// is launched explicitly; if none matches, a toast says so.
							if (activityList.size() > 0) {
								for (final ResolveInfo app : activityList) {
									if ((app.activityInfo.name)
											.contains("twitter")) {
										final ActivityInfo activity = app.activityInfo;
										final ComponentName name = new ComponentName(
												activity.applicationInfo.packageName,
												activity.name);
										shareIntent
												.setComponent(name);
										startActivity(shareIntent);
										shared = true;
										break;
									}
								}
							}

							// not present
							if (!shared) {
								Toast.makeText(WebViewActivity.this,
										"Twitter is not installed",
										Toast.LENGTH_SHORT).show();
							}
						}
					});
				}

				@SuppressLint("NewApi")
				@Override
				public void onLinkClicked() {
					// ClipboardManager and ClipData exist only from Honeycomb on; on older
					// platforms this button does nothing.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						callGetPage(new GetPageCallBack() {
							@Override
							public void onPageNumberReturned(int pagenumber) {
								// get a handle to the clipboard service
								ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
								ClipData clip = ClipData.newPlainText(
										"book link",
										createPageLink(pageURL, pagenumber));
								// set clipboard to hold the link to the current page
								clipboard.setPrimaryClip(clip);

								Toast.makeText(WebViewActivity.this,
										"link copied to clipboard",
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}

				@Override
				public void onHomeClicked() {
					// Home leaves the reader the same way as the back key.
					onBackPressed();
				}

				@Override
				public void onFacebookClicked() {
					callGetPage(new GetPageCallBack() {
						@Override
						public void onPageNumberReturned(int pagenumber) {
							Intent shareIntent = new Intent(
									Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent
									.putExtra(
											Intent.EXTRA_TEXT,
											"Take a look at this SPRINGnews issue: "
													+ title
													+ " "
													+ createPageLink(pageURL,
															pagenumber));
							PackageManager pm = getPackageManager();
							List<ResolveInfo> activityList = pm
									.queryIntentActivities(shareIntent, 0);
							boolean shared = false;
							if (activityList.size() > 0) {
								for (final ResolveInfo app : activityList) {
									// Same lookup as the Twitter button, matched on "facebook".
									if ((app.activityInfo.name)
											.contains("facebook")) {
										final ActivityInfo activity = app.activityInfo;
										final ComponentName name = new ComponentName(
												activity.applicationInfo.packageName,
												activity.name);
										shareIntent
												.setComponent(name);
										startActivity(shareIntent);
										shared = true;
										break;
									}
								}
							}

							// not present
							if (!shared) {
								Toast.makeText(WebViewActivity.this,
										"Facebook is not installed",
										Toast.LENGTH_SHORT).show();
							}
						}
					});
				}

				@Override
				public void onEmailClicked() {
					callGetPage(new GetPageCallBack() {
						@Override
						public void onPageNumberReturned(int pagenumber) {
							Intent intent = new Intent(
									Intent.ACTION_SEND);
							// The message/rfc822 type asks for apps that handle e-mail; when none
							// can, startActivity throws and a toast is shown instead.
							intent.setType("message/rfc822");

							intent.putExtra(
									Intent.EXTRA_TEXT,
									"Take a look at this SPRINGnews issue: "
											+ title
											+ " "
											+ createPageLink(pageURL,
													pagenumber));
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(WebViewActivity.this,
										"No e-mail app is installed",
										Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			});
		} else {
			// hide widget
			widget.setVisibility(View.GONE);
		}
	}

	private interface GetPageCallBack {
		void onPageNumberReturned(int pageNumber);
	}

	/**
	 * Holds the one pending page request; null when none is waiting.
	 */
	private GetPageCallBack currentPageCallBack = null;

	// asks the page for its current URL through a JS alert; onJsAlert parses
	// the answer and hands the page number to the callback
	private synchronized void callGetPage(GetPageCallBack callback) {
		// A new request replaces any pending one, so only the latest caller receives the number.
		currentPageCallBack = callback;

		// The loaded page must define getCurrentPageURL for an answer to arrive; the marker prefix
		// is what onJsAlert looks for.
		webView.loadUrl("javascript:alert('getcurrentpage*' + getCurrentPageURL())");
	}
}
