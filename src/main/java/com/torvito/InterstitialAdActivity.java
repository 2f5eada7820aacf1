/*
 * Displays an interstitial ad full screen, using the HTML, tracking link and event id that
 * InterstitialAd.show puts in the starting intent. Its InterstitialAdStatus is built with that
 * same id, so showed, clicked and closed reach the InterstitialAd's listener through the shared
 * static map.
 */
package com.torvito;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class InterstitialAdActivity extends Activity {
	private static final String TAG = "[TorviTo]InterstitialAdActivity";
	private AdWebView mWebview;
	private InterstitialAdStatus mAdStatus;
	private String mTrackingLink;
	private String mHtml;
	private int mEventId;

	private void init() {
		mAdStatus = new InterstitialAdStatus(mEventId);
		mWebview = new AdWebView(this);

		mWebview.setListener(new AdsHandleInterface() {

			@Override
			public boolean onClose() {
				finish();
				return true;
			}

			@Override
			public boolean onClick() {
				showAds();
				return true;
			}

			@Override
			public void onLoad() {

				mAdStatus.setShowed(true);
				mWebview.show();
			}
		});

		mWebview.init();
		// The web view stays hidden until its onLoad fires showed and reveals it, so the page
		// appears only once it is loaded.
		mWebview.hide();
		mWebview.setHtml(mHtml);
		
    	RelativeLayout r = new RelativeLayout(this);
    	r.setGravity(Gravity.CENTER);

    	ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
    	        ViewGroup.LayoutParams.MATCH_PARENT,
    	        ViewGroup.LayoutParams.MATCH_PARENT);

    	r.addView(mWebview, params);
    	setContentView(r);
	}

	/**
	 * Does nothing without a tracking link. Otherwise it opens the link in a viewing app and then
	 * reports clicked.
	 */
	private void showAds() {
		if (mTrackingLink == null)
			return;
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setData(Uri.parse(mTrackingLink));
		startActivity(intent);
		mAdStatus.setClicked(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set; setContentView runs later,
		// in init.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		mHtml = extras.getString("html");
		mTrackingLink = extras.getString("tracking_link");
		// Bundle.getInt returns 0 when the key is absent. Event ids start at 1, so 0 matches no
		// registered listener and every event for it is dropped.
		mEventId = extras.getInt("ad_status_id");

		init();
	}
	
	@Override
	public void onDestroy() {
		// Fires closed and removes the map entry, so the listener gets onDismissScreen once and
		// later events for this id go nowhere.
		mAdStatus.setClosed(true);
		super.onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

}
