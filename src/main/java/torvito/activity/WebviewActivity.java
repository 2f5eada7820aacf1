/*
 * Shows one page fragment, chosen by the "webview.type.page" intent extra, and routes back, up and
 * teardown events to it by tag. onCreate styles the window for that type and copies every intent
 * extra into a bundle. It stores "tracking_url" (or, for plain pages, "other_url") in that bundle
 * as "url". It then commits the matching fragment into the placeholder under a tag equal to its
 * type string, with "offer.page" sharing the "other_page" tag. The fragmentManager field is set
 * there and later read by onBackPressed, onOptionsItemSelected and onDestroy to find the lucky
 * draw, PeanutLabs and redeem fragments.
 */
package torvito.activity;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import torvito.core.Analytics;
import torvito.fragment.AutoRedirectWebViewFragment;
import torvito.fragment.CashbackWebViewFragment;
import torvito.fragment.CustomEmbedWebViewFragment;
import torvito.fragment.FameIsPoliceFragment;
import torvito.fragment.FaqWebViewFragment;
import torvito.fragment.GigsWebViewFragment;
import torvito.fragment.ImageViewerFragment;
import torvito.fragment.LuckyDrawWebViewFragment;
import torvito.fragment.PeanutLabsFragment;
import torvito.fragment.PromotionFragment;
import torvito.fragment.RedeemWebViewFragment;
import torvito.fragment.SpinWheelWebViewFragment;
import torvito.fragment.WebviewFragment;
import moo.locker.util.ResourcesUtil;
import torvito.util.Utils;

import com.common.inappbilling.BillingHelper;
import com.moo.booster.thor.R;

