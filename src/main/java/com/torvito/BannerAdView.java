/*
 * Shows a fixed-size banner ad inside a RelativeLayout. loadAd builds a request URL from the space
 * id and the device parameters, an AdRequest fetches it, and mResponseHandler either reports a
 * failure or passes the returned HTML to an AdWebView. The web view's callbacks then mark the ad
 * ready, hide it or open its tracking link. Each of these changes goes through an AdStatus, whose
 * property-change listener turns it into an AdListener call. Those listener events reach the app
 * only while mReady is true, that is, after a page has finished loading.
 */
package com.torvito;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.torvito.info.AdUtils;
import com.torvito.info.DeviceInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class BannerAdView extends RelativeLayout implements Ad {
	private static final String TAG = "[TorviTo]BannerAdView";

    private static final int REQUEST_CODE = 6;

    /**
     * Base URL for requesting banner ads
     */
    private static String mBaseUrl = "https://www.adnetwork.example/get_ad/?sid=%s&os=android";
    
    /**
     * Base URL for requesting banner ads for testing
     */
    private static String mTestUrl = "https://www.adtest.example/sdk/?act=get_ad&sid=%s&os=android";
    
    /**
     * Ad space id
     */
    private final String mSpaceId;
    
    /**
     * Activity context
     */
    private final Context mContext;
    
    /**
     * Testing flag
     *
     */
    private boolean mTesting = false;
    
    /**
     * Height ad layout
     */
    private int mHeight = 50;
    
    /**
     * Width ad layout
     */
    private int mWidth = 320;
    
    /**
     * Webview for displaying ad
     */
    private AdWebView mWebview;
    
    /**
     * Ad result with content and tracking link
     */
    private AdResult mAdResult;
    
    /**
     * Ad status
     */
    private AdStatus mAdStatus;
    
    /**
     * Ad request
     */
    private AdRequest mAdRequest;

    /**
     * Ad ready state
     */
    private boolean mReady = false;
    

    /**
     * Visible flag state
     */
    private boolean mShow = false;
    
    
    /**
     * AdListener for banner ads state event
     */
    private AdListener mAdListener = null;


    /**
     * Runs when an AdRequest finishes. A non-200 status clears mReady and reports an AdErrorCode
     * built from the status and message. A 200 keeps the result, which showAds needs for its link,
     * and loads its HTML. mReady is not set here; it becomes true later, in the web view's onLoad.
     */
    private ResponseInterface mResponseHandler = new ResponseInterface() {
        @Override
        public void onResponse(AdResult result) {
            try {
                if (result.status != 200) {
                    mReady = false;
                    AdErrorCode err = new AdErrorCode(result.status, result.message);
                    if (mAdListener != null)
                        mAdListener.onFailedToReceiveAd(getAd(), err);
                } else {
                    mAdResult = result;
                    mWebview.setHtml(mAdResult.getAds());
                }
            } catch (Exception e) {

            }
        }
    };

    /**
     * Create new BannerAdView
     */
	public BannerAdView(Context context, String sid) {
		super(context);
		mContext = context;
		mSpaceId = sid;
		init();
	}	

    /**
     * Converts density-independent pixels to pixels with the screen's display metrics. For
     * example, 320 dp on a screen with density 2.0 gives 640 px, truncated to an int.
     */
    private int convertDpToPx(float dp) {
        DisplayMetrics display = getResources().getDisplayMetrics();
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, display);
    }
    
    /**
     * Hide ad layout
     *
     */
    private void hide() {
        // Clearing mShow keeps a later onLoad from reporting the ad as showed. The status listener
        // in init turns the closed change into onDismissScreen.
        mShow = false;
    	setVisibility(View.INVISIBLE);
    	mAdStatus.setClosed(true);
    }

    /**
     * Initialize banner ad layout
     *
     */
    private void init() {
        Log.d(TAG, "init with space id:" + mSpaceId);
    	
    	// The 320x50 defaults are in dp and are overwritten here with their pixel sizes. Running
    	// init twice would convert the values a second time.
    	mWidth = convertDpToPx(mWidth);
        mHeight = convertDpToPx(mHeight);

    	mWebview = new AdWebView(mContext);
    	mWebview.setListener(new AdsHandleInterface() {
			
			@Override
			public boolean onClose() {
				hide();
				return true;
			}

			@Override
			public boolean onClick() {				
				showAds();
				return true;
			}
			
			// Readiness comes from the web view finishing the page, not from the HTTP response.
			// Showed is fired here only if show was already called; otherwise show fires it later,
			// once mReady is true.
			@Override
			public void onLoad() {
				mReady = true;
				mAdStatus.setShowed(mShow && mReady);
		    	if (mAdListener != null)
		    		mAdListener.onReceiveAd(getAd());

			}
		});
    	mWebview.setLayoutParams(new RelativeLayout.LayoutParams(mWidth, mHeight));
    	mWebview.init();
    	addView(mWebview);
    	
    	mAdStatus = new AdStatus();
    	// Maps status property names to AdListener callbacks. Changes that arrive while mReady is
    	// false, or while no listener is set, are dropped.
    	mAdStatus.addPropertyChangeListener(new PropertyChangeListener() {
			
			public void propertyChange(PropertyChangeEvent evt) {
				try {
					final String property_name = evt.getPropertyName();
					if ((mReady) && (mAdListener != null)) {
						if (property_name.equals("clicked")) {
							mAdListener.onLeaveApplication(getAd());
						} else if (property_name.equals("closed")) {
							mAdListener.onDismissScreen(getAd());
						} else if (property_name.equals("showed")) {
							mAdListener.onPresentScreen(getAd());
						}
					}

				} catch (Exception e) {

				}
			}
		});    	
    	// Gives stopLoading a request to abort even before the first loadAd, which replaces it
    	// with a fresh one.
    	mAdRequest = new AdRequest(mContext, mResponseHandler, REQUEST_CODE);
    }
        
    
    /**
     * Return ad ready state
     */
    public boolean isReady() {
    	return mReady;
    }

    /**
     * Load ad content
     * 
     */
	public void loadAd() {
		
		// The view is shown, readiness cleared and the status reset before the request, so events
		// from the previous ad are not reported for the new one.
		mWebview.show();
		mReady = false;
		mAdStatus.reset();
		
		DeviceInfo info = AdUtils.getDeviceInfo();
        // If device info is not ready yet, an AdUtils subclass requests it, and its onload calls
        // loadAd again, which then takes this branch. Parameters are appended with "&": params
        // {"a=1","b=2"} turn ...&os=android into ...&os=android&a=1&b=2.
        if (AdUtils.isDeviceInfoReady()) {
            String url;
            if (mTesting)
                url = String.format(mTestUrl, mSpaceId);
            else
                url = String.format(mBaseUrl, mSpaceId);
            url = AdUtils.toServer(url);
            String[] params = info.toArray("ad");
            if (params != null)
                for (int i = 0; i < params.length; i++)
                    url += "&" + params[i];
            // a task runs once: each load takes a new one
            mAdRequest = new AdRequest(mContext, mResponseHandler, REQUEST_CODE);
            mAdRequest.execute(url);
        } else {
            AdUtils au = new AdUtils() {
                @Override
                public void onload() {
                    loadAd();
                }
            };
            au.request(mContext);
        }

	}
	
	/**
	 *
	* @see com.torvito.Ad#setAdListener(com.torvito.AdListener)
    */
	public void setAdListener(AdListener adListener) {
		mAdListener = adListener;
	}

	/**
	 *
	 * @see com.torvito.Ad#setTesting(boolean)
    */
	public void setTesting(boolean flag) {
		mTesting = flag;
	}

    /**
     * 
     * @see com.torvito.Ad#show()
     */
	public void show() {
        // Visibility changes whether or not the ad is loaded. Showed fires only when both flags
        // are true; otherwise onLoad fires it once the page is ready.
        mShow = true;
    	setVisibility(View.VISIBLE);
    	mAdStatus.setShowed(mShow && mReady);
	}

    /**
     * Show product
     *
     */
    public void showAds() {
		// Called from the web view's click callback. mAdResult is set only after a 200 response,
		// and a null link leaves everything unchanged. Clicked is set after the browser intent
		// starts, and the status listener turns it into onLeaveApplication.
		String link = mAdResult.getTrackerLink();
		if (link == null)
			return;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        mContext.startActivity(intent);
        mAdStatus.setClicked(true);
    }


    /**
     * 
     * @see com.torvito.Ad#stopLoading()
     */
    public void stopLoading() {
    	// Aborts the current HTTP request and stops any page the web view is still loading.
    	mAdRequest.abort();
    	mWebview.stopLoading();
    }

    /**
     * Return Ad for AdListener
     */
    private Ad getAd() {
    	return this;
    }



}
