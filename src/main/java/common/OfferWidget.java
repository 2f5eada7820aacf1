package common;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import java.util.HashSet;
import java.util.Set;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import moo.locker.backend.AdBackend;
import moo.locker.backend.NoticeBackend;
import moo.locker.backend.model.Ad;
import moo.locker.backend.model.AdsResponse;
import moo.locker.backend.model.GigsResponse;
import moo.locker.backend.model.LockscreenGigsResponse;
import moo.locker.backend.model.NoticeResponse;
import moo.locker.backend.model.Response;
import moo.locker.core.App;
import moo.locker.core.Result;
import moo.locker.util.ResourcesUtil;

/**
 * Home-screen widget showing one offer; each update loads it anew for every widget id.
 */
public class OfferWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The task reads moo.locker's App and ResourcesUtil, which the app sets up only with the lock screen
        App.init(context.getApplicationContext());
        for (int appWidgetId : appWidgetIds) {
            new RequestTask(context, appWidgetManager, appWidgetId).execute();
        }
    }

    /**
     * Loads one offer for the widget in the background and renders it. The first entry of the notice's
     * priority list that yields content wins.
     */
    static class RequestTask extends AsyncTask<Void, Void, Response> {

        // Picasso holds a Target weakly: each stays here until its load ends, else it may be collected first
        private static final Set<Target> sLoadingTargets = new HashSet<>();

        private final AdBackend mAdBackend;
        private final NoticeBackend mNoticeBackend;
        private final RemoteViews mRemoteView;
        private final AppWidgetManager mAppWidgetManager;
        private final int mAppWidgetId;

        /**
         * One RemoteViews per task; each updateAppWidget call pushes every change made to it so far.
         */
        RequestTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
            mAdBackend = new AdBackend(context);
            mNoticeBackend = new NoticeBackend();
            mRemoteView = new RemoteViews(context.getPackageName(), R.layout.offer_widget);
            mAppWidgetManager = appWidgetManager;
            mAppWidgetId = appWidgetId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Nothing is pushed to the widget here; onPostExecute replaces all three settings before
            // its update.
            mRemoteView.setViewVisibility(R.id.fragment_lockscreen_progressbar, android.view.View.VISIBLE);
            mRemoteView.setViewVisibility(R.id.lockscreen_skip_ad_button, android.view.View.GONE);
            mRemoteView.setViewVisibility(R.id.lockscreen_ad_frame, android.view.View.GONE);
        }

        @Override
        protected Response doInBackground(Void... voids) {
            // Without a successful notice the task yields null, and the widget shows the frame with no
            // background.
            Result nr = mNoticeBackend.getItem();
            if (nr.isSuccess()) {
                NoticeResponse notice = (NoticeResponse) nr.getResult();
                Result ar;
                Result gr = null;
                String[] priority = notice.lockscreen_ad_priority;

                // Entries are tried in order; unknown strings and disabled sources fall through to the
                // next entry.
                if (priority != null) {
                    for (String type : priority) {
                        if (type.equals("torvito") && notice.torvito.enable) {
                            ar = mAdBackend.getItem();
                            if (ar.isSuccess()) {
                                AdsResponse ads = (AdsResponse) ar.getResult();
                                // An ad answer counts only with success set and at least one ad;
                                // onPostExecute reads ads[0] and relies on this.
                                if (ads != null && ads.success && ads.ads != null && ads.ads.length > 0) {
                                    return ads;
                                }
                            }
                        } else if (type.equals("gig_featured") && notice.gig.enable) {
                            // Both gig entries share one getFeaturedTasks call, fetched once and
                            // reused if the other gig entry comes later.
                            gr = gr == null ? mAdBackend.getFeaturedTasks() : gr;
                            if (gr.isSuccess()) {
                                LockscreenGigsResponse gigs = (LockscreenGigsResponse) gr.getResult();
                                // Clearing gig_category makes onPostExecute render featured_gigs; the
                                // gig_category branch clears featured_gigs instead.
                                if (gigs != null && gigs.featured_gigs != null) {
                                    gigs.gig_category = null;
                                    return gigs;
                                }
                            }
                        } else if (type.equals("gig_category") && notice.gig.enable) {
                            gr = gr == null ? mAdBackend.getFeaturedTasks() : gr;
                            if (gr.isSuccess()) {
                                LockscreenGigsResponse gigs = (LockscreenGigsResponse) gr.getResult();
                                if (gigs != null && gigs.gig_category != null) {
                                    gigs.featured_gigs = null;
                                    return gigs;
                                }
                            }
                        }
                    }
                }
            }

            // Null when there is no notice, no priority list, or no entry produced content.
            return null;
        }

        @Override
        protected void onPostExecute(Response result) {
            super.onPostExecute(result);

            // A resource id of 0 removes the frame background when nothing loaded.
            int backgroundResId = 0;
            if (result != null) {
                if (result instanceof AdsResponse) {
                    backgroundResId = R.drawable.bg_ads1;
                    // Only the first ad is shown.
                    final Ad ad = ((AdsResponse) result).ads[0];
                    final String adCategory = ResourcesUtil.getString(R.string.lockscreen_torvito_ad_cat) + ", " + ad.size;
                    // The icon loads asynchronously; the Target pushes a later, second widget update
                    // once the bitmap arrives. On failure the icon stays as the layout set it.
                    Target target = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            sLoadingTargets.remove(this);
                            mRemoteView.setImageViewBitmap(R.id.fragment_lockscreen_ad_icon, bitmap);
                            mRemoteView.setViewVisibility(R.id.fragment_lockscreen_ad_icon, android.view.View.VISIBLE);

                            mRemoteView.setInt(R.id.fragment_lockscreen_ad_icon_container, "setBackgroundResource", R.color.transparent);

                            mAppWidgetManager.updateAppWidget(mAppWidgetId, mRemoteView);
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            sLoadingTargets.remove(this);
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                        }
                    };
                    sLoadingTargets.add(target);
                    App.picasso().load(ad.icon).into(target);

                    // Set before the final update, so title and category show even if the icon never
                    // loads.
                    mRemoteView.setTextViewText(R.id.fragment_lockscreen_ad_title, ad.title);
                    mRemoteView.setTextViewText(R.id.fragment_lockscreen_ad_category, adCategory);
                } else if (result instanceof LockscreenGigsResponse) {
                    backgroundResId = R.drawable.bg_ads6;

                    GigsResponse gig = ((LockscreenGigsResponse) result).featured_gigs;
                    // doInBackground nulls one of the two fields, so this picks the one its priority
                    // entry asked for.
                    gig = gig != null ? gig : ((LockscreenGigsResponse) result).gig_category;
                    // Joins the gig title and the tasks string with one space.
                    String title = String.format("%s %s", gig.title, ResourcesUtil.getString(R.string.tasks));
                    Target target = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            sLoadingTargets.remove(this);
                            mRemoteView.setImageViewBitmap(R.id.fragment_lockscreen_ad_icon, bitmap);
                            mRemoteView.setViewVisibility(R.id.fragment_lockscreen_ad_icon, android.view.View.VISIBLE);

                            mRemoteView.setInt(R.id.fragment_lockscreen_ad_icon_container, "setBackgroundResource", R.color.white);

                            mAppWidgetManager.updateAppWidget(mAppWidgetId, mRemoteView);
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            sLoadingTargets.remove(this);
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                        }
                    };
                    sLoadingTargets.add(target);
                    App.picasso().load(gig.icon).into(target);

                    String category = ResourcesUtil.getString(R.string.gig_tasks_sub);

                    mRemoteView.setTextViewText(R.id.fragment_lockscreen_ad_title, title);
                    mRemoteView.setTextViewText(R.id.fragment_lockscreen_ad_category, category);
                }
            }

            // Runs for a null result too, so the widget never stays on the spinner.
            mRemoteView.setInt(R.id.lockscreen_ad_frame, "setBackgroundResource", backgroundResId);

            mRemoteView.setViewVisibility(R.id.fragment_lockscreen_progressbar, android.view.View.GONE);
            mRemoteView.setViewVisibility(R.id.lockscreen_skip_ad_button, android.view.View.VISIBLE);
            mRemoteView.setViewVisibility(R.id.lockscreen_ad_frame, android.view.View.VISIBLE);

            // This update carries the text and visibility; the icon follows in the Target's own
            // update.
            mAppWidgetManager.updateAppWidget(mAppWidgetId, mRemoteView);
        }
    }
}
