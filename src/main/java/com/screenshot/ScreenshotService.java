/*
 * Runs a draggable screenshot button as an overlay window and decides, when it is tapped, whether
 * the app the user was sent to is really in front. onStartCommand stores the expected app, the URL
 * and the gig links from the start intent. onTouch turns drags into window moves and short taps
 * into handleScreenshotTap. Long presses arm a drag-to-remove zone whose views share position
 * state with the animation helpers. A confirmed match goes through notifyScreenshotSuccess to
 * openGigsPage, which launches the profile activity and stops the service. When
 * ScreenshotController reports notification capture is available, no overlay is added and a
 * notification click broadcast drives the same check instead.
 */
package com.screenshot;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import common.R;

import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import com.ExtrasHolder;

import moo.locker.core.Logger;
import moo.locker.util.ResourcesUtil;
import moo.locker.util.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ScreenshotService extends Service implements View.OnTouchListener, ScreenshotActivity.ResultCallback {

    /**
     * Same action string that ScreenshotShotterService puts on its notification's click
     * PendingIntent, so a notification click reaches screenshotResultReceiver here.
     */
    private static String screenshotClickAction = "notification.screenshot.onclick";

    private View floatingView, removeView;
    private WindowManager.LayoutParams fabLayoutParams, removeLayoutParams;
    private WindowManager windowManager;

    private Point screenSize = new Point();

    private Intent screenshotIntent;

    /**
     * topMostApp is the expected package id, or a comma-separated list of ids that isPackageForUrl
     * also accepts. openedApp is either an http(s) URL, or a package id used to build a store link
     * in the error dialog.
     */
    private String topMostApp, openedApp;
    /**
     * isViewAdded guards the removeView calls in onDestroy. isDestroyed stops the animation
     * listeners, showRemoveView and dismissFloatingView from updating window layouts after
     * onDestroy.
     */
    private boolean isViewAdded, isDestroyed;
    private String gigLink, gigFilterLink;

    private Handler pendingHandler;
    private Runnable pendingRunnable;

    private final BroadcastReceiver screenshotResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The 1.5 s delay runs the check after the click has been handled. With notification
            // capture available, the click itself counts as success; otherwise it runs the same
            // foreground-app check as a tap on the overlay button.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ScreenshotController.isNotificationCaptureAvailable(getApplicationContext())) {
                        notifyScreenshotSuccess();
                    }
                    else {
                        handleScreenshotTap();
                    }
                }
            }, 1500);
        }
    };

    @Override
    public void onReady() {
        if (pendingHandler != null && pendingRunnable != null) {
            pendingHandler.removeCallbacks(pendingRunnable);
        }
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ResourcesUtil.init(getApplicationContext());
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // The floating button and the remove zone are only built in overlay mode. In
        // notification-capture mode isViewAdded stays false, so onDestroy skips removing them.
        if (!ScreenshotController.isNotificationCaptureAvailable(getApplicationContext())) {
            windowManager.getDefaultDisplay().getSize(screenSize);
            floatingView = LayoutInflater.from(this).inflate(R.layout.layout_fab_screenshot, null);
            // A 52 dp square window of the lockscreen overlay type that never takes focus and lets
            // touches outside it pass to whatever is beneath.
            WindowManager.LayoutParams params =
                    new WindowManager.LayoutParams(
                            Utils.dpToPx(52),
                            Utils.dpToPx(52),
                            Utils.getLockscreenWindowFlag(),
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSLUCENT);
            fabLayoutParams = params;
            fabLayoutParams.gravity = Gravity.START | Gravity.TOP;
            // Top-left gravity makes x and y absolute offsets from the screen's top-left corner.
            // The button starts 62 dp in from the right edge and 82 dp up from the bottom.
            fabLayoutParams.x = screenSize.x - Utils.dpToPx(32) - Utils.dpToPx(30);
            fabLayoutParams.y = screenSize.y - Utils.dpToPx(32) - Utils.dpToPx(50);

            windowManager.addView(floatingView, fabLayoutParams);
            floatingView.setOnTouchListener(this);

            removeView = LayoutInflater.from(this).inflate(R.layout.layout_fab_remove, null);
            // The remove target is a wrap-content window allowed to extend past the screen edges,
            // which lets it be parked just below the bottom edge while hidden.
            removeLayoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    Utils.getLockscreenWindowFlag(),
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            removeLayoutParams.gravity = Gravity.START | Gravity.TOP;
            // Starts hidden; longPressRunnable makes it visible when a long press begins.
            removeView.setVisibility(View.GONE);

            // Must be assigned before any touch arrives, since onTouch reads and resizes this icon
            // on every down and up event.
            removeIcon = (ImageView)removeView.findViewById(R.id.btn_remove_floating_view);

            windowManager.addView(removeView, removeLayoutParams);

            isViewAdded = true;
        }

        // register bus
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set first so that animation listeners still running stop updating the windows that are
        // about to be removed.
        isDestroyed = true;
        if (isViewAdded) {
            windowManager.removeView(floatingView);
            windowManager.removeView(removeView);
            isViewAdded = false;
        }

        // Id 1 is the id ScreenshotShotterService uses for its foreground notification.
        if (ScreenshotController.isNotificationCaptureAvailable(getApplicationContext())) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(1);
            }
        }
        // Pairs with the registration made in onStartCommand.
        unregisterReceiver(screenshotResultReceiver);

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe
    public void onEvent(ExtrasHolder extrasHolder) {
        String name = extrasHolder.name;
        name.equals(ScreenshotShotterService.SCREENSHOT_SUCCESS_ACTION);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each extra is copied only when present, so a later start without that extra keeps the
        // value from an earlier start.
        if (intent != null) {
            if (intent.hasExtra("file_name")) {
                intent.getStringExtra("file_name");
            }
            if (intent.hasExtra("gig_link")) {
                gigLink = intent.getStringExtra("gig_link");
            }
            if (intent.hasExtra("gig_filter_link")) {
                gigFilterLink = intent.getStringExtra("gig_filter_link");
            }
            if (intent.hasExtra("top_most_app")) {
                topMostApp = intent.getStringExtra("top_most_app");
            }
            if (intent.hasExtra("opened_app")) {
                openedApp = intent.getStringExtra("opened_app");
            }
            if (intent.hasExtra("screenshot_result_code")) {
                intent.getIntExtra("screenshot_result_code", 0);
                // Keeps the start intent that carried the result code.
                this.screenshotIntent = intent;
            }
        }
        // register notification click receiver
        IntentFilter clickFilter = new IntentFilter(screenshotClickAction);
        // On Android 13 and up the receiver is registered as not exported, so it only receives
        // broadcasts addressed to this app's package, as the notification's click intent is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenshotResultReceiver, clickFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(screenshotResultReceiver, clickFilter);
        }
        // If the process is killed, the system does not recreate this service until it is started
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onSuccess(String filePath) {
        // The path is ignored; any success leads to the gigs page, which also stops this service.
        openGigsPage();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Same params object that the snap animations later read back, so fields written here
        // reach the window on their next updateViewLayout.
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) floatingView.getLayoutParams();

        int x_cord = (int) event.getRawX();
        int y_cord = (int) event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // on long press
                touchDownTime = System.currentTimeMillis();
                // If the finger stays down 500 ms with no up event, longPressRunnable arms the
                // remove zone; ACTION_UP cancels it.
                uiHandler.postDelayed(longPressRunnable, 500);

                // Baseline icon size. It is restored on up, sizes the remove zone, and shows
                // whether the icon is already enlarged.
                removeIconBaseWidth = removeIcon.getLayoutParams().width;
                removeIconBaseHeight = removeIcon.getLayoutParams().height;

                // down
                initialTouchX = x_cord;
                initialTouchY = y_cord;
                // Later positions are computed as start position plus total finger delta rather
                // than step by step, so no drift builds up across move events.
                initialViewX  = layoutParams.x;
                initialViewY  = layoutParams.y;

                break;

            case MotionEvent.ACTION_UP:
                isLongPressed = false;

                removeIcon.getLayoutParams().height = removeIconBaseHeight;
                removeIcon.getLayoutParams().width = removeIconBaseWidth;

                uiHandler.removeCallbacks(longPressRunnable);
                // Released over the remove zone: the button is hidden and a local broadcast
                // reports no screenshot. The service stops when the remove view's slide-out ends.
                if (isOverRemoveZone){
                    dismissFloatingView(true);

                    isOverRemoveZone = false;
                }
                else {
                    int dx = x_cord - initialTouchX;
                    int dy = y_cord - initialTouchY;
                    // check tap
                    if (Math.abs(dx) < 10 && Math.abs(dy) < 10) {
                        // A tap needs under 10 px of travel on both axes and under 600 ms held
                        // down. For example, a 3 px, 200 ms touch runs the screenshot check, while
                        // a 3 px, 700 ms touch only snaps to an edge.
                        touchUpTime = System.currentTimeMillis();
                        long tapTime = touchUpTime - touchDownTime;
                        if (tapTime < 600) {
                            handleScreenshotTap();
                        }
                    }

                    // Clamps the vertical position so the button stays below the top and keeps a
                    // 25 dp band clear above the bottom. For example, with a 2000 px screen, a 144
                    // px view and a 69 px offset, any y above 1787 becomes 1787.
                    int newY = initialViewY + dy;
                    int removeOffset = this.getRemoveOffsetPx();
                    if (newY < 0) {
                        newY = 0;
                    } else if (newY + floatingView.getHeight() + removeOffset > screenSize.y) {
                        newY = screenSize.y - (floatingView.getHeight() + removeOffset);
                    }
                    // Not pushed to the window here; snapToNearestEdge's animation re-reads these
                    // params, so this y is applied along with its x updates.
                    layoutParams.y = newY;

                    isOverRemoveZone = false;

                    snapToNearestEdge(x_cord);

                    // Slides the remove view out of sight without hiding the button or stopping
                    // the service. This also runs after a tap, or after a drag where the remove
                    // view never showed.
                    dismissFloatingView(false);
                }

                break;

            case MotionEvent.ACTION_MOVE:
                int dx = x_cord - initialTouchX;
                int dy = y_cord - initialTouchY;
                // By default the button follows the finger; the long-press branch below overrides
                // this while the finger is inside the remove zone.
                int newX = initialViewX + dx;
                int newY = initialViewY + dy;

                if(isLongPressed) {
                    // The remove zone is a band centred horizontally, three base icon widths
                    // either side of the middle, and runs from three base icon heights above the
                    // bottom down to the bottom edge. On a 1080 x 2000 screen with a 100 px icon,
                    // that is x 240 to 840 and y from 1700.
                    int xBoundRight = screenSize.x / 2 + (int) (removeIconBaseWidth * 3);
                    int xBoundLeft = screenSize.x / 2 - (int) (removeIconBaseWidth * 3);
                    int yBoundTop = screenSize.y - (int) (removeIconBaseHeight * 3);

                    if ((x_cord >= xBoundLeft && x_cord <= xBoundRight) && y_cord >= yBoundTop) {
                        isOverRemoveZone = true;
                        int xCord = (int) ((screenSize.x - (removeIconBaseHeight * 1.5)) / 2);

                        int yCord = (int) (screenSize.y - ((removeIconBaseWidth * 1.5) + (this.getRemoveOffsetPx() + (Utils.dpToPx(50) / 2))));

                        // If initial resize
                        if (removeIcon.getLayoutParams().height == removeIconBaseHeight) {
                            // Enlarges the icon by half only on first entry, when its height still
                            // equals the base; later moves inside the zone keep the larger size.
                            removeIcon.getLayoutParams().height = (int) (removeIconBaseHeight * 1.5);
                            removeIcon.getLayoutParams().width = (int) (removeIconBaseWidth * 1.5);

                            removeLayoutParams.x = xCord;
                            removeLayoutParams.y = yCord;

                            windowManager.updateViewLayout(removeView, removeLayoutParams);
                        }
                        // Centres the button over the remove view, then breaks out early, so the
                        // button sticks to the target instead of following the finger.
                        layoutParams.x = xCord + Math.abs(removeView.getWidth() - floatingView.getWidth()) / 2;
                        layoutParams.y = yCord + Math.abs(removeView.getHeight() - floatingView.getHeight()) / 2;

                        windowManager.updateViewLayout(floatingView, layoutParams);

                        break;
                    } else {
                        // Leaving the zone restores the icon size and puts the remove view back at
                        // its resting spot; the button then follows the finger again.
                        isOverRemoveZone = false;

                        removeIcon.getLayoutParams().height = removeIconBaseHeight;
                        removeIcon.getLayoutParams().width = removeIconBaseWidth;

                        removeLayoutParams.x = (screenSize.x - removeView.getWidth()) / 2;
                        removeLayoutParams.y = (int) (screenSize.y - ((removeIconBaseWidth * 1.5) + (this.getRemoveOffsetPx() + (Utils.dpToPx(50) / 2))));

                        windowManager.updateViewLayout(removeView, removeLayoutParams);
                    }
                }

                layoutParams.x = newX;
                layoutParams.y = newY;

                windowManager.updateViewLayout(floatingView, layoutParams);

                break;
        }

        return false;
    }

    /**
     * Animates the button's x from the given value to 0 over 300 ms. The start value passed in is
     * the finger's raw x, not the button's own x.
     */
    private void animateToLeft(final int distance) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(distance, 0);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                if (!isDestroyed) {
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) floatingView.getLayoutParams();
                    params.x = Math.round((Float) valueAnimator.getAnimatedValue());
                    windowManager.updateViewLayout(floatingView, params);
                }
            }
        });
        valueAnimator.setDuration(300);
        valueAnimator.start();
    }

    private void animateToRight(final int distance) {
        // Mirrors animateToLeft but ends at an x equal to the screen width.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(distance, screenSize.x);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                if (!isDestroyed) {
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) floatingView.getLayoutParams();
                    params.x = Math.round((Float) valueAnimator.getAnimatedValue());
                    windowManager.updateViewLayout(floatingView, params);
                }
            }
        });
        valueAnimator.setDuration(300);
        valueAnimator.start();
    }

    private void snapToNearestEdge(int x) {
        // The exact middle counts as left: on a 1080 px screen, a release at x 540 animates left
        // and one at 541 animates right.
        if (x <= screenSize.x / 2) {
            animateToLeft(x);
        }
        else {
            animateToRight(x);
        }
    }

    private int getRemoveOffsetPx() {
        // 25 dp converted to pixels and rounded up; at density 2.75 that is 68.75, so 69.
        return (int) Math.ceil(getApplicationContext().getResources().getDisplayMetrics().density * 25.0F);
    }

    private void openGigsPage() {
        Logger.e("mGigFilterUrl:" + gigFilterLink);
        // After a 1 s delay, starts the profile activity in the package that Utils.getAppId
        // returns and then stops this service. The gig links from the start intent go along as
        // extras and are null if no start intent supplied them.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent mIntent = new Intent();
                mIntent.setClassName(Utils.getAppId(getApplicationContext()), "torvito.activity.ProfileActivity");
                mIntent.putExtra("page", "gigs");
                mIntent.putExtra("filter_link", gigFilterLink);
                mIntent.putExtra("other_url", gigLink);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mIntent);
                stopService(new Intent(ScreenshotService.this, ScreenshotService.class));
            }
        }, 1000);
    }

    private void notifyScreenshotSuccess() {
        // Reports success to local listeners first, then opens the gigs page. The toast and the
        // page launch are both delayed by about 1 s.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("screenshot_respond_receiver"));
        onSuccess("");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ScreenshotService.this, R.string.screenshot_success, Toast.LENGTH_SHORT).show();
            }
        }, 1000);
    }

    private ImageView removeIcon;
    long touchDownTime = 0;
    long touchUpTime = 0;

    int initialViewX;
    int initialViewY;

    int initialTouchX;
    int initialTouchY;

    boolean isOverRemoveZone = false;
    boolean isLongPressed = false;

    int removeIconBaseWidth = 0;
    int removeIconBaseHeight = 0;

    /**
     * Created while the service is constructed on the main thread, so longPressRunnable runs there
     * too.
     */
    Handler uiHandler = new Handler();
    Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            // Arms the remove-zone handling in onTouch's move branch and raises the remove view
            // from below the screen.
            isLongPressed = true;

            removeView.setVisibility(View.VISIBLE);
            showRemoveView();
        }
    };

    private void showRemoveView() {
        if(!isDestroyed) {
            // The remove view is placed just below the bottom edge, then slides up over 300 ms to
            // its resting y. That y is the screen height minus 1.5 base icon widths, the 25 dp
            // offset and half of 50 dp.
            int x_cord = (screenSize.x - removeView.getWidth()) / 2;
            int y_cord = (int) (screenSize.y - ((removeIconBaseWidth * 1.5) + (this.getRemoveOffsetPx() + (Utils.dpToPx(50) / 2))));

            final WindowManager.LayoutParams params = (WindowManager.LayoutParams) removeView.getLayoutParams();
            params.x = x_cord;
            params.y = screenSize.y + removeView.getHeight();

            windowManager.updateViewLayout(removeView, params);

            ValueAnimator valueAnimator = ValueAnimator.ofFloat(params.y, y_cord);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    if (!isDestroyed) {
                        WindowManager.LayoutParams params = (WindowManager.LayoutParams) removeView.getLayoutParams();
                        params.y = Math.round((Float) valueAnimator.getAnimatedValue());
                        windowManager.updateViewLayout(removeView, params);
                    }
                }
            });
            valueAnimator.setDuration(300);
            valueAnimator.start();
        }
    }

    /**
     * With true, hides the button, sends a local broadcast with screenshot_success_receiver set to
     * false, and stops the service once the slide-out ends. With false, only the remove view is
     * slid away.
     */
    private void dismissFloatingView(final boolean statOpenFacebook) {
        if(!isDestroyed) {
            if (statOpenFacebook) {
                floatingView.setVisibility(View.GONE);

                Intent intent = new Intent("screenshot_respond_receiver");
                intent.putExtra("screenshot_success_receiver", false);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }

            final WindowManager.LayoutParams params = (WindowManager.LayoutParams) removeView.getLayoutParams();
            windowManager.updateViewLayout(removeView, params);

            // Slides the remove view from its current y to just past the bottom edge over 500 ms.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(params.y, screenSize.y + removeView.getHeight());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    if (!isDestroyed) {
                        WindowManager.LayoutParams params = (WindowManager.LayoutParams) removeView.getLayoutParams();
                        params.y = Math.round((Float) valueAnimator.getAnimatedValue());
                        windowManager.updateViewLayout(removeView, params);
                    }
                }
            });
            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Stopping only when the animation ends leaves the windows in place until the
                    // slide-out has finished.
                    if (statOpenFacebook) {
                        stopService(new Intent(getApplicationContext(), ScreenshotService.class));
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            valueAnimator.setDuration(500);
            valueAnimator.start();
        }
    }

    private void handleScreenshotTap() {
        // Without usage access the foreground app cannot be checked, so the user is sent to the
        // usage access settings and the tap does nothing else.
        if (!hasUsageStatsPermission(getApplicationContext())) {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            final String packageName;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                UsageStatsManager mUsageStatsManager = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
                long time = System.currentTimeMillis();
                // Looks back 1,000,000 ms, about 16.7 minutes. The package with the latest
                // last-used time, ignoring the package named android, is taken as the app in
                // front. Two packages with equal times share a map key, so the one later in the
                // list wins.
                List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 1000, time);

                if (stats != null && !stats.isEmpty()) {
                    SortedMap<Long, UsageStats> mySortedMap = new TreeMap<>();
                    for (UsageStats usageStats : stats) {
                        if (!usageStats.getPackageName().equals("android")) {
                            mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                        }
                    }
                    if (!mySortedMap.isEmpty()) {
                        packageName = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                        final String topMostPackage;
                        // The expected package is kept for the dialog's relaunch only if Utils
                        // reports it installed; otherwise it is null.
                        if (getApplicationContext() != null && Utils.isAppInstalled(getApplicationContext(), this.topMostApp)) {
                            topMostPackage = this.topMostApp;
                        } else {
                            topMostPackage = null;
                        }
                        // A match is either a URL whose handlers include the front package, or a
                        // front package equal to topMostApp; anything else shows the error dialog.
                        if (URLUtil.isNetworkUrl(openedApp) && isPackageForUrl(getApplicationContext(), openedApp, packageName)) {
                            notifyScreenshotSuccess();
                        } else {
                            if (topMostApp != null && topMostApp.equals(packageName)) {
                                notifyScreenshotSuccess();
                            } else {
                                // Built on the application context, so the window type is set to
                                // the lockscreen overlay type before show, since a service has no
                                // activity window to attach the dialog to.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext(), R.style.Theme_AppCompat_Light_Dialog);
                                builder.setMessage(R.string.screenshot_error);
                                builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // OK reopens the target: the URL in a viewer; otherwise
                                        // the installed expected app unless it is the Play Store
                                        // package; otherwise a market link built from openedApp.
                                        if (URLUtil.isNetworkUrl(openedApp)) {
                                            Intent webIntent = new Intent(Intent.ACTION_VIEW);
                                            webIntent.setData(Uri.parse(openedApp));
                                            webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(webIntent);
                                        } else {
                                            if (topMostPackage != null && !topMostPackage.equals("com.android.vending")) {
                                                Intent intent1 = getApplicationContext().getPackageManager().getLaunchIntentForPackage(topMostPackage);
                                                if (intent1 != null) {
                                                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(intent1);
                                                    // Returns so that the market link below is only a
                                                    // fallback when no launch intent exists.
                                                    return;
                                                }
                                            }
                                            Intent intent2 = new Intent(Intent.ACTION_VIEW);
                                            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent2.setData(Uri.parse("market://details?id=" + openedApp));
                                            startActivity(intent2);
                                        }
                                    }
                                });
                                AlertDialog alertDialog = builder.create();
                                alertDialog.getWindow().setType(Utils.getLockscreenWindowFlag());
                                alertDialog.show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the URL's default-category handlers include topMostPackage, or when topMostPackage
     * equals one entry of topMostApp split on commas. For "com.a,com.b" the package com.b matches,
     * but with "com.a, com.b" the second entry keeps its space and does not. Any exception, such
     * as one caused by a null package, gives false.
     */
    public boolean isPackageForUrl(Context context, String url, String topMostPackage) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            Logger.e("topMostPackage:" + topMostPackage);
            Iterator mIterator = resolveInfo.iterator();
            while (mIterator.hasNext()) {
                ResolveInfo info = (ResolveInfo) mIterator.next();
                Logger.e("info.activityInfo.packageName:" + info.activityInfo.packageName);
                if (topMostPackage.equals(info.activityInfo.packageName)) {
                    return true;
                }
            }
            if (topMostApp != null) {
                // Writes the trimmed value back to the field, so later checks see it trimmed.
                topMostApp = topMostApp.trim();
                String[] packageIds = topMostApp.split(",");
                for (String packageId : packageIds) {
                    Logger.e("packageId:" + packageId);
                    if (packageId.equals(topMostPackage)) {
                        return true;
                    }
                }
            }

        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Requires Lollipop or later, the usage-stats app op in allowed mode, and a non-empty result
     * for the same 1,000,000 ms window that handleScreenshotTap queries. An allowed op with no
     * recorded usage still returns false.
     */
    public static boolean hasUsageStatsPermission(@NonNull Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOpsManager == null) {
            return false;
        }
        int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
        if (mode != AppOpsManager.MODE_ALLOWED) {
            return false;
        }

        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();
        List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 1000, time);
        return stats != null && !stats.isEmpty();
    }
}
