/*
 * Runs a full-screen lock screen as a three-page ViewPager that opens on page 1, the lock view.
 * Swiping to page 2 either unlocks at once or, when a PIN is set, shows the PIN page. An unlock
 * may first run an ad action or show a confirm dialog. Actions chosen on the lock screen, such as
 * opening a link, an installed app or an update or contact callback, are only recorded in fields.
 * They run from onDestroy, after LockUtil has removed the lock view. Incoming calls and
 * PHONE_RINGING broadcasts take the lock view down while the activity stays alive.
 */
package moo.locker.activity;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.LruCache;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import common.R;

import java.io.IOError;
import java.util.LinkedHashMap;

import moo.locker.Locker;
import moo.locker.adapter.LockscreenViewAdapter;
import moo.locker.backend.LockscreenBackend;
import moo.locker.backend.NoticeBackend;
import moo.locker.backend.SharedBackend;
import moo.locker.backend.model.NoticeResponse;
import moo.locker.common.Update;
import moo.locker.core.Analytics;
import moo.locker.core.App;
import moo.locker.core.BackgroundWorker;
import moo.locker.core.Http;
import moo.locker.core.Logger;
import moo.locker.receiver.PhoneStateReceiver;
import moo.locker.util.LockUtil;
import moo.locker.util.ResourcesUtil;
import moo.locker.util.SharedPreferencesUtil;
import moo.locker.util.Utils;
import moo.locker.view.LockscreenView;
import moo.locker.view.SearchView;
import moo.locker.view.SecurityView;

/**
 * Listens to page changes to detect a user swipe onto page 2, and receives PIN results from
 * SecurityView so it can close itself.
 */
public class LockScreenActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, SecurityView.SecurityListener {

	/**
	 * Preference key for this dialog's skip choice; the dialogs in this class store that choice
	 * through SharedBackend, not under this key.
	 */
	public static final String PREF_FB_NO_COIN_AD_SKIP = "fb_no_coin_ad_skip";

	/**
	 * Preference key saved from the redirect dialog's checkbox; when true, openRedirectDialog
	 * skips the dialog and opens the app link directly.
	 */
	public static final String PREF_NO_MOOCASH_APP_SKIP = "no_moocash_app_skip";

	public final static String SETTINGS_SECURITY_TYPE = "settings_security_type";

	public static final String SECURITY_PIN_PASS = "settings_security_pin_pass";

	/**
	 * Values compared with SharedBackend.getSecurityType(); SECURITY_NONE lets a swipe to page 2
	 * unlock, and SECURITY_PIN routes it through the PIN page.
	 */
	public static final int SECURITY_NONE = 0;

	public static final int SECURITY_PIN = 1;

	public static final String FIRST_CLICK = "lockscreen.first.click";

	/**
	 * Broadcast action that makes this activity drop the lock view; the receiver is registered in
	 * onCreate and unregistered in onDestroy.
	 */
	public static final String PHONE_RINGING = "phone.ringing";

	/**
	 * Memory-cache key for the system wallpaper bitmap loaded in onCreate.
	 */
	private static final String WALLPAPER = "wallpaper";

	private BroadcastReceiver mPhoneReceiver;

	/**
	 * True from the end of onCreate until onDestroy, so other code can check whether a lock screen
	 * instance is alive.
	 */
	public static boolean isActive;

	private LockscreenBackend mLockscreenBackend;

	private FrameLayout mOverlay;

	private SharedPreferences mPref;

	/**
	 * Last page reported by onPageSelected; 2 means the user is on the PIN/unlock page.
	 */
	private int mViewPagerPosition;

	private ViewPager mViewPager;

	private ImageView mWallpaper;

	private WallpaperManager mWallpaperManager;

	private LruCache<String, Bitmap> mMemoryCache;

	/**
	 * Previous scroll state, kept so onPageScrollStateChanged can tell a user fling (DRAGGING then
	 * SETTLING) from a programmatic page change.
	 */
	private int mPageScrollState;

	/**
	 * Target that onDestroy opens: a URL when mIsSearchClicked is set, or an app id when
	 * mIsSearchAppClicked is set.
	 */
	private String mSearchLink;

	/**
	 * The centre page's view, cast from the view tagged "lockscreen1"; set by openAd and cleared
	 * when the lock is destroyed.
	 */
	private Listener mListener;

	private SharedBackend mSharedBackend;

	private boolean mIsSearchAppClicked;

