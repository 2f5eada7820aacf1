/*
 * Static helpers for ads. getNativeAds loads native ads through the Facebook Audience Network
 * manager and hands them to a listener callback. trackTorvitoAd reports a click to its tracking
 * URL, then opens a rewritten copy of that URL in a browser unless the notice reply turns that
 * off.
 */
package moo.locker.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdsManager;

import java.util.HashMap;
import java.util.Map;

import moo.locker.Locker;
import moo.locker.backend.NoticeBackend;
import moo.locker.backend.model.NoticeResponse;
import moo.locker.core.App;
import moo.locker.core.Logger;
import moo.locker.service.HeadRequestService;
import moo.locker.util.Utils;

public class Ad {
	private static final String INVITE_CODE = "ivc";
	private static final int MAX_NATIVE_ADS = 1;

	private static NativeAd mNativeAd;

	public static void init(Activity activity) {
	}

	public interface NativeAdsListener {
		void onNativeAdError();

		void onNativeAdsLoaded(NativeAd[] ads);
	}

	public static void destroyNativeAd() {
		if (mNativeAd != null) {
			mNativeAd.destroy();
		}
	}

	public static void getNativeAds(Context context,
									final NativeAdsListener listener) {
		// Without a configured native id, the error callback fires at once on the caller's thread
		// and no request is made.
		if (App.config().getFanNativeId() == null) {
			listener.onNativeAdError();
		} else {
			final NativeAdsManager manager = new NativeAdsManager(context, Locker.getFANId(context), MAX_NATIVE_ADS);
			manager.setListener(new NativeAdsManager.Listener() {
				@Override
				public void onAdsLoaded() {
					if (listener != null) {
						Map<String, NativeAdBase> map = new HashMap<String, NativeAdBase>();
						// Pulls up to MAX_NATIVE_ADS ads and keys them by id so a repeated ad
						// appears only once. With the limit of 1, the listener gets zero or one
						// ad.
						for (int i = 0; i < MAX_NATIVE_ADS; i++) {
							NativeAdBase ad = manager.nextNativeAd();
							if (ad != null && !map.keySet().contains(ad.getId())) {
								map.put(ad.getId(), ad);
							}
						}

						listener.onNativeAdsLoaded(map.values().toArray(new NativeAd[map.values().size()]));
					}
				}

				@Override
				public void onAdError(AdError adError) {
					Logger.e("adError:" + adError.getErrorMessage());
					listener.onNativeAdError();
				}
			});
			manager.loadAds(NativeAdBase.MediaCacheFlag.ALL);
		}
	}

	public static void trackTorvitoAd(Context context, moo.locker.backend.model.Ad ad,
									  String tracking_url, boolean should_track) {
		if (context == null) {
			return;
		}

		// The HEAD request service receives the tracking URL as passed in, before the icid rewrite
		// below.
		Intent i2 = new Intent(App.getInstance(), HeadRequestService.class);
		i2.putExtra("tracking_url", tracking_url);
		context.startService(i2);

		// Drops any icid parameter with a 32-character value so that only the device's own is
		// appended. For example, h/t?a=1&icid=<32 chars> becomes h/t?a=1, and then gains &icid=,
		// &app_type=, &dst=1 and &adid=.
		tracking_url = tracking_url.replaceAll("\\?icid=.{32}&?", "?").replaceAll("&icid=.{32}", "");
		String adId;
		adId = Utils.getAdvertisingId();
		String url = tracking_url + "&icid=" + Utils.getUDID() + "&app_type=" + Utils.getAppType() + "&dst=1&adid=" + adId;

		NoticeResponse response = NoticeBackend.getNoticeResponse();
		if (response == null || !response.webview_app_click) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// NEW_TASK lets the view intent start from a non-Activity context such as the
			// application or a service.
			intent = intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent);
		}
	}
}
