package moo.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import common.OfferWidget;
import common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The offer widget, filled from the lock-screen backend (the stub) by the notice's priority.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferWidgetTest {

    /** The widget as the home screen shows it after an APPWIDGET_UPDATE for its id. */
    private static View update(Application app, int widgetId) throws Exception {
        LockerTestSupport.server();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgets.bindAppWidgetId(widgetId, new ComponentName(app, OfferWidget.class));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setPackage(app.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        // memory is reclaimed at any time on a device: the icon's load must outlive it
        LockerTestSupport.runUntil(() -> {
            System.gc();
            return widgets.getViewFor(widgetId) != null
                    && widgets.getViewFor(widgetId).findViewById(R.id.fragment_lockscreen_ad_icon).getVisibility() == View.VISIBLE;
        });
        View widget = widgets.getViewFor(widgetId);
        assertNotNull(widget);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.fragment_lockscreen_ad_icon).getVisibility());
        return widget;
    }

    @Test
    public void updateShowsTheFirstOfferWithItsIcon() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        View widget = update(app, 7);

        assertEquals("Word Quiz", ((TextView) widget.findViewById(R.id.fragment_lockscreen_ad_title)).getText().toString());
        assertEquals("App, 12 MB", ((TextView) widget.findViewById(R.id.fragment_lockscreen_ad_category)).getText().toString());
        ImageView icon = widget.findViewById(R.id.fragment_lockscreen_ad_icon);
        assertEquals(64, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, widget.findViewById(R.id.fragment_lockscreen_progressbar).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.lockscreen_ad_frame).getVisibility());
    }

    /** With every offered app on the device the backend has no offer: the next entry, the featured gig, shows. */
    @Test
    public void noOfferLeftFallsToTheFeaturedGig() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String pkg : new String[]{"com.example.wordquiz", "com.example.bubblepop"}) {
            ComponentName launcher = new ComponentName(pkg, pkg + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, new IntentFilter(Intent.ACTION_MAIN));
        }
        View widget = update(app, 8);

        assertEquals("Review a cafe tasks", ((TextView) widget.findViewById(R.id.fragment_lockscreen_ad_title)).getText().toString());
        assertEquals("Do a task, earn coins", ((TextView) widget.findViewById(R.id.fragment_lockscreen_ad_category)).getText().toString());
    }
}