	private boolean mIsSearchClicked;

	/**
	 * True only after a real user fling; closeLockscreen resets it before it jumps to page 2, so
	 * that jump cannot trigger openAd.
	 */
	private boolean mIsUserDragged;

	private LockscreenViewAdapter mPageAdapter;

	/**
	 * Set when the swiped ad was a share ad; onDestroy then opens this app's own entry through
	 * Utils.openAppInstalled.
	 */
	private boolean mIsShareSwipe;

	private Update.UpdateCallback mUpdateCallback;

	private Update.ContactCallback mContactCallback;

	private SharedPreferencesUtil mSharedUtil;

	private LockUtil mLockUtil;

	private NoticeResponse mNoticeResponse;

	private PhoneStateReceiver phoneStateListener;

	/**
	 * Puts a bitmap only when the key is absent, so an existing cached entry is never replaced.
	 */
	private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	/**
	 * Drops the listener and lock view and then finishes; because mLockUtil is nulled, a second
	 * call skips unlock() but still calls finish().
	 */
	private void destroyLockscreen() {
		if (mLockUtil != null) {
            if (mListener != null) {
                mListener = null;
            }
            mLockUtil.unlock();
            mLockUtil = null;
        }
		finish();
	}

	private Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	/**
	 * Handles the ad shown on the lockscreen when it is swiped away.
	 * Returns true when a dialog was opened instead of unlocking.
	 */
	private boolean openAd() {
		// Page 1's view carries the tag "lockscreen1" and must implement Listener, or the cast
		// fails.
		mListener = (Listener) mViewPager.findViewWithTag("lockscreen1");
		// Exactly one ad branch runs, checked in this order: tracking URL, native ad, share ad,
		// gig redirect pages, gig video, gigs URL.
		if (LockscreenView.sTrackingUrl != null) {
			final NoticeResponse noticeResponse = NoticeBackend.getNoticeResponse();
			String appInstalled = null;
			if (noticeResponse != null) {
				// Keeps the last listed moocash id that is installed; with none installed, the
				// redirect dialog is shown instead of the tracking call.
				for (String moocashId : noticeResponse.moocash_id) {
					if (Utils.isAppInstalled(moocashId)) {
						appInstalled = moocashId;
					}
				}
			}
			Logger.e("openAd:appInstalled:" + appInstalled);
			if (appInstalled == null) {
				openRedirectDialog(ResourcesUtil.getString(R.string.lockscreen_offer_title_offer),
								ResourcesUtil.getString(R.string.lockscreen_offer_description),
								null,
								"http://rewards.example");
				// A dialog is open, so the caller must not close the lock screen; the dialog's
				// buttons decide.
				return true;
			} else {
				Locker.setTorvitoAdTracking(getApplicationContext(),
								LockscreenView.mAd,
								LockscreenView.sTrackingUrl,
								appInstalled);
			}
		} else if (LockscreenView.sIsNativeAd) {
			final int clickLimit = mSharedUtil.getIntValue(LockscreenView.PREF_FB_CLICK_LIMIT, 0);
			// Example: with fb.limit 3 and 3 clicks already stored, the dialog is offered; with 2
			// stored, the click is recorded and the count becomes 3. A missing notice response
			// always goes to the dialog.
			if (mNoticeResponse == null || mNoticeResponse.fb.limit <= clickLimit) {
				return openFbNoCoinDialog();
			}
			LockscreenView.sIsNativeAd = false;
			mListener.facebookClicked();
			mSharedUtil.putIntValue(LockscreenView.PREF_UPDATE_FB_COIN_TIMESTAMP, Utils.nowTimestamp());
			mSharedUtil.putIntValue(LockscreenView.PREF_FB_CLICK_LIMIT, clickLimit + 1);
		} else if (LockscreenView.sIsShareAd) {
			mIsShareSwipe = true;
		} else if (LockscreenView.sGigsFeaturedRedirectPage || LockscreenView.sGigsRedirectPage) {
			Locker.setGigRedirectTask(getApplicationContext(),
							LockscreenView.sGigsFeaturedRedirectPage);
		} else if (LockscreenView.sGigsVideoPage) {
			Locker.setGigVideoTask(getApplicationContext());
		} else if (LockscreenView.sGigsUrl != null) {
			Locker.setGigsFeaturedTasks(getApplicationContext(), LockscreenView.sGigsUrl);
		}
		Logger.e("sGigsUrl:" + LockscreenView.sGigsUrl);
		return false;
	}

