package com.torvito;

/** An ad of the network: banner, interstitial or pop-up */
public interface Ad {

  boolean isReady();

  void loadAd();

  void setAdListener(AdListener adListener);

  void setTesting(boolean flag);

  void show();

  void stopLoading();
}
