package com.lanteria.eduapp.activities;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * The terms page shipped in assets (the menu's Terms when appsetting_termsinassets is set).
 */
public class TermsConditions extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView terms = new WebView(this);
		setContentView(terms);
		terms.loadUrl(TermsOfApp.TERMS_URL);
	}
}
