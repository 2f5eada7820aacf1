/*
 * WebView that renders ad HTML and reports page load, close and click events to an
 * AdsHandleInterface. init configures rendering and installs the client that routes links, setHtml
 * loads new markup and re-arms the one-time load callback. setListener must supply the handler
 * before any page finishes or link is followed, because the client calls it without a null check.
 */
package com.torvito;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** webview to display ads */
class AdWebView extends WebView {
  private static final String TAG = "[TorviTo]AdWebView";

  /**
   * Limits onLoad to once per setHtml, since setHtml loads about:blank before the ad markup and
   * onPageFinished can run more than once.
   */
  private boolean mOnload = false;

  private AdsHandleInterface mAdsHandle = null;

  public AdWebView(Context context) {
    this(context, null);
  }

  public AdWebView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AdWebView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

  }

  /** enable ad webview to receive user click/touch */
  @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
  public void enableTouch() {
    // A null listener means no touch handler intercepts events before the WebView.
    this.setOnTouchListener(null);
    /** enable javascript */
    this.getSettings().setJavaScriptEnabled(true);
  }

  public void hide() {
    this.setVisibility(View.INVISIBLE);
  }

  @SuppressLint("InlinedApi")
  public void init() {
    this.setDrawingCacheEnabled(true);
    this.getSettings().setLoadWithOverviewMode(true);
    this.getSettings().setUseWideViewPort(false);
    /** force software layer rendering */
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    /** raise render priority on older devices */
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
      this.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    }
    /** disable cache to display latest ad */
    this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    this.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        if (!mOnload) {
          mOnload = true;
          mAdsHandle.onLoad();
        }
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.contains("close://now")) {
          return mAdsHandle.onClose();
        } else if (url.contains("http")) {
          return mAdsHandle.onClick();
        } else {
          return super.shouldOverrideUrlLoading(view, url);
        }
      }
    });
  }

  public void setHtml(String html) {
    mOnload = false;
    this.loadUrl("about:blank");
    this.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    /** set background color for web view to transparent */
    this.setBackgroundColor(0x00000000);
  }

  public void setListener(AdsHandleInterface handle) {
    mAdsHandle = handle;
  }

  public void show() {
    this.setVisibility(View.VISIBLE);
  }
}
