/*
 * Shows an ad in a floating window drawn over other apps, which the user can drag and which
 * springs to an edge point when let go. onStartCommand builds a PopUpAdView, adds it to the window
 * manager at the bottom-right and loads the ad; later starts only move it to its edge point and
 * show it, or hide it. Touches on the view go to onDragEvent, which moves the window, clicks it or
 * calls bounceOnEnd. When the view expands, a second full-screen window is added and sprung into
 * place; collapsing removes it. onDestroy removes both windows and clears the shared window
 * manager.
 */
package com.torvito;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PopUpAdService extends Service {
  private static final float BOUNCE_STIFFNESS = 10F;
  private static final float BOUNCE_FRICTION = 10F;
  private static final float POP_UP_OPEN_STIFFNESS = 10F;
  private static final float POP_UP_OPEN_FRICTION = 2F;
  private static final float VELOCITY = 5F;

  private static final String TAG = "[TorviTo]PopUpAdService";

  private PopUpAdView mPopup;
  private FrameLayout mExtendedPopup;

  private WindowManager.LayoutParams mParams;
  private WindowManager.LayoutParams mExtendedParams;

  /**
   * Static, and non-null only while the popup window is added; onStartCommand uses this to tell a
   * first start from a repeated one.
   */
  private static WindowManager mWindowManager;

  private float mInitialTouchX;
  private float mInitialTouchY;
  private int mInitialX;
  private int mInitialY;
  /**
   * Largest finger movement in raw pixels, on each axis, for a release to still count as a tap.
   */
  private int mThreshold = 10;
  private int mTempX;
  private int mTempY;
  private long mLastPressTime;

  /**
   * Passed to every PopUpAdView this service creates.
   */
  public static String spaceId = "1";

  private Bundle mExtra;

  public static final String EVENT_NAME = "State";
  public static final String TEST = "TEST";
  public static final String ORIENTATION_CHANGE = "SHOW";

  public static final int EVENT_DESTROY = 0;
  public static final int EVENT_START = 1;
  public static final int EVENT_PAUSE = 2;
  public static final int EVENT_RESUME = 3;

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.d(TAG, "stopService:PopUpAdService");
    // Teardown runs only when a popup was created; the extended window is removed only if it is
    // currently shown.
    if (mPopup != null) {
      mPopup.stopLoading();
      mWindowManager.removeView(mPopup);
      if (mExtendedPopup != null) {
        mWindowManager.removeView(mExtendedPopup);
      }
      mWindowManager = null;
      mPopup = null;
    }
  }

  @SuppressLint("RtlHardcoded") @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      try {
        // When canDrawOverlays returns false, the service draws nothing and returns
        // START_NOT_STICKY so the system does not restart it.
        Method m = Settings.class.getMethod("canDrawOverlays", Context.class);
        if (!(Boolean) m.invoke(null, this)) return START_NOT_STICKY;
      } catch (NoSuchMethodException e) {
        // Something happen, just show the popup ad without asking for user permission
      } catch (IllegalAccessException e) {
      } catch (IllegalArgumentException e) {
      } catch (InvocationTargetException e) {
      }
    }
    boolean test;
    boolean show;
    if (intent != null) {
      mExtra = intent.getExtras();
    }
    // Falls back to the extras of an earlier start when no intent is given
    test = mExtra != null ? mExtra.getBoolean(TEST) : false;
    show = mExtra != null ? mExtra.getBoolean(ORIENTATION_CHANGE, true) : true;
    // The window already exists, so it is reused: with show set it springs from its current spot
    // to its edge point and becomes visible, otherwise it is hidden but stays added.
    if (mWindowManager != null) {
      if (show) {
        Point ep = mPopup.getEdgePoint(mParams.x, mParams.y);
        bounceOnEnd(ep);
        mPopup.setVisibility(View.VISIBLE);
      } else {
        mPopup.setVisibility(View.INVISIBLE);
      }
      Log.i(TAG, "PopUpAdService already show");
      return START_STICKY;
    }
    Log.d(TAG, "startService:PopUpAdService");

    mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

    (mPopup = new PopUpAdView(this, spaceId) {
      @Override protected boolean onDrag(View v, MotionEvent event) {
        return PopUpAdService.this.onDragEvent(v, event);
      }

      @Override protected boolean onChange() {
        // Expanded, the window drops FLAG_NOT_FOCUSABLE so it can receive the back key, lets
        // touches outside it reach windows behind, and is told about outside touches. Collapsed,
        // the not-focusable flags return and the extended window is removed; if the layout update
        // throws, false is returned and the extended window stays.
        if (mPopup == null || mWindowManager == null) {
          return false;
        }
        if (mPopup.isExpand()) {
          mParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
              | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
              | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
          try {
            mWindowManager.updateViewLayout(mPopup, mParams);
          } catch (Exception e) {
          }
        } else {
          mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
              | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
          try {
            mWindowManager.updateViewLayout(mPopup, mParams);
          } catch (Exception e) {
            return false;
          }
          mWindowManager.removeView(mExtendedPopup);
          mExtendedPopup = null;
        }
        return true;
      }

      @Override public boolean dispatchKeyEvent(KeyEvent event) {
        try {
          // The back key only reaches this view while the expanded flags make the window
          // focusable.
          if (mPopup.isExpand() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Collapse ads instead of exiting
            mPopup.shrinkAds(true);
            return true;
          }
        } catch (Exception e) {
        }
        return super.dispatchKeyEvent(event);
      }

      @Override protected void onExpand() {
        // The extended window fills the screen, anchored bottom-centre, and starts offset by the
        // lowest expand point's y. The spring runs 0 to 1 and the offset shrinks to 0: with y 600,
        // a value of 0.5 gives 300 and 1 gives 0. Clamping stops the offset from passing 0.
        mExtendedPopup = mPopup.getExtendedView();
        final Point bouncePoint = mPopup.getExpandLowestPoint();
        mExtendedParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        mExtendedParams.x = 0;
        mExtendedParams.y = bouncePoint.y;
        try {
          mWindowManager.addView(mExtendedPopup, mExtendedParams);
        } catch (Exception e) {
          return;
        }

        SpringSystem springSystem = SpringSystem.create();
        Spring spring = springSystem.createSpring();
        spring.addListener(new SpringListener() {
          @Override public void onSpringUpdate(Spring spring) {
            float value = (float) spring.getCurrentValue();
            mExtendedParams.y = (int) (bouncePoint.y * (1.0 - value));
            try {
              mWindowManager.updateViewLayout(mExtendedPopup, mExtendedParams);
            } catch (Exception e) {
            }
          }

          @Override public void onSpringAtRest(Spring spring) {

          }

          @Override public void onSpringActivate(Spring spring) {

          }

          @Override public void onSpringEndStateChange(Spring spring) {

          }
        });

        spring.setOvershootClampingEnabled(true);
        spring.setVelocity(VELOCITY);
        spring.setSpringConfig(new SpringConfig(POP_UP_OPEN_STIFFNESS, POP_UP_OPEN_FRICTION));
        spring.setEndValue(1);
      }
    }).setTesting(test);
    // Wrap-content overlay window that is not focusable, so key input keeps going to the app
    // underneath while collapsed.
    mParams = new WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_PHONE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);

    mExtendedParams = new WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.TYPE_PHONE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
    // With bottom-right gravity, x and y are distances from the right and bottom edges, so larger
    // x moves the window left and larger y moves it up.
    mParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;

    // The start position is the edge point for offset (0,0), the bottom-right corner.
    Point ep = mPopup.getEdgePoint(0, 0);
    mParams.x = ep.x;
    mParams.y = ep.y;
    mParams.windowAnimations = android.R.anim.overshoot_interpolator;
    try {
      // If adding the window fails, both fields are reset so a later start tries again from
      // scratch.
      mWindowManager.addView(mPopup, mParams);
    } catch (Exception e) {
      mWindowManager = null;
      mPopup = null;
      return START_NOT_STICKY;
    }
    mPopup.loadAd();

    return START_STICKY;
  }

  private void bounceOnEnd(final Point bouncePoint) {
    // Moves the popup from its current offsets to bouncePoint as the spring goes from 0 to 1.
    // Example: x 100 towards 0 gives diffX 100, so a value of 0.3 sets x to 70 and 1 sets it to 0.
    final int startBounceX = mParams.x;
    final int startBounceY = mParams.y;

    final int diffX = startBounceX - bouncePoint.x;
    final int diffY = startBounceY - bouncePoint.y;

    SpringSystem springSystem = SpringSystem.create();
    Spring spring = springSystem.createSpring();
    spring.addListener(new SpringListener() {
      @Override public void onSpringUpdate(Spring spring) {
        // The spring can still tick after onDestroy has cleared the manager.
        if (mWindowManager == null) return;
        float value = (float) spring.getCurrentValue();
        mParams.x = (int) (startBounceX - (diffX * value));
        mParams.y = (int) (startBounceY - (diffY * value));
        mWindowManager.updateViewLayout(mPopup, mParams);
      }

      @Override public void onSpringAtRest(Spring spring) {
      }

      @Override public void onSpringActivate(Spring spring) {
      }

      @Override public void onSpringEndStateChange(Spring spring) {
      }
    });

    // The spring's friction is 1, or 10 when the window sits exactly at (mTempX, mTempY), which
    // damps the motion more.
    int bouncePoin = 1;
    if (mParams.x == mTempX && mParams.y == mTempY) {
      bouncePoin = 10;
    }

    spring.setOvershootClampingEnabled(true);
    spring.setVelocity(BOUNCE_FRICTION);
    spring.setSpringConfig(new SpringConfig(BOUNCE_STIFFNESS, bouncePoin));
    spring.setEndValue(1);
  }

  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  private boolean onDragEvent(View v, MotionEvent event) {
    long currentDate;
    switch (event.getAction()) {
      // The press time and both the window and finger start positions are saved; MOVE and UP
      // measure against them.
      case MotionEvent.ACTION_DOWN:
        currentDate = System.currentTimeMillis();
        mLastPressTime = currentDate;
        mInitialX = mParams.x;
        mInitialY = mParams.y;
        mInitialTouchX = event.getRawX();
        mInitialTouchY = event.getRawY();
        break;
      case MotionEvent.ACTION_UP:
        currentDate = System.currentTimeMillis();
        // A tap needs a release within 500 ms and less than mThreshold movement on both axes, for
        // example 4 px in 200 ms; any other release snaps the window to its edge point.
        if (currentDate - mLastPressTime < 500) {
          if (Math.abs(mInitialTouchX - event.getRawX()) < mThreshold
              && Math.abs(mInitialTouchY - event.getRawY()) < mThreshold) {
            Log.d(TAG, "onClick");
            mPopup.performClick();
          } else {
            Point bouncePoint = mPopup.getEdgePoint(mParams.x, mParams.y);
            bounceOnEnd(bouncePoint);
          }
        } else {
          Point bouncePoint = mPopup.getEdgePoint(mParams.x, mParams.y);
          bounceOnEnd(bouncePoint);
        }

        break;
      case MotionEvent.ACTION_MOVE:
        // The finger delta is subtracted because of the bottom-right gravity: moving the finger 30
        // px right lowers x by 30, which moves the window 30 px right.
        mParams.x = mInitialX - (int) (event.getRawX() - mInitialTouchX);
        mParams.y = mInitialY - (int) (event.getRawY() - mInitialTouchY);
        mWindowManager.updateViewLayout(mPopup, mParams);
        break;
    }
    // Every action is consumed, unhandled ones too, so this view keeps getting the rest of the
    // gesture.
    return true;
  }
}
