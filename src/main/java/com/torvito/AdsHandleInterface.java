package com.torvito;

/** Events of the ad markup shown in an AdWebView */
interface AdsHandleInterface {

  /** The ad asked to be closed (close://now) */
  boolean onClose();

  /** A link in the ad was followed */
  boolean onClick();

  /** The ad markup finished loading */
  void onLoad();
}
