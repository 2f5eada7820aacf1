package common;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import moo.locker.core.App;

/**
 * Home-screen widget showing one offer; each update loads it anew for every widget id.
 */
public class OfferWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The task reads moo.locker's App and ResourcesUtil, which the app sets up only with the lock screen
        App.init(context.getApplicationContext());
        for (int appWidgetId : appWidgetIds) {
            new OfferWidget$RequestTask(context, appWidgetManager, appWidgetId).execute();
        }
    }
}
