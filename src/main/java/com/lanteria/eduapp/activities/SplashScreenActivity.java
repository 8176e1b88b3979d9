/*
 * Shows the splash layout, then moves on to the terms screen, the application's home page or the
 * book shelf. Without external storage it closes with a toast. When either ad setting is on, it
 * first replaces the downloaded banner archive and its extracted folder on a background thread and
 * moves on when that finishes; otherwise it resets some stored preferences and moves on after a
 * two-second delay. Both paths end in next, which does nothing once the activity is finishing.
 */
package com.lanteria.eduapp.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.lanteria.eduapp.LanteriaApp;

import java.io.File;
import java.io.IOException;

import library.bookreader.R;
import library.bookreader.utils.HttpUtils;
import library.bookreader.utils.ZipUtils;

import org.apache.commons.io.FileUtils;

public class SplashScreenActivity extends BaseActivity {
	private static final String TAG = SplashScreenActivity.class
			.getCanonicalName();
	private final int SPLASH_DISPLAY_TIME = 2000;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private static final String PREF_TERMSACCEPTED = "term_accept";
	private int accepted;

	private static final boolean forceShowTerms = true;
	private boolean showterms;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splashscreen);

		if (LanteriaApp.checkExternalStorage()) {
			// The settings are string resources; Boolean.parseBoolean gives true only for "true"
			// in any letter case and false for anything else.
			boolean usingAdUnit = Boolean.parseBoolean(
					getString(R.string.appsetting_useadunit));

			boolean downloadAds = Boolean.parseBoolean(
					getString(R.string.appsetting_downloadads));

			showterms = Boolean.parseBoolean(
					getString(R.string.appsetting_showterms));

			if (usingAdUnit || downloadAds) {
				downloadBanners();
			} else {
				prefs = getSharedPreferences("Default", MODE_PRIVATE);
				editor = prefs.edit();
				// Blanks the user name and e-mail that registration stores, on every start without
				// ads.
				editor.putBoolean("pop_up_open", false);
				editor.putString("user_name", "");
				editor.putString("email_address", "");
				editor.commit();

				accepted = prefs.getInt(PREF_TERMSACCEPTED, 0);

				// The delayed runnable still fires if the user leaves during the two seconds; next
				// checks isFinishing for that case.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						next();
					}
				}, SPLASH_DISPLAY_TIME);
			}
		} else {
			Toast.makeText(
					this,
					"This application requires external storage, please insert your sd card",
					Toast.LENGTH_LONG).show();
			finish();
		}
	}

	private void downloadBanners() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// delete existing banners

				File existingAdBannersZip = new File(
						LanteriaApp.getDataDirectory(), "adBanners.zip");
				// The old archive is removed first so the download writes a fresh file at the same
				// path.
				if (existingAdBannersZip.exists()) {
					existingAdBannersZip.delete();
				}

				String url = getString(R.string.appsetting_adunitbaseurl)
						+ getString(R.string.appsetting_adunitbannerszipfilename);
				HttpUtils.downloadFile(url, existingAdBannersZip);

				File adBannersDir = new File(LanteriaApp.getDataDirectory(),
						"adBanners");
				// The folder is emptied and recreated so banners absent from the new archive do
				// not remain; a failed delete becomes a RuntimeException on the background thread.
				if (adBannersDir.exists()) {
					try {
						FileUtils.deleteDirectory(adBannersDir);
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}

				adBannersDir.mkdirs();

				String adBannersPath = adBannersDir.getAbsolutePath();

				Log.d(TAG, "extracting banners to " + adBannersPath);
				ZipUtils.unzip(existingAdBannersZip.getAbsolutePath(),
						adBannersPath);

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// onPostExecute runs on the main thread, where starting the next activity is
				// allowed.
				next();
			}
		}.execute();
	}

	private void next() {
		if (!isFinishing()) {
			Intent intent = new Intent();

			if (showterms) {
				intent.setClass(this, TermsOfApp.class);
			} else {
				// The book shelf is the default target; a non-null home page from the application
				// replaces it.
				intent.setClass(this, getExtendedApplication().getBookShelf());

				Class<?> homePage = getExtendedApplication()
						.getHomePage();
				if (homePage != null) {
					intent.setClass(this, homePage);
				}
			}

			startActivity(intent);
			finish();

			// The transition override follows startActivity and finish so it applies to this
			// switch.
			overridePendingTransition(R.anim.activityfadein,
					R.anim.splashfadeout);
		}
	}
}
