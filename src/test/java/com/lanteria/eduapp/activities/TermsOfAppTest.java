package com.lanteria.eduapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import library.bookreader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J2. appsetting_showterms ships false and a string resource can't be changed at run time, so
 * TermsOfApp is started with the plain intent SplashScreenActivity.next() gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class TermsOfAppTest {

    @Test
    public void acceptStoresTheAcceptanceAndOpensTheShelf() throws Exception {
        TermsOfApp terms = Robolectric.buildActivity(TermsOfApp.class, new Intent()).setup().get();

        WebView page = (WebView) terms.findViewById(R.id.terms_webview);
        assertEquals("file:///android_asset/terms.html", shadowOf(page).getLastLoadedUrl());

        terms.findViewById(R.id.terms_accept).performClick();

        assertEquals(1, terms.getSharedPreferences("Default", 0).getInt("term_accept", 0));
        Intent next = shadowOf(terms).getNextStartedActivity();
        assertEquals(BookShelfActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(terms.isFinishing());
    }
}