    /**
     * Returns false when the user chose earlier to skip this dialog, so the caller goes on
     * unlocking; otherwise it shows the dialog and returns true.
     */
    private boolean openFbNoCoinDialog() {
        if (mPref != null &&
                mSharedBackend.getFbShowSwipeDialog()) {
            LockscreenView.sIsNativeAd = false;
            mListener.facebookClicked();
            return false;
        }
        final View checkbox = LayoutInflater.from(this).inflate(R.layout.checkbox, null);
        final CheckBox skip = (CheckBox) checkbox.findViewById(R.id.skip);
        Dialog dialog = new androidx.appcompat.app.AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog))
                .setCancelable(false)
                .setView(checkbox)
                .setTitle(getResources().getString(R.string.lockscreen_skip_fb_no_coin_title))
                .setMessage(getResources().getString(R.string.lockscreen_skip_fb_no_coin_desc))
                .setPositiveButton(R.string.lockscreen_skip_fb_no_coin_positive,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LockscreenView.sIsNativeAd = false;
                                mListener.facebookClicked();
                                closeLockscreen(true, false);
                                // The skip choice is saved only on the positive button; cancelling
                                // leaves it unset, so the dialog is offered again next time.
                                mSharedBackend.setFbShowSwipeDialog(skip.isChecked());
                            }
                        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // rewind
                        mViewPager.setCurrentItem(1);
                    }
                }).create();
        final Window window = dialog.getWindow();
        if (window != null) {
            // Gives the dialog the lock screen's window type so it shows above the lock view
            // rather than behind it.
            window.setType(Utils.getLockscreenWindowFlag());
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        }
        dialog.show();
        return true;
    }

	/**
	 * Offers to open appLink; when declined, opens link if given
	 */
	private void openRedirectDialog(String title, String desc, final String link, final String appLink) {
		// The skip choice goes straight to opening appLink through searchSuggestionOnClick, which
		// still passes through closeLockscreen and the PIN check.
		if (mPref != null &&
						mSharedUtil.getBooleanValue(PREF_NO_MOOCASH_APP_SKIP, false)) {
			searchSuggestionOnClick(appLink);
			return;
		}
		final View checkbox = LayoutInflater.from(this).inflate(R.layout.checkbox, null);
		final CheckBox skip = (CheckBox) checkbox.findViewById(R.id.skip);
		Dialog dialog = new androidx.appcompat.app.AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog))
						.setCancelable(false)
						.setView(checkbox)
						.setTitle(title)
						.setMessage(desc)
						.setPositiveButton(R.string.get,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												mIsSearchClicked = true;
												mSearchLink = appLink;
												mSharedUtil.putBooleanValue(PREF_NO_MOOCASH_APP_SKIP, skip.isChecked());
												// Forced close only on the PIN page, where the PIN
												// was passed; else the PIN page comes first. The
												// link opens from onDestroy.
												closeLockscreen(mViewPagerPosition == 2, true);
											}
										})
						.setNegativeButton(R.string.cancel,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												if (link != null) {
													searchSuggestionOnClick(link);
												} else {
													// rewind
													mViewPager.setCurrentItem(1);
												}
											}
										}).create();
		// Same window setup as the no-coin dialog, so this dialog also shows above the lock view.
		final Window window = dialog.getWindow();
		if (window != null) {
			window.setType(Utils.getLockscreenWindowFlag());
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
							| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		}
		dialog.show();
	}

	/**
	 * close forces an unlock; otherwise the lock only closes when security is SECURITY_NONE. With
	 * a PIN and setFocus true, it moves to page 2 so the PIN is asked before any pending action
	 * runs.
	 */
	public void closeLockscreen(boolean close, boolean setFocus) {
		if (mSharedBackend == null) {
			// Created lazily because PIN callbacks or dialog buttons can call this before or after
			// onCreate has set the field.
			mSharedBackend = new SharedBackend(getApplicationContext());
		}
		if (close || mSharedBackend.getSecurityType() == SECURITY_NONE) {
			Logger.e("closeLockscreen:");
			if (mLockscreenBackend != null) {
				// Lets the backend prepare the next lock screen before this one is torn down.
				mLockscreenBackend.updateNextLockscreen(getApplicationContext());
			}
			destroyLockscreen();
			// Zero animations so the unlock happens without the fade used on entry.
			overridePendingTransition(0 ,0);
		} else {
			if (setFocus) {
				mIsUserDragged = false;
				mViewPager.setCurrentItem(2);
                Logger.e("viewpager:request focus:" + mViewPager.requestFocus());
			}
		}
	}

	@Override
	public void onBackPressed() {
		Logger.e("onBackPressed");
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Analytics.init(LockScreenActivity.this);
		Analytics.setScreenName(LockScreenActivity.this, "LockscreenView");
		App.init(LockScreenActivity.this);

		// Records a WebView's user agent string in Http.sUserAgent.
		Http.sUserAgent = new WebView(LockScreenActivity.this).getSettings().getUserAgentString();

		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		// Get max available VM memory, exceeding this amount will throw an
		// OutOfMemory exception. Stored in kilobytes as LruCache takes an
		// int in its constructor.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = maxMemory / 8;

		// Example: with a 256 MB heap, maxMemory is 262144 KB and the cache holds 32768 KB; a
		// 1080x1920 ARGB_8888 wallpaper weighs 8294400 / 1024 = 8100 KB.
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

			@Override
			protected int sizeOf(String k, Bitmap value) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return value.getByteCount() / 1024;
			}
		};

		mSharedUtil = new SharedPreferencesUtil(getApplicationContext());

		mPref = PreferenceManager.getDefaultSharedPreferences(LockScreenActivity.this);

		ViewGroup baseView;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}

		// Inflated with the transparent theme and handed to LockUtil, which places this view as
		// the lock overlay instead of using setContentView.
		ContextThemeWrapper crt = new ContextThemeWrapper(this, R.style.Theme_Transparent);
		baseView = (ViewGroup) LayoutInflater.from(crt).inflate(R.layout.activity_lockscreen, null);

		mLockUtil = LockUtil.getInstance(this);
		mLockUtil.setLockView(baseView);
		if (mLockUtil != null) {
			mLockUtil.lock();
		}

		mViewPager = (ViewPager) baseView.findViewById(R.id.lockscreen_viewpager);
        mViewPager.setBackgroundColor(ResourcesUtil.getColor(R.color.black_transparent_2));

		mPageAdapter = new LockscreenViewAdapter(LockScreenActivity.this);
		mViewPager.setAdapter(mPageAdapter);
		mViewPager.setCurrentItem(1);
		mViewPager.addOnPageChangeListener(this);

		mWallpaper = (ImageView) baseView.findViewById(R.id.activity_lockscreen_wallpaper);

		BitmapDrawable drawable = null;

		// Each step sits in its own try, so a failure leaves drawable null and the wallpaper image
		// is simply not set, instead of the activity crashing.
		if (!isFinishing()) {
			try {
				mWallpaperManager = WallpaperManager.getInstance(getApplicationContext());
			} catch (NullPointerException ignored) {
			} catch (SecurityException ignored){
			} catch (IOError ignored) {}
			try {
				drawable = (BitmapDrawable) mWallpaperManager.getDrawable();
			} catch (NullPointerException ignored) {
			} catch (SecurityException ignored) {
			} catch (IOError ignored){}
			try {
				addBitmapToMemoryCache(WALLPAPER, drawable.getBitmap());
			} catch (NullPointerException ignored) {
			} catch (SecurityException ignored) {
			} catch (IOError ignored) {}
		}

		if (drawable != null) {
			try {
				final Bitmap bitmap = getBitmapFromMemCache(WALLPAPER);
				mWallpaper.setImageBitmap(bitmap);
			} catch (IOError ignored) {}
		}

		isActive = true;

		mNoticeResponse = NoticeBackend.getNoticeResponse();
		BackgroundWorker backgroundWorker = new BackgroundWorker(LockScreenActivity.this);
		// The backend is looked up in BackgroundWorker under a fixed key and created and stored
		// there only when absent, so a stored instance is reused.
		mLockscreenBackend = (LockscreenBackend) backgroundWorker.get("lockscreen_backend_init");
		if (mLockscreenBackend == null) {
			mLockscreenBackend = new LockscreenBackend(getApplicationContext());
			backgroundWorker.put("lockscreen_backend_init", mLockscreenBackend);
		}

		mSharedBackend = new SharedBackend(getApplicationContext());

		// Call-state changes go to PhoneStateReceiver until onDestroy stops the listener with
		// LISTEN_NONE.
		phoneStateListener = new PhoneStateReceiver(getApplicationContext());
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}

		// A call or a clock alarm takes the lock view down; the call's end (PhoneStateReceiver) or
		// the alarm's (AlarmStateReceiver) starts the lock screen again.
		mPhoneReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (mLockUtil != null) {
					mLockUtil.unlock();
				}
			}
		};
		// From API 33 a runtime receiver must declare whether it is exported; this one is marked
		// not exported, so other apps cannot send it the action.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mPhoneReceiver, new IntentFilter(PHONE_RINGING), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mPhoneReceiver, new IntentFilter(PHONE_RINGING));
		}
	}

	@Override
	protected void onDestroy() {
		Logger.e("closeLockscreen:onDestroy");

		final TelephonyManager telephonyManager = (TelephonyManager)
						getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			telephonyManager.listen(phoneStateListener,
							PhoneStateListener.LISTEN_NONE);
		}
		// Pairs with the registration in onCreate; the receiver is unregistered on every destroy.
		unregisterReceiver(mPhoneReceiver);

		if (mWallpaperManager != null) {
			mWallpaperManager = null;
		}

		if (mViewPager != null) {
			mViewPager.removeOnPageChangeListener(this);
		}

		isActive = false;

		// Detaching the drawable callback keeps the wallpaper drawable from holding a reference to
		// the ImageView.
		if (mWallpaper.getDrawable() != null) {
			mWallpaper.getDrawable().setCallback(null);
		}

        if (mMemoryCache != null) {
            mMemoryCache = null;
        }

        // execute a new activity if needed
        if (mUpdateCallback != null) {
            mUpdateCallback.onComplete();
        } else if (mContactCallback != null) {
            mContactCallback.onComplete();
        } else if (mIsSearchClicked && mSearchLink != null) {
			final Intent searchIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(mSearchLink));
			startActivity(searchIntent);
			mIsSearchClicked = false;
			mSearchLink = null;
		} else if (mIsSearchAppClicked && mSearchLink != null) {
			Utils.openAppInstalled(mSearchLink);
			mSearchLink = null;
        } else if (mIsShareSwipe) {
            Utils.openAppInstalled(Utils.getAppId(getApplicationContext()));
        }
        Update.destroy();
        super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.e("onKeyDown");
		// Consumes volume, power, camera, home and a long-pressed menu key. Since && binds tighter
		// than ||, the long-press test applies only to the menu key; other keys go to super.
		return keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
						keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
						keyCode == KeyEvent.KEYCODE_POWER ||
						keyCode == KeyEvent.KEYCODE_CAMERA ||
						keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress() ||
						keyCode == KeyEvent.KEYCODE_HOME ||
						super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Only a drag that turns into settling counts as a user swipe; setCurrentItem goes from
		// idle to settling and leaves the flag unchanged.
		if (mPageScrollState == ViewPager.SCROLL_STATE_DRAGGING &&
						state == ViewPager.SCROLL_STATE_SETTLING) {
            mIsUserDragged = true;
		}
		mPageScrollState = state;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		LinkedHashMap<String, String> extraData = new LinkedHashMap<>();
		mViewPagerPosition = position;
        // Page 0 is the search page; focus is given to its field only while page 0 is shown and
        // taken away when the user leaves for page 2.
        final View view = mPageAdapter.getView(0);
		if (position == 2) {
			if (view instanceof SearchView) {
				((SearchView) view).setSearchFocus(false);
			}
			// With a PIN set, the PIN view on page 2 reports back to this activity and gets ready
			// for fingerprint input.
			if (mSharedBackend.getSecurityType() == SECURITY_PIN) {
				final SecurityView pinView = (SecurityView) mViewPager
								.findViewWithTag("lockscreen" + position);
				pinView.setListener(this);
				pinView.initLayoutForFingerprint();
			}
			boolean adsClicked = false;
			// An exception from openAd leaves adsClicked false, so the finally block still closes
			// the lock and a broken ad cannot keep it locked.
			try {
				if (mPageScrollState == ViewPager.SCROLL_STATE_SETTLING &&
                        mIsUserDragged &&
								mSharedBackend.getSecurityType() == SECURITY_NONE) {
					extraData.put("page", String.valueOf(position));
					adsClicked = openAd();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				extraData.put("page", String.valueOf(position));
				Analytics.setScreenName(LockScreenActivity.this, "LockscreenDefaultFragment", extraData);
				if (!adsClicked) {
					// With a PIN, close=false and setFocus=false make this a no-op, leaving the
					// user on the PIN page; with SECURITY_NONE it unlocks.
					closeLockscreen(false, false);
				}
			}
		} else if (position == 0 && view instanceof SearchView) {
			((SearchView) view).setSearchFocus(true);
		}
	}

	/**
	 * With a PIN set this shows page 2; with no security it closes the lock, and onDestroy then
	 * runs any stored callback.
	 */
	public void onPinValidate() {
		closeLockscreen(false, true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mPageAdapter != null) {
			// Refreshes the pages each time the activity comes back to the foreground.
			mPageAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onValidateSuccess() {
        // Runs the ad step only when the PIN was entered after a user swipe to page 2. If openAd
        // opened a dialog, the lock stays until a button is pressed; otherwise it is force-closed.
        if (mViewPagerPosition != 2
                || !mIsUserDragged
                || !openAd()) {
			closeLockscreen(true, false);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Logger.e("hasFocus:" + hasFocus);
		// When something takes focus, for example the notification shade, a close-system-dialogs
		// broadcast is sent; a SecurityException from it is swallowed.
		if (!hasFocus) {
			try {
				sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
			} catch (SecurityException ignored) {}
		}
	}

    public void scrollToLockscreenView() {
        // Smooth-scrolls back to the lock view page.
        mViewPager.setCurrentItem(LockscreenViewAdapter.LOCKSCREEN_VIEW, true);
    }

	public void searchSuggestionOnClick(final String link,
                                        final String type) {
		// "web" opens the link, "installed" opens the app whose id is in link, and "offer" or
		// "cashback" first check for a matching installed app. Any other type goes to a dialog
		// where only Cancel opens the link.
		if (type.equals("web")) {
			searchSuggestionOnClick(link);
		} else if (type.equals("installed")) {
			// Stored for onDestroy, which opens it with Utils.openAppInstalled once the lock
			// closes or the PIN passes.
			mIsSearchAppClicked = true;
			mSearchLink = link;
			closeLockscreen(false, true);
		} else if (type.equals("offer")) {
			final NoticeResponse noticeResponse = NoticeBackend.getNoticeResponse();
			boolean isInstalled = false;
			if (noticeResponse != null) {
				// Any installed moocash id counts; if none is installed, the offer dialog invites
				// the user to get the app instead.
				for (String moocashId : noticeResponse.moocash_id) {
					if (Utils.isAppInstalled(moocashId)) {
						isInstalled = true;
					}
				}
			}
			if (isInstalled) {
				searchSuggestionOnClick(link);
			} else {
				openRedirectDialog(ResourcesUtil.getString(R.string.lockscreen_offer_title_offer),
						ResourcesUtil.getString(R.string.lockscreen_offer_description),
						null,
						"http://rewards.example");
			}
		} else if (type.equals("cashback")) {
			final NoticeResponse noticeResponse = NoticeBackend.getNoticeResponse();
			boolean isInstalled = false;
			if (noticeResponse != null) {
				for (String moobucksId : noticeResponse.moobucks_id) {
					if (Utils.isAppInstalled(moobucksId)) {
						isInstalled = true;
					}
				}
			}
			if (isInstalled) {
				searchSuggestionOnClick(link);
			} else {
				openRedirectDialog(ResourcesUtil.getString(R.string.lockscreen_offer_title_cashback),
						ResourcesUtil.getString(R.string.lockscreen_cashback_description),
						null,
						"http://rewards.example/bonus");
			}
		} else {
			openRedirectDialog(null, null, link, null);
		}
	}

	/**
	 * Opens the given link once the lockscreen is closed
	 */
	public void searchSuggestionOnClick(String link) {
		// The link is only recorded; onDestroy opens it after the lock has closed, or after the
		// PIN is passed if one is set.
		mIsSearchClicked = true;
		mSearchLink = link;
		closeLockscreen(false, true);
	}

	public void onPinValidate(boolean success) {
        // true forces the close; false with a PIN set moves to the PIN page.
        closeLockscreen(success, true);
	}

    public void onPinValidate(Update.UpdateCallback success) {
        // Stored callbacks are run by onDestroy once the lock has actually closed; an update
        // callback wins over a contact callback.
        mUpdateCallback = success;
        onPinValidate();
    }

    public void onPinValidate(Update.ContactCallback success) {
        mContactCallback = success;
        onPinValidate();
    }

    /**
     * Implemented by the centre page view; openAd calls it when a native ad click is counted.
     */
    public interface Listener {
		void facebookClicked();
	}
}
