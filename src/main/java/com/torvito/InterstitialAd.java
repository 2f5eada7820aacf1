/*
 * Loads a full-screen ad's HTML and tracking link in the background, then opens
 * InterstitialAdActivity to display it. Unlike the banner, the ad counts as ready as soon as a 200
 * response arrives. show registers this object's status listener under an event id and sends that
 * id to the activity in the intent. The activity builds its own InterstitialAdStatus with the same
 * id, so its clicked, showed and closed changes come back to this object's listener.
 */
package com.torvito;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torvito.info.AdUtils;
import com.torvito.info.DeviceInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class InterstitialAd implements Ad {
	private static final String TAG = "[TorviTo]InterstitialAd";

    private static final int REQUEST_CODE = 1;

    /**
     * URL for requesting ads
     */
    private static String mBaseUrl = "https://www.adnetwork.example/get_ad/?sid=%s&os=android";
    
    /**
     * URL for requesting ads for testing purposes
     */
    private static String mTestUrl = "https://www.adtest.example/sdk/?act=get_ad&sid=%s&os=android";
    
    /**
     * Ad space id
     */
    private String mSpaceId;

    /**
     * Activity context
     */
    private Context mContext;

    /**
     * AdListener for Ads event
     */
	private AdListener mAdListener;
	
	/**
     * Ad request
     */
    private AdRequest mAdRequest;

    private AdResult mAdResult;

    /**
     * Holds the listener support that show registers under this ad's event id. Each InterstitialAd
     * takes a new id from the static counter.
     */
    private InterstitialAdStatus mAdStatus;
    
    /**
     * Ready ad state
     */
	private boolean mReady = false;
	
	/**
     * Testing flag
     * 
     */
    private boolean mTesting = false;
    
    /**
     * A 200 response stores the result and marks the ad ready at once, since display happens later
     * in a separate activity. Any other status clears readiness and reports an AdErrorCode.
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
                    mReady = true;
                    if (mAdListener != null)
                        mAdListener.onReceiveAd(getAd());
                }
            } catch (Exception e) {

            }
        }
    };

    /**
     * Create new interstitial ad
     */
	public InterstitialAd(Context context, String pub_id) {
		mContext = context;
		mSpaceId = pub_id;
		Log.d(TAG, "init with space id:" + mSpaceId);
		
		// initialize interstitial status
        mAdStatus = new InterstitialAdStatus();      
    	// Events are passed on only while mReady is true. If a new loadAd has cleared it, an
    	// earlier activity's events are dropped until the new response arrives.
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
					Log.e(TAG, e.toString());
				}

			}
		});
		
		// ads request container
		mAdRequest = new AdRequest(mContext, mResponseHandler, REQUEST_CODE);

	}

    /**
	 *
	 * @see com.torvito.Ad#isReady()
	 */
	public boolean isReady() {
		return mReady;
	}

    /**
     *
	 * @see com.torvito.Ad#loadAd()
	 */
	public void loadAd() {
		mReady = false;
        mAdStatus.reset();

        DeviceInfo info = AdUtils.getDeviceInfo();
        // If device info is missing, AdUtils fetches it and onload calls loadAd again. Otherwise
        // the space id URL gets every device parameter appended with "&" before a fresh AdRequest
        // runs it.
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
                    url += "&"+params[i];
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
        // Only logs unless a 200 response has arrived. register must come before startActivity so
        // the activity's events find the listener in the static map. FLAG_ACTIVITY_NEW_TASK lets
        // the activity start from a context that is not an Activity.
        if (mReady) {
            Log.d(TAG, "open interstital ads activity");
            mAdStatus.register();
            Intent intent = new Intent(mContext, InterstitialAdActivity.class);
            intent.putExtra("html", mAdResult.getAds());
            intent.putExtra("tracking_link", mAdResult.getTrackerLink());
            intent.putExtra("ad_status_id", mAdStatus.getEventId());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } else {
            Log.d(TAG, "ads not ready");
        }
	}

    /**
     * 
     * @see com.torvito.Ad#stopLoading()
     */
	public void stopLoading() {
		mAdRequest.abort();
	}

	
	private Ad getAd() {
		return (Ad) this;
	}


}
