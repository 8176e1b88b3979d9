/*
 * A WebView that shows local banner files as ads, keeps a fixed width-to-height ratio, and opens
 * the ad's link when tapped. setupAdUnit fetches ad metadata in the background and, on success,
 * posts a ChangeAd runnable to the given Handler. Each run loads the first ad whose landscape
 * banner exists in the banners directory and binds a click listener to that ad's url. The runnable
 * then reposts itself a minute later unless the activity is finishing. onTouchEvent turns a
 * down/up pair into a call on the stored click listener.
 */
package com.lanteria.eduapp.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.lanteria.eduapp.LanteriaApp;
import com.lanteria.eduapp.api.API;

import java.io.File;

import library.bookreader.R;
import library.bookreader.api.model.AdUnitMeta;

@SuppressLint("SetJavaScriptEnabled")
public class AdUnitView extends WebView {


	private static final String TAG = AdUnitView.class.getCanonicalName();

	/**
	 * These give the aspect ratio used by onMeasure. The 700x130 defaults can be overridden by the
	 * adWidth and adHeight styled attributes.
	 */
	private float adWidth = 700f;
	private float adHeight = 130f;

	public AdUnitView(Context context) {
		super(context);
		init(context, null);
	}

	public AdUnitView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public AdUnitView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		getSettings().setUseWideViewPort(false);
		getSettings().setLoadWithOverviewMode(false);
		getSettings().setJavaScriptEnabled(true);

		if (attrs != null) {
			TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.AdUnitView);
			// Values are read as integers and fall back to the current defaults.
			adWidth = styled.getInt(R.styleable.AdUnitView_adWidth, (int) adWidth);
			adHeight = styled.getInt(R.styleable.AdUnitView_adHeight, (int) adHeight);
			styled.recycle();
		}
	}

	public static File getBannersDirectory() {
		return new File(LanteriaApp.getDataDirectory(), "adBanners");
	}

	/**
	 * The listener is kept here because onTouchEvent calls it directly instead of relying on the
	 * WebView's own click dispatch.
	 */
	private OnClickListener clickListener;

	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
		this.clickListener = l;
	}

	/**
	 * Set on ACTION_DOWN and cleared on ACTION_UP, so an UP counts as a click only when a DOWN
	 * came before it.
	 */
	private boolean down = false;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
			down = true;
		} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
			if (down) {
				if (clickListener != null) {
					clickListener.onClick(this);
				}
			}
			down = false;
		}
		// Every event is consumed and super is never called, so the WebView's own touch handling
		// never runs.
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Height follows the measured width. For example, a width of 1400px gives scale 2.0 and a
		// height of 260px with the default 700x130 ratio.
		float scale = getMeasuredWidth() / adWidth;
		int height = (int) (adHeight * scale);
		setMeasuredDimension(getMeasuredWidth(), height);
	}

	public static class ChangeAd implements Runnable {

		final Activity activity;
		final AdUnitMeta adUnitMeta;

		private final Handler handler;
		private final AdUnitView adUnit;

		public ChangeAd(Activity activity, Handler handler, AdUnitView adUnit, AdUnitMeta adUnitMeta) {
			this.activity = activity;
			this.handler = handler;
			this.adUnit = adUnit;
			this.adUnitMeta = adUnitMeta;
		}

		@Override
		public void run() {
			// Ads are tried in key-set order, and the loop stops at the first one whose banner
			// file is present. If no banner exists, the view keeps its previous page and listener.
			for (final String key : adUnitMeta.ads.keySet()) {

				File banner = new File(getBannersDirectory(), adUnitMeta.ads.get(key).landscape);
				if (!banner.exists()) {
					continue;
				}

				String url = Uri.fromFile(banner).toString();

				Log.d(TAG, "loading ad: " + url);
				adUnit.loadUrl(url);

				adUnit.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The url is looked up from the metadata map at click time, using the
						// captured final key.
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adUnitMeta.ads.get(key).url));
						activity.startActivity(browserIntent);
					}
				});

				break;
			}

			// The canonical name of AdUnitView is the Handler token, so pending runs can be
			// removed by that token. Rescheduling stops once the activity is finishing.
			if (!activity.isFinishing()) {
				handler.postAtTime(this, AdUnitView.class.getCanonicalName(), SystemClock.uptimeMillis() + 60000);
			}

		}

	}

	public static void setupAdUnit(final Activity activity, final Handler handler, final AdUnitView adUnit) {
		new AsyncTask<Void, Void, AdUnitMeta>() {
			@Override
			protected AdUnitMeta doInBackground(Void... params) {
				// The metadata URL is the configured base URL followed by the metadata file name,
				// both taken from string resources.
				return API.getAdUnitData(activity.getString(R.string.appsetting_adunitbaseurl) + activity.getString(R.string.appsetting_adunitmetadatafilename));
			}
			@Override
			protected void onPostExecute(AdUnitMeta result) {
				if (result != null) {
					// An uptime of 0 is already past, so the first ChangeAd runs as soon as the
					// handler reaches it in its queue.
					handler.postAtTime(new ChangeAd(activity, handler, adUnit, result), AdUnitView.class.getCanonicalName(), 0);
				} else {
					Log.d(TAG, "failed to get ad unit data");
				}
			}
		}.execute();
	}

}
