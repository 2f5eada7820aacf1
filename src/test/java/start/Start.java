package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrovan.library.api.VideoService;
import com.synevik.library.di.AppModules;
import com.torvito.info.AdUtils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

import stubserver.AdNetworkServer;
import stubserver.ChatServer;
import stubserver.LockscreenServer;
import stubserver.RewardsServer;

/**
 * The start command (README): starts the stand-in servers and points the app's settings at them,
 * then starts the app under Robolectric as Android would (the manifest's Application, then its
 * launcher activity), and prints what the launcher screen shows.
 */
@RunWith(RobolectricTestRunner.class)
// the Application is created on first use, after the settings below: App.onCreate already calls out
@LazyApplication(LazyLoad.ON)
public class Start {

  @Test
  public void start() throws Exception {
    AdNetworkServer adNetwork = AdNetworkServer.start();
    AdUtils.serverUrl = adNetwork.url();
    System.out.println("ad network stand-in on " + adNetwork.url());
    LockscreenServer lockscreen = LockscreenServer.start();
    moo.locker.core.App.SERVER_URL = lockscreen.url();
    System.out.println("lock-screen backend stand-in on " + lockscreen.url());
    ChatServer chat = ChatServer.start();
    AppModules.setServerUrl(chat.url());
    VideoService.setEndpointOverride(chat.url() + "oembed");
    System.out.println("chat service stand-in on " + chat.url());
    RewardsServer rewards = RewardsServer.start();
    torvito.core.Config.serverUrl = rewards.url();
    System.out.println("rewards backend stand-in on " + rewards.url());

    Application app = RuntimeEnvironment.getApplication();
    // Robolectric runs the manifest's App as its test subclass TestApp, which first creates the
    // manifest's content providers, as Android does before Application.onCreate
    Class<?> appType = app.getClass();
    System.out.println("application: " + (appType.getSimpleName().startsWith("Test") ? appType.getSuperclass() : appType).getName()
        + " (as " + appType.getName() + ")");
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
    if (found.isEmpty()) {
      System.out.println("no launcher activity in the manifest");
    } else {
      String name = found.get(0).activityInfo.name;
      launcher.setClassName(app, name);
      @SuppressWarnings("unchecked")
      Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
      Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
      // the launcher fetches its notice from the rewards backend in the background
      for (int i = 0; i < 100; i++) {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
      }
      System.out.println("launcher: " + name + " shows:");
      printTexts(activity.getWindow().getDecorView());
      Dialog dialog = ShadowDialog.getLatestDialog();
      if (dialog != null && dialog.isShowing()) {
        System.out.println("and over it a dialog:");
        printTexts(dialog.getWindow().getDecorView());
      }
    }
    adNetwork.stop();
    lockscreen.stop();
    chat.stop();
    rewards.stop();
  }

  /** The texts on screen: shown views within the window (a pager's other pages lie outside it) */
  private static void printTexts(View view) {
    if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        printTexts(group.getChildAt(i));
      }
    }
  }
}
