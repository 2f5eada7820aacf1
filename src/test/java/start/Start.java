package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvito.info.AdUtils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.AdNetworkServer;
import stubserver.LockscreenServer;

/**
 * The start command (README): starts the stand-in servers, then the app under Robolectric as Android
 * would (the manifest's Application, then its launcher activity), and prints what the launcher
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void start() throws Exception {
    AdNetworkServer adNetwork = AdNetworkServer.start();
    AdUtils.serverUrl = adNetwork.url();
    System.out.println("ad network stand-in on " + adNetwork.url());
    LockscreenServer lockscreen = LockscreenServer.start();
    moo.locker.core.App.SERVER_URL = lockscreen.url();
    System.out.println("lock-screen backend stand-in on " + lockscreen.url());

    Application app = RuntimeEnvironment.getApplication();
    System.out.println("application: " + app.getClass().getName());
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
    if (found.isEmpty()) {
      System.out.println("no launcher activity in the manifest yet");
    } else {
      String name = found.get(0).activityInfo.name;
      launcher.setClassName(app, name);
      @SuppressWarnings("unchecked")
      Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
      Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
      for (int i = 0; i < 50; i++) {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
      }
      System.out.println("launcher: " + name + " shows:");
      printTexts(activity.getWindow().getDecorView());
    }
    adNetwork.stop();
    lockscreen.stop();
  }

  private static void printTexts(View view) {
    if (view.getVisibility() != View.VISIBLE) {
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
