package com.lanteria.eduapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import library.bookreader.R;

/**
 * Shown by the splash screen when appsetting_showterms is set: the terms from assets and an
 * accept button, which stores the acceptance and opens what the splash would have opened.
 */
public class TermsOfApp extends BaseActivity {
	public static final String TERMS_URL = "file:///android_asset/terms.html";
	// the key SplashScreenActivity reads
	private static final String PREF_TERMSACCEPTED = "term_accept";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);

		WebView terms = (WebView) findViewById(R.id.terms_webview);
		terms.loadUrl(TERMS_URL);

		findViewById(R.id.terms_accept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getSharedPreferences("Default", MODE_PRIVATE).edit()
						.putInt(PREF_TERMSACCEPTED, 1).commit();

				Intent intent = new Intent(TermsOfApp.this, getExtendedApplication().getBookShelf());
				Class<?> homePage = getExtendedApplication().getHomePage();
				if (homePage != null) {
					intent.setClass(TermsOfApp.this, homePage);
				}
				startActivity(intent);
				finish();
			}
		});
	}
}