public class WebviewActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate and used by the back, up and destroy callbacks to look fragments up by
     * the tags given there.
     */
    private FragmentManager fragmentManager;

    /**
     * Must run after setContentView, because the version view only exists once activity_webview is
     * inflated; onCreate calls it last for that reason.
     */
    private void updateVersionText() {
        TextView tvVersion = (TextView) findViewById(R.id.version);
        tvVersion.setText(Utils.getVersionNameAndCode());
    }

    /**
     * Returns the AssetManager of whatever getResources() returns, so assets come from the same
     * Resources object the activity uses for its strings and colors.
     */
    @Override
    public AssetManager getAssets() {
        return getResources().getAssets();
    }

    /**
     * The framework's result handling runs only when BillingHelper.handleActivityResult returns
     * true; when it returns false the result goes no further.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (BillingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Becomes true once a fragment reports that it handled the press; the activity's default
        // back handling runs only while it stays false.
        boolean dispatch = false;
        if (fragmentManager != null) {
            Fragment peanutLabsFragment = fragmentManager.findFragmentByTag("peanutlabs_page");
            if (peanutLabsFragment != null && (peanutLabsFragment instanceof PeanutLabsFragment)) {
                dispatch = ((PeanutLabsFragment) peanutLabsFragment).onBackPressed();
            }

            // Checked after PeanutLabs, so if both tags were present the lucky draw result would
            // replace the earlier one.
            Fragment luckyDrawFragment = fragmentManager.findFragmentByTag("lucky_draw_page");
            if (luckyDrawFragment != null && (luckyDrawFragment instanceof LuckyDrawWebViewFragment)) {
                dispatch = ((LuckyDrawWebViewFragment) luckyDrawFragment).onBackPressed();
            }
        }
        if (!dispatch) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Taken before the version check, so the FLAG_SECURE step further down has a window on
        // every API level.
        Window win = getWindow();
        // Status bar coloring needs API 21: translucent status is cleared and system bar
        // backgrounds are enabled so that setStatusBarColor takes effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            win = getWindow();
            win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // set the status bar color here or any other color
            String type = intent.getStringExtra("webview.type.page");
            // Exact, case-sensitive match: only "promotion_page" gets the promotion color and any
            // other type gets the regular status color. The extra must be present, since it is
            // dereferenced without a null check.
            if(type.equals("promotion_page")) {
                win.setStatusBarColor(ResourcesUtil.getColor(R.color.promotion_status_bar_color));
            }else {
                win.setStatusBarColor(ResourcesUtil.getColor(R.color.status_color));
            }
        }
        // Read again for the choices below; the image viewer and gigs checks ignore case, while
        // the switch needs the exact string.
        String pageType = intent.getStringExtra("webview.type.page");

        if (pageType.equalsIgnoreCase("image_viewer")) {
            // full screen for image viewer
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Gigs and image viewer windows get FLAG_SECURE, which blocks screenshots and keeps the
        // content off non-secure displays.
        if (pageType.equalsIgnoreCase("gigs_page") || pageType.equalsIgnoreCase("image_viewer")){
                win.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        // The layout supplies the webview_fragment_placeholder container that every case replaces
        // into, and the version view filled at the end.
        setContentView(R.layout.activity_webview);

        // A fresh bundle carrying every launch extra, so each fragment's newInstance sees the
        // whole intent payload plus the "url" key set below.
        Bundle bundle = new Bundle();
        bundle.putAll(intent.getExtras());

        // When tracking_url is absent, any "url" extra already copied from the intent is left as
        // it was.
        String pageUrl = intent.getStringExtra("tracking_url");
        if (pageUrl != null) {
            bundle.putString("url", pageUrl);
        }

        // Assigned before the switch so that the fragments committed here can later be found by
        // tag in the back, up and destroy callbacks.
        fragmentManager = getSupportFragmentManager();

        // Runs on every onCreate, including recreation, so replace swaps any restored fragment for
        // a new one. The tags "peanutlabs_page", "lucky_draw_page" and "redeem.type.page" must
        // match the lookups in the other callbacks.
        switch (pageType) {
            case "redeem.type.page": {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                RedeemWebViewFragment fragment = RedeemWebViewFragment.newInstance(bundle);
                fragmentTransaction.replace(R.id.webview_fragment_placeholder, fragment, "redeem.type.page");
                fragmentTransaction.commit();
                Analytics.trackScreen(this, "RedeemDialog");
                break;
            }
            case "faq.page": {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                FaqWebViewFragment fragment = FaqWebViewFragment.newInstance(bundle);
                fragmentTransaction.replace(R.id.webview_fragment_placeholder, fragment, "faq.page");
                fragmentTransaction.commit();
                Analytics.trackScreen(this, "FaqDialog");
                break;
            }
            case "spin_page": {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                SpinWheelWebViewFragment fragment = SpinWheelWebViewFragment.newInstance(bundle);
                fragmentTransaction.replace(R.id.webview_fragment_placeholder, fragment, "spin_page");
                fragmentTransaction.commit();
                Analytics.trackScreen(this, "SpinWheelWebViewFragment");
                break;
            }
            case "peanutlabs_page": {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                PeanutLabsFragment fragment = PeanutLabsFragment.newInstance(bundle);
                fragmentTransaction.replace(R.id.webview_fragment_placeholder, fragment, "peanutlabs_page");
                fragmentTransaction.commit();
                Analytics.trackScreen(this, "PeanutLabsFragment");
                break;
            }
            case "cashback_page": {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                CashbackWebViewFragment fragment = CashbackWebViewFragment.newInstance(bundle);
                fragmentTransaction.replace(R.id.webview_fragment_placeholder, fragment, "cashback_page");
                fragmentTransaction.commit();
                Analytics.trackScreen(this, "CashbackWebViewFragment");
                break;
            }

            // An offer opened in-app (common.Ad.openAdLink, ProfileActivity) loads its tracking
            // URL, which was copied into "url" above, in the same plain page.
            case "offer.page":
            case "other_page": {
                // For example, tracking_url=A alone gives url=A, while adding other_url=B on these
                // two page types overwrites it and gives url=B.
                String subPageUrl = intent.getStringExtra("other_url");
                if (subPageUrl != null) {
                    bundle.putString("url", subPageUrl);
                }
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                WebviewFragment fragment = WebviewFragment.newInstance(bundle);
                // Tagged "other_page" for both offer and other pages, so an offer page is found
                // under that tag.
                fragmentTransaction.replace(R.id.webview_fragment_placeholder, fragment, "other_page");
                fragmentTransaction.commit();
                Analytics.trackScreen(this, "OtherWebViewFragment");
                break;
            }

            case "gigs_page": {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                GigsWebViewFragment fragment = GigsWebViewFragment.newInstance(bundle);
                fragmentTransaction.replace(R.id.webview_fragment_placeholder, fragment, "gigs_page");
                fragmentTransaction.commit();
                Analytics.trackScreen(this, "GigsWebViewFragment");
                break;
            }

            case "image_viewer": {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                ImageViewerFragment fragment = ImageViewerFragment.newInstance(bundle);
                fragmentTransaction.replace(R.id.webview_fragment_placeholder, fragment, "image_viewer");
                fragmentTransaction.commit();
                Analytics.trackScreen(this, "ImageViewerFragment");
                break;
            }

            case "lucky_draw_page": {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                LuckyDrawWebViewFragment fragment = LuckyDrawWebViewFragment.newInstance(bundle);
                fragmentTransaction.replace(R.id.webview_fragment_placeholder, fragment, "lucky_draw_page");
                fragmentTransaction.commit();
                Analytics.trackScreen(this, "LuckyDrawFragment");
                break;
            }
            // This case and the next three log no analytics screen.
            case "promotion_page": {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                PromotionFragment fragment = PromotionFragment.newInstance(bundle);
                fragmentTransaction.replace(R.id.webview_fragment_placeholder, fragment, "promotion_page");
                fragmentTransaction.commit();
                break;
            }
            case "auto_redirect_page": {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                AutoRedirectWebViewFragment fragment = AutoRedirectWebViewFragment.newInstance(bundle);
                fragmentTransaction.replace(R.id.webview_fragment_placeholder, fragment, "auto_redirect_page");
                fragmentTransaction.commit();
                break;
            }
            case "fame_is_police_page": {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Built without the bundle, so this page receives none of the intent extras or the
                // url.
                FameIsPoliceFragment fragment = FameIsPoliceFragment.newInstance();
                fragmentTransaction.replace(R.id.webview_fragment_placeholder, fragment, "fame_is_police_page");
                fragmentTransaction.commit();
                break;
            }
            case "custom_embed_video_page": {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                CustomEmbedWebViewFragment fragment = CustomEmbedWebViewFragment.newInstance(bundle);
                fragmentTransaction.replace(R.id.webview_fragment_placeholder, fragment, "custom_embed_video_page");
                fragmentTransaction.commit();
                break;
            }

            // An unknown or differently cased type commits nothing and leaves the placeholder
            // empty, while the window flags and version text are still applied.
            default:
                // nothing to do.
                break;
        }

        updateVersionText();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (fragmentManager != null) {
            Fragment fragment = fragmentManager.findFragmentByTag("redeem.type.page");

            // Tells local "webview.receiver" listeners that the activity is closing after the
            // redeem page loaded; nothing is sent for other page types or when loaded stayed
            // false.
            if (fragment instanceof RedeemWebViewFragment) {
                if (((RedeemWebViewFragment) fragment).loaded) {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("webview.receiver"));
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow: only the lucky draw fragment can consume it, PeanutLabs is not
        // asked, and otherwise the activity finishes directly without going through onBackPressed.
        if (id == android.R.id.home) {
            if (fragmentManager != null) {
                Fragment fragment = fragmentManager.findFragmentByTag("lucky_draw_page");
                boolean dispatch = false;

                if (fragment != null && (fragment instanceof LuckyDrawWebViewFragment)) {
                    dispatch = ((LuckyDrawWebViewFragment) fragment).onBackPressed();
                }
                if (dispatch) {
                    return true;
                }
            }

            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
