package com.torvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;


import com.torvito.info.AdUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubserver.AdNetworkServer;

/** The ad SDK's jobs against the ad-network stand-in: banner, interstitial, pop-up, referrer, install tracking */
@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {

  private static AdNetworkServer server;
  private final List<String> events = new ArrayList<>();
  private Application app;

  @BeforeClass
  public static void startServer() throws Exception {
    server = AdNetworkServer.start();
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  @Before
  public void pointSdkAtServer() {
    AdUtils.serverUrl = server.url();
    app = RuntimeEnvironment.getApplication();
  }

  private final AdListener listener = new AdListener() {
    @Override public void onReceiveAd(Ad ad) { events.add("receive"); }
    @Override public void onFailedToReceiveAd(Ad ad, AdErrorCode e) { events.add("fail " + e); }
    @Override public void onPresentScreen(Ad ad) { events.add("present"); }
    @Override public void onDismissScreen(Ad ad) { events.add("dismiss"); }
    @Override public void onLeaveApplication(Ad ad) { events.add("leave"); }
  };

  /** Runs the main looper until the condition holds, while the SDK's tasks talk to the server */
  static void await(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  @Test
  public void bannerLoadsShowsAndOpensItsTrackingLink() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    BannerAdView banner = new BannerAdView(activity, "100");
    banner.setAdListener(listener);
    banner.loadAd();
    AdWebView web = (AdWebView) banner.getChildAt(0);
    ShadowWebView shadowWeb = shadowOf(web);
    await(() -> shadowWeb.getLastLoadDataWithBaseURL() != null);
    // the ad's image was fetched and is shown from the cache
    String html = shadowWeb.getLastLoadDataWithBaseURL().data;
    assertTrue(html, html.contains("file://"));
    assertFalse(html, html.contains("/img/ad_100.png\""));

    shadowWeb.getWebViewClient().onPageFinished(web, "about:blank");
    banner.show();
    assertTrue(banner.isReady());
    assertEquals(List.of("receive", "present"), events);

    String link = server.url() + "/click?sid=100";
    shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, link);
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertTrue(opened.getDataString(), opened.getDataString().startsWith(link + "&app=Corner+Shop"));
    assertEquals("leave", events.get(2));
  }

  @Test
  public void noFillAndAnUnreachableServerReachOnFailedToReceiveAd() throws Exception {
    BannerAdView banner = new BannerAdView(app, "999");
    banner.setAdListener(listener);
    banner.loadAd();
    await(() -> !events.isEmpty());
    assertEquals("fail [-1] Fail to load ads. Check if space id is valid.", events.get(0));

    // a second load on the same view, with the server gone
    AdUtils.serverUrl = "http://127.0.0.1:1";
    banner.loadAd();
    await(() -> events.size() == 2);
    assertEquals("fail [-1] ", events.get(1));
    assertFalse(banner.isReady());
  }

  @Test
  public void interstitialShowsItsActivityThatReportsClickAndClose() throws Exception {
    InterstitialAd ad = new InterstitialAd(app, "200");
    ad.setAdListener(listener);
    ad.loadAd();
    await(ad::isReady);
    assertEquals(List.of("receive"), events);

    ad.show();
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(InterstitialAdActivity.class.getName(), started.getComponent().getClassName());
    assertTrue(started.getStringExtra("html").contains("close://now"));
    assertTrue(started.getStringExtra("tracking_link").contains("/click?sid=200"));

    InterstitialAdActivity activity = Robolectric.buildActivity(InterstitialAdActivity.class, started).setup().get();
    AdWebView web = findWebView(activity.getWindow().getDecorView());
    ShadowWebView shadowWeb = shadowOf(web);
    shadowWeb.getWebViewClient().onPageFinished(web, "about:blank");
    shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, started.getStringExtra("tracking_link"));
    assertEquals(started.getStringExtra("tracking_link"), shadowOf(activity).getNextStartedActivity().getDataString());
    shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, "close://now");
    assertTrue(activity.isFinishing());
    activity.onDestroy();
    assertEquals(List.of("receive", "present", "leave", "dismiss"), events);
  }

  private static AdWebView findWebView(View view) {
    if (view instanceof AdWebView) {
      return (AdWebView) view;
    }
    if (view instanceof android.view.ViewGroup) {
      android.view.ViewGroup group = (android.view.ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        AdWebView found = findWebView(group.getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  @Test
  public void popUpServiceFloatsTheAdExpandsOnTapAndHidesOnShowFalse() throws Exception {
    ShadowSettings.setCanDrawOverlays(true);
    ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE));
    PopUpAdService.spaceId = "1";
    PopUpAdService service = Robolectric.buildService(PopUpAdService.class,
        new Intent(app, PopUpAdService.class).putExtra(PopUpAdService.ORIENTATION_CHANGE, true)).create().startCommand(0, 1).get();
    assertEquals(1, windows.getViews().size());
    PopUpAdView popup = (PopUpAdView) windows.getViews().get(0);
    await(() -> popup.getVisibility() == View.VISIBLE);

    popup.performClick();
    assertTrue(popup.isExpand());
    assertEquals(2, windows.getViews().size());

    service.onStartCommand(new Intent(app, PopUpAdService.class).putExtra(PopUpAdService.ORIENTATION_CHANGE, false), 0, 2);
    assertEquals(View.INVISIBLE, popup.getVisibility());
    service.onDestroy();
    assertTrue(windows.getViews().isEmpty());
  }

  @Test
  public void installReferrerIsStoredOnceAndSentWithInstallTracking() throws Exception {
    TorvitoAdBroadcastReceiver receiver = new TorvitoAdBroadcastReceiver();
    receiver.onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER")
        .putExtra("referrer", "utm_source%3Dpromo%26ivc%3DAB+1"));
    receiver.onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "other"));
    assertEquals("utm_source=promo&ivc=AB+1", app.getSharedPreferences(TorvitoAdBroadcastReceiver.RECEIVER_FILE,
        Context.MODE_PRIVATE).getString(TorvitoAdBroadcastReceiver.RECEIVER_KEY, null));

    List<String> results = new ArrayList<>();
    TorvitoAdTrackingService.setServiceListener(new TorvitoAdTrackingService.Listener() {
      @Override public void onTorvitoComplete(String result) { results.add(result); }
      @Override public void onTorvitoError(String error) { results.add("error " + error); }
    });
    // the extras that torvito.common.Ad.startTrackingService sets
    Intent intent = new Intent(app, TorvitoAdTrackingService.class)
        .putExtra("norvario_data", "ivc=CODE7&phm=Pixel&grp=mc")
        .putExtra("norvario_cookie", "session=abc")
        .putExtra("norvario_app_hash", "hash1")
        .putExtra("norvario_app_key", "key1")
        .putExtra("norvario_debug", false);
    Robolectric.buildService(TorvitoAdTrackingService.class, intent).create().startCommand(0, 1);
    await(() -> !results.isEmpty());
    assertEquals("Referral success:{\"tracked\":true,\"installs\":1}", results.get(0));
    Map<String, String> install = server.installs().get(0);
    assertEquals("session=abc", install.get("Cookie"));
    assertEquals("key1", install.get("App-Key"));
    assertEquals("hash1", install.get("App-Hash"));
    assertEquals("CODE7", install.get("ivc"));
    assertEquals("utm_source=promo&ivc=AB+1", install.get("referrer"));

    // without the notice's app key the network refuses the install
    intent.removeExtra("norvario_app_key");
    Robolectric.buildService(TorvitoAdTrackingService.class, intent).create().startCommand(0, 2);
    await(() -> results.size() == 2);
    assertEquals("error Connection problem:403", results.get(1));
  }
}
