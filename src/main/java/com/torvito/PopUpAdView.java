/*
 * Shows a floating pop-up ad in two states: a small collapsed tile (icon, caption and a
 * translucent offset shadow) and an expanded panel that hosts an AdWebView. loadAd builds a
 * request URL from the space id and device info, then runs an AdRequest. The response handler
 * fills in the icon and HTML, makes the view visible and calls show. The web view's onLoad then
 * marks the ad ready. An AdStatus property listener turns "clicked", "closed" and "showed" changes
 * into AdListener callbacks, but only after mReady is set. Taps toggle between the two states
 * through onClick, and subclasses hook in through onDrag, onExpand, onChange and the point
 * helpers.
 */
package com.torvito;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvito.info.AdUtils;
import com.torvito.info.DeviceInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PopUpAdView extends FrameLayout implements Ad {

    private static final String TAG = "[TorviTo]PopUpAdView";
    private final Context mContext;
    /**
     * Format pattern whose single %s is filled with the space id in loadAd; device parameters are
     * appended after it.
     */
    private static String mBaseUrl = "https://www.adnetwork.example/get_ad/?sid=%s&os=android";

    /**
     * Used in place of mBaseUrl when setTesting(true) was called before loadAd.
     */
    private static String mTestUrl = "https://www.testhub.example/adnet/?act=get_ad&sid=%s&os=android";

    private boolean mTesting = false;
    /**
     * Set only by the web view's onLoad, and cleared at the start of loadAd or on a failed
     * response; it gates every AdListener callback driven by AdStatus.
     */
    private boolean mReady = false;
    /**
     * Combined with mReady in show() and onLoad, so "showed" is reported once both have happened,
     * in either order.
     */
    private boolean mShow = false;

    private AdListener mAdListener = null;
    private AdRequest mAdRequest;
    private ResponseInterface mResponseHandler;
    private AdResult mAdResult;

    /**
     * These start in dp and init converts them to pixels in place, so they must not be converted a
     * second time.
     */
    private int mIconSize = 48;
    private int mMargin = 10;
    private int mShadowMargin = 3;
    private final String mSpaceId;

    private FrameLayout mShrinkView;
    private int mShrinkHeight = 0;
    private int mShrinkWidth = 0;
    private FrameLayout mExtendView;
    private boolean mIsExpanded = false;
    private FrameLayout mWrapperView;
    private FrameLayout mShadowView;
    private AdStatus mAdStatus;

    private ImageView mIconView;
    private int mBackgroundColor;
    private TextView mInfo;
    private FrameLayout mAdsWrapperView;
    private AdWebView mWebview;
    /**
     * Passed to every AdRequest this view creates.
     */
    private static int REQUEST_CODE = 2;

    public PopUpAdView(Context context, String spaceId) {
        super(context);
        mContext = context;
        mSpaceId = spaceId;
        // init reads mContext and mSpaceId, so both must be assigned before this call.
        init();
    }


    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private Point getScreenSize() {

        Display display = null;

        if (mContext instanceof Activity) {
            display = ((Activity) mContext).getWindowManager()
                    .getDefaultDisplay();
        } else if (mContext instanceof Service) {
            display = ((WindowManager) mContext
                    .getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
        }

        Point size = new Point();
        if (display != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                display.getSize(size);
            } else {
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                size.x = metrics.widthPixels;
                size.y = metrics.heightPixels;
            }
        }
        return size;
    }

    /**
     * Setting closed is what fires onDismissScreen through the AdStatus listener. Clearing mShow
     * means a later onLoad reports showed as false.
     */
    private void hide() {
        mShow = false;
        mAdStatus.setClosed(true);
    }


    private void init() {
        Log.d(TAG, "init with space id:" + mSpaceId);

        // Example at density 2.0: the shadow margin becomes 6 px, the icon 96 px and the margin 20
        // px. That makes mShrinkWidth 96 + 40 = 136 px and mShrinkHeight 136 + 28 = 164 px,
        // leaving room for the caption.
        mShadowMargin = convertDpToPx(mShadowMargin);
        mIconSize = convertDpToPx(mIconSize);
        mMargin = convertDpToPx(mMargin);
        mShrinkWidth = mIconSize + mMargin * 2;
        mShrinkHeight = mShrinkWidth + convertDpToPx(14);
        mBackgroundColor = Color.parseColor("#232323");

        // Both layout builders read the pixel sizes computed above, so they must run after the
        // conversions.
        initShrink();

        initExtend();

        mAdStatus = new AdStatus();
        mAdStatus.addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent event) {
                // Changes that arrive before the ad is ready, or while no listener is set, are
                // dropped rather than queued. Exceptions thrown from listener callbacks are
                // swallowed.
                try {
                    String property = event.getPropertyName();
                    if (mReady && mAdListener != null) {
                        if (property.equals("clicked")) {
                            if (mAdListener != null) {
                                mAdListener.onLeaveApplication(getAd());
                            }
                        } else if (property.equals("closed")) {
                            if (mAdListener != null) {
                                mAdListener.onDismissScreen(getAd());
                            }
                        } else if (property.equals("showed")) {
                            if (mAdListener != null) {
                                mAdListener.onPresentScreen(getAd());
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        });

        mResponseHandler = new ResponseInterface() {

            @Override
            public void onResponse(AdResult result) {
                // Only status 200 counts as success. It does not set mReady; that waits for the
                // web view's onLoad after setHtml. Any other status clears mReady and reports an
                // AdErrorCode built from the result's status and message.
                try {
                    if (result.status == 200) {
                        mAdResult = result;
                        mIconView.setImageBitmap(mAdResult.getAppIcon());
                        mWebview.setHtml(mAdResult.getAds());
                        PopUpAdView.this.setVisibility(View.VISIBLE);
                        show();
                    } else {
                        mReady = false;
                        AdErrorCode err = new AdErrorCode(result.status,
                                result.message);
                        if (mAdListener != null) {
                            mAdListener.onFailedToReceiveAd(getAd(), err);
                        }
                    }
                } catch (Exception e) {
                }
            }
        };

        // An AsyncTask can execute only once, so loadAd replaces this object after it finishes.
        mAdRequest = new AdRequest(mContext, mResponseHandler, REQUEST_CODE);
    }

    private void initExtend() {
        mExtendView = new FrameLayout(mContext);
        FrameLayout.LayoutParams adsWrapperLayout = new FrameLayout.LayoutParams(-1, -1);
        // The translucent layer is offset down and to the right of the ad panel to form a shadow.
        // With a margin of 20 and a shadow margin of 6, its top and left insets are 26 and its
        // bottom and right insets are 14.
        adsWrapperLayout.bottomMargin += mMargin - mShadowMargin;
        adsWrapperLayout.topMargin += mMargin + mShadowMargin;
        adsWrapperLayout.leftMargin += mMargin + mShadowMargin;
        adsWrapperLayout.rightMargin += mMargin - mShadowMargin;

        FrameLayout lu = new FrameLayout(mContext);
        lu.setBackgroundColor(mBackgroundColor);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            lu.setAlpha((float) 0.3);
        }
        lu.setLayoutParams(adsWrapperLayout);

        // The ad panel itself is inset by the plain margin on all four sides.
        adsWrapperLayout = new FrameLayout.LayoutParams(-1, -1);
        adsWrapperLayout.bottomMargin += mMargin;
        adsWrapperLayout.topMargin += mMargin;
        adsWrapperLayout.leftMargin += mMargin;
        adsWrapperLayout.rightMargin += mMargin;

        mAdsWrapperView = new FrameLayout(mContext);
        mAdsWrapperView.setLayoutParams(adsWrapperLayout);
        mAdsWrapperView.setBackgroundColor(mBackgroundColor);
        mWebview = new AdWebView(mContext);
        mWebview.setListener(new AdsHandleInterface() {

            @Override
            public boolean onClose() {
                // Closing from inside the ad hides it and stops PopUpAdService, rather than just
                // collapsing it.
                shrinkAds(true);
                return true;
            }

            @Override
            public boolean onClick() {
                // The ad is closed before the link opens. A null tracker link returns without
                // marking clicked. FLAG_ACTIVITY_NEW_TASK lets the viewer start from a
                // non-Activity context such as a Service.
                shrinkAds(true);
                String link = mAdResult.getTrackerLink();
                if (link == null)
                    return true;
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setData(Uri.parse(link));
                mContext.startActivity(i);
                mAdStatus.setClicked(true);
                return true;
            }

            @Override
            public void onLoad() {
                // Reaching here is what makes the ad ready; showed is reported now only if show()
                // already ran.
                mReady = true;
                mAdStatus.setShowed(mShow && mReady);
                if (mAdListener != null) {
                    mAdListener.onReceiveAd(getAd());
                }
            }
        });
        FrameLayout.LayoutParams webviewParams = new FrameLayout.LayoutParams(-1, -1);
        webviewParams.gravity = Gravity.CENTER;
        mWebview.setLayoutParams(webviewParams);
        mWebview.init();
        mWebview.enableTouch();
        mAdsWrapperView.addView(mWebview);
        mExtendView.addView(mAdsWrapperView);
        // The shadow layer is added after the panel, so bringToFront is needed to draw the panel
        // above it.
        mExtendView.addView(lu);
        mAdsWrapperView.bringToFront();
        mExtendView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PopUpAdView.this.onClick();
            }
        });
    }

    @SuppressLint("RtlHardcoded")
    private void initShrink() {
        // The wrapper is sized to the tile plus the shadow margin and anchored to the bottom. The
        // tile sits at its bottom-right, leaving the shadow margin free on the top and left.
        int width = mShrinkWidth + mShadowMargin;
        int height = mShrinkHeight + mShadowMargin;
        FrameLayout.LayoutParams wrapperLayout = new FrameLayout.LayoutParams(
                width, height);

        wrapperLayout.gravity = Gravity.BOTTOM;
        mWrapperView = new FrameLayout(mContext);
        mWrapperView.setLayoutParams(wrapperLayout);
        addView(mWrapperView);

        FrameLayout.LayoutParams luLayout = new FrameLayout.LayoutParams(
                mShrinkWidth, mShrinkHeight);
        // The shadow is added straight to this view, not to the wrapper, and is offset by the
        // shadow margin from the top-left.
        luLayout.leftMargin += mShadowMargin;
        luLayout.topMargin += mShadowMargin;
        mShadowView = new FrameLayout(mContext);
        mShadowView.setBackgroundColor(mBackgroundColor);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            mShadowView.setAlpha((float) 0.3);
        }
        mShadowView.setLayoutParams(luLayout);
        addView(mShadowView);

        FrameLayout.LayoutParams shrinkLayout = new FrameLayout.LayoutParams(
                mShrinkWidth, mShrinkHeight);
        shrinkLayout.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        shrinkLayout.bottomMargin += mShadowMargin;
        shrinkLayout.rightMargin += mShadowMargin;

        mShrinkView = new FrameLayout(mContext);
        mShrinkView.setBackgroundColor(mBackgroundColor);
        mShrinkView.setLayoutParams(shrinkLayout);
        mWrapperView.addView(mShrinkView);

        FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams(
                -2, -2);
        infoParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        infoParams.bottomMargin += mMargin / 2;
        mInfo = new TextView(mContext);
        mInfo.setText(" try this!");
        mInfo.setTextColor(Color.WHITE);
        mInfo.setTypeface(null, Typeface.BOLD);
        mInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        mInfo.setEnabled(false);
        mInfo.setLayoutParams(infoParams);
        mShrinkView.addView(mInfo);

        FrameLayout.LayoutParams iconLayout = new FrameLayout.LayoutParams(
                mIconSize, mIconSize);
        iconLayout.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        iconLayout.topMargin += mMargin;
        iconLayout.leftMargin += mMargin;
        iconLayout.rightMargin += mMargin;
        mIconView = new ImageView(mContext);
        mIconView.setEnabled(false);
        mIconView.setLayoutParams(iconLayout);
        mShrinkView.addView(mIconView);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PopUpAdView.this.onClick();
            }
        });
        // The touch listener routes to onDrag. Its base version returns false, so taps still reach
        // the click listener set above.
        enableListener(true);
        // Stays invisible until a successful response makes it visible.
        setVisibility(View.INVISIBLE);
    }

    /**
     * Subclasses override this to move the tile; returning true would consume the touch and block
     * clicks.
     */
    protected boolean onDrag(View v, MotionEvent event) {
        return false;
    }

    public void extendAds() {
        mIsExpanded = true;
        // Dragging is turned off while expanded. The clicked status maps to onLeaveApplication
        // once the ad is ready.
        enableListener(false);
        onExpand();
        mAdStatus.setClicked(true);
        onChange();
    }

    private void enableListener(boolean b) {
        if (b) {
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return onDrag(v, event);
                }
            });
        } else {
            setOnTouchListener(null);
        }
    }

    /**
     * Snaps x to the nearer side edge and clamps y inside the screen minus a 25 dp status bar.
     * Example: a 1080x1920 screen at density 2 gives a height of 1870. With a 136x164 tile, margin
     * 20 and shadow 6, x=300 is below 472 and becomes 20, while x=600 becomes 918. y=1800 exceeds
     * 1686 and becomes 1680.
     */
    protected Point getEdgePoint(int x, int y) {
        int statusBarheight = convertDpToPx(25);
        int screenheight = getScreenSize().y - statusBarheight;
        int screenwidth = getScreenSize().x;
        int margin = mMargin;
        Log.d(TAG, "screensize:" + screenwidth + "X" + screenheight);
        if (x < (screenwidth - mShrinkWidth) / 2)
            x = margin;
        else
            x = screenwidth - mShrinkWidth - margin - mShadowMargin;
        if (y < margin)
            y = margin;
        else if (y > screenheight - margin - mShrinkHeight)
            y = screenheight - margin - mShrinkHeight - mShadowMargin;
        return new Point(x, y);
    }

    /**
     * Returns a point one full screen height above the origin, or 0,0 when no display was found.
     */
    protected Point getExpandLowestPoint() {
        Point size = getScreenSize();
        return new Point(0, -size.y);
    }

    protected FrameLayout getExtendedView() {
        return mExtendView;
    }

    public boolean isExpand() {
        return mIsExpanded;
    }

    @Override
    public boolean isReady() {
        return mReady;
    }

    @Override
    public void loadAd() {
        // Each call resets readiness and AdStatus first. When device info isn't ready yet, it is
        // requested and loadAd runs again from the onload callback.
        mReady = false;
        mAdStatus.reset();
        DeviceInfo deviceInfo = AdUtils.getDeviceInfo();
        if (AdUtils.isDeviceInfoReady()) {
            String url = null;
            if (mTesting) {
                url = String.format(mTestUrl, mSpaceId);
            } else {
                url = String.format(mBaseUrl, mSpaceId);
            }
            url = AdUtils.toServer(url);
            String[] info = deviceInfo.toArray("ad");
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    // Each device info entry is appended verbatim after an ampersand.
                    url = url + '&' + info[i];
                }
            }
            // A request that is still running is left alone, so calling loadAd during a load does
            // not start a second one.
            if (mAdRequest.getStatus() == AsyncTask.Status.FINISHED) {
                mAdRequest = new AdRequest(mContext, mResponseHandler, REQUEST_CODE);
            }
            if (mAdRequest.getStatus() == AsyncTask.Status.PENDING) {
                mAdRequest.execute(url);
            }
        } else {
            new AdUtils() {
                @Override
                public void onload() {
                    loadAd();
                }
            }.request(mContext);
        }
    }

    protected boolean onChange() {
        return false;
    }

    protected void onExpand() {
    }

    protected boolean onClick() {
        // Collapsing through a tap passes close=false, so the ad stays on screen with dragging
        // re-enabled.
        if (!mIsExpanded)
            extendAds();
        else
            shrinkAds(false);
        return true;
    }

    @Override
    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    @Override
    public void setTesting(boolean testMode) {
        mTesting = testMode;
    }

    @Override
    public void show() {
        // The ad counts as showed only if the content has already loaded; otherwise onLoad reports
        // it later.
        mShow = true;
        mAdStatus.setShowed(mShow && mReady);
    }

    public void shrinkAds(boolean close) {
        mIsExpanded = false;
        if (close) {
            hide();
            // The service is stopped with a State extra of 0 after the ad is marked closed.
            mContext.stopService(new Intent(mContext,PopUpAdService.class).putExtra("State", 0));
        } else {
            // The tile is brought back in front, and subclasses are notified through onChange to
            // reposition it.
            bringToFront();
            enableListener(true);
            onChange();
        }
    }

    @Override
    public void stopLoading() {
        // Both the network request and the web view load are stopped; mReady is left as it was.
        mAdRequest.abort();
        mWebview.stopLoading();
    }

    private int convertDpToPx(float dp) {
        // The cast truncates toward zero, so fractional pixel results round down.
        Resources r = getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                r.getDisplayMetrics());
    }

    private Ad getAd() {
        return this;
    }

}
