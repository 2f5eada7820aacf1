package com.torvito;

/** Ad state events for the host app */
public interface AdListener {

  void onReceiveAd(Ad ad);

  void onFailedToReceiveAd(Ad ad, AdErrorCode errorCode);

  void onPresentScreen(Ad ad);

  void onDismissScreen(Ad ad);

  void onLeaveApplication(Ad ad);
}
