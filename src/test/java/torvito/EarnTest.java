package torvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.moo.booster.thor.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import stubserver.RewardsServer;
import torvito.activity.ProfileActivity;
import torvito.adapter.OfferAdapter;
import torvito.adapter.model.OfferHeaderCountDown;
import torvito.adapter.model.OfferAdTall;
import torvito.adapter.model.OfferPartner;
import torvito.backend.InstallStepBackend;
import torvito.backend.InstalledBackend;
import torvito.backend.Link;
import torvito.backend.model.Ad;
import torvito.dialog.MooDialog;
import torvito.fragment.ProfileOfferTabFragment;
import torvito.service.HeadRequestService;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = AppTestSupport.ShadowWebViewNoState.class)
public class EarnTest {

    /** The titles of the offers and the names of the affiliates that the Offers tab lists */
    private static List<String> listed(ProfileOfferTabFragment tab) {
        OfferAdapter adapter = (OfferAdapter) ((RecyclerView) tab.getView().findViewById(R.id.recycle_view)).getAdapter();
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof OfferAdTall) {
                listed.add(((OfferAdTall) item).getAd().title);
            } else if (item instanceof OfferPartner && ((OfferPartner) item).getAffiliate() != null) {
                listed.add(((OfferPartner) item).getAffiliate().name);
            }
        }
        return listed;
    }

    private static OfferAdTall offer(ProfileOfferTabFragment tab, String title) {
        OfferAdapter adapter = (OfferAdapter) ((RecyclerView) tab.getView().findViewById(R.id.recycle_view)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) instanceof OfferAdTall && ((OfferAdTall) adapter.getItem(i)).getAd().title.equals(title)) {
                return (OfferAdTall) adapter.getItem(i);
            }
        }
        throw new AssertionError("no offer " + title);
    }

    /**
     * The hub's Offers tab lists the backend's offers less the one the device has (Farm Day),
     * and its affiliates; a skip asks first: cancelled, the offer stays; skipped, the backend
     * records it and the offer leaves the list.
     */
    @Test
    public void offersTabListsOffersAndAffiliatesAndSkipsAnOffer() throws Exception {
        RewardsServer server = AppTestSupport.server();
        AppTestSupport.installApp("com.example.farmday");
        RewardsServer.Member member = AppTestSupport.signUp(server, "100088006");
        ProfileActivity hub = AppTestSupport.openHub();
        ProfileOfferTabFragment tab = AppTestSupport.tab(hub, ProfileOfferTabFragment.class);
        AppTestSupport.runUntil(() -> listed(tab).size() == 4);
        assertEquals(Arrays.asList("Survey Wall", "Cashback Shop", "Word Quiz", "Bubble Pop"), listed(tab));

        tab.onSkipAd(offer(tab, "Bubble Pop"));
        shadowOf(Looper.getMainLooper()).idle();
        MooDialog ask = (MooDialog) hub.getSupportFragmentManager().findFragmentByTag("skip_ad_dialog");
        ask.getDialog().findViewById(R.id.cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(member.skipped.isEmpty());

        // the dialog asks once
        tab.onSkipAd(offer(tab, "Bubble Pop"));
        AppTestSupport.runUntil(() -> listed(tab).size() == 3);
        assertEquals(Arrays.asList("Survey Wall", "Cashback Shop", "Word Quiz"), listed(tab));
        assertEquals(Arrays.asList("602"), new ArrayList<>(member.skipped));
    }

    /** The text of the Offers tab's header over the offers, which counts the double coins down */
    private static String offersHeader(ProfileOfferTabFragment tab) {
        RecyclerView list = tab.getView().findViewById(R.id.recycle_view);
        OfferAdapter adapter = (OfferAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) instanceof OfferHeaderCountDown && list.findViewHolderForAdapterPosition(i) != null) {
                return ((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.name)).getText().toString();
            }
        }
        return "";
    }

    private static long doubleCoinStarts(RewardsServer server, RewardsServer.Member member) {
        return server.requests().stream().filter(r -> "start_double_coin".equals(r.get("op")) && String.valueOf(member.id).equals(r.get("sid"))).count();
    }

    /**
     * Ten seconds after the offers arrive, the Offers tab shows the double-coin dialog (its
     * max_coin) and starts the promotion; the reloaded tab counts it down over the offers and does
     * not show the dialog again; two offers opened meanwhile pay double, up to max_coin extra.
     */
    @Test
    public void doubleCoinPromotionStartsOnceAndDoublesTwoOffersUpToItsMax() throws Exception {
        RewardsServer server = AppTestSupport.server();
        RewardsServer.Member member = AppTestSupport.signUp(server, "100088061");
        ProfileActivity hub = AppTestSupport.openHub();
        ProfileOfferTabFragment tab = AppTestSupport.tab(hub, ProfileOfferTabFragment.class);
        AppTestSupport.runUntil(() -> listed(tab).contains("Word Quiz"));
        // the dialog comes ten seconds after the offers (the runs below wait 10 s each at most)
        AppTestSupport.runUntil(() -> member.doubleCoinStarted > 0);
        AppTestSupport.runUntil(() -> offersHeader(tab).contains("Double coins end in"));
        MooDialog dialog = (MooDialog) tab.getParentFragmentManager().findFragmentByTag("double_coin_dialog");
        assertEquals("Double coins are on! Earn up to 150 coins.", ((TextView) dialog.getDialog().findViewById(R.id.content)).getText().toString());
        assertTrue(offersHeader(tab), offersHeader(tab).matches(hub.getString(R.string.earn_title_install) + " Double coins end in (02:00:00|01:59:..)"));

        // Word Quiz (120 coins) and Bubble Pop (80) opened during the promotion
        int coins = member.coin;
        for (String title : Arrays.asList("Word Quiz", "Bubble Pop")) {
            Ad ad = offer(tab, title).getAd();
            Link.fetch(ad.tracking_link);
            InstalledBackend.postNewInstalledApp(ad, 0);
            InstalledBackend.postOpenedApp(ad, 0, false);
        }
        assertEquals(coins + 120 + 80 + 150, member.coin);

        // started once: the dialog does not come again
        dialog.getDialog().findViewById(R.id.close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppTestSupport.runUntil(() -> tab.getParentFragmentManager().findFragmentByTag("double_coin_dialog") != null);
        assertNull(tab.getParentFragmentManager().findFragmentByTag("double_coin_dialog"));
        assertEquals(1, doubleCoinStarts(server, member));
    }

    /** The text of the install dialog's steps, after clicking its span that ends with this label */
    private static String clickSpan(TextView steps, String label) {
        Spanned text = (Spanned) steps.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().endsWith(label)) {
                span.onClick(steps);
                shadowOf(Looper.getMainLooper()).idle();
                return steps.getText().toString();
            }
        }
        throw new AssertionError("no " + label + " in " + text);
    }

    /**
     * The install steps, synced from the backend, show in an offer's install dialog, cut to
     * two lines with "more", whole with "less"; going on opens the offer's tracking link, whose
     * click the backend records.
     */
    @Test
    public void installDialogShowsStepsWithMoreAndLessThenOpensOffer() throws Exception {
        RewardsServer server = AppTestSupport.server();
        RewardsServer.Member member = AppTestSupport.signUp(server, "100088017");
        ProfileActivity hub = AppTestSupport.openHub();
        ProfileOfferTabFragment tab = AppTestSupport.tab(hub, ProfileOfferTabFragment.class);
        AppTestSupport.runUntil(() -> listed(tab).contains("Word Quiz") && InstallStepBackend.hasLanguage("wq601"));

        tab.onOfferAdClicked(offer(tab, "Word Quiz").getAd());
        shadowOf(Looper.getMainLooper()).idle();
        MooDialog install = (MooDialog) hub.getSupportFragmentManager().findFragmentByTag("install_dialog");
        TextView steps = install.getDialog().findViewById(R.id.install_step);
        String whole = "1. Install Word Quiz from the store.\n2. Open it and finish the first three levels.\n"
                + "3. Keep it for a day: the coins come once the advertiser confirms your levels. " + hub.getString(R.string.install_step_video);
        String more = " ..." + hub.getString(R.string.more);
        String cut = steps.getText().toString();
        assertTrue(cut, cut.endsWith(more) && whole.startsWith(cut.substring(0, cut.length() - more.length())));
        assertEquals(whole + "\n" + hub.getString(R.string.less), clickSpan(steps, hub.getString(R.string.more)));
        assertEquals(cut, clickSpan(steps, hub.getString(R.string.less)));

        install.getDialog().findViewById(R.id.positive_button).performClick();
        Intent store = shadowOf(hub).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith(server.url() + "/ads/track/?aid=601&sid=" + member.id + "&icid="));
        Intent click = shadowOf(hub).getNextStartedService();
        Robolectric.buildIntentService(HeadRequestService.class, click).handleIntent();
        assertEquals(Arrays.asList("601"), new ArrayList<>(member.clicked));
    }

    private static long installReports(RewardsServer server) {
        return server.requests().stream().filter(r -> "post_new_install_data".equals(r.get("op"))).count();
    }

    /**
     * An installed offer is reported by the sync worker; the backend refuses the report while
     * the offer's click has not reached it, and the report is sent again on each later sync run.
     */
    @Test
    public void installIsReportedAgainUntilTheBackendTakesIt() throws Exception {
        RewardsServer server = AppTestSupport.server();
        RewardsServer.Member member = AppTestSupport.signUp(server, "100088016");
        ProfileActivity hub = AppTestSupport.openHub();
        ProfileOfferTabFragment tab = AppTestSupport.tab(hub, ProfileOfferTabFragment.class);
        AppTestSupport.runUntil(() -> listed(tab).contains("Word Quiz"));
        tab.onOfferAdClicked(offer(tab, "Word Quiz").getAd());
        shadowOf(Looper.getMainLooper()).idle();
        ((MooDialog) hub.getSupportFragmentManager().findFragmentByTag("install_dialog")).getDialog().findViewById(R.id.positive_button).performClick();
        Intent click = shadowOf(hub).getNextStartedService();

        AppTestSupport.installApp("com.example.wordquiz");
        hub.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.wordquiz")));
        AppTestSupport.runUntil(() -> installReports(server) == 1);
        assertEquals("601", AppTestSupport.lastRequest(server, "op", "post_new_install_data").get("aid"));
        assertTrue(member.installed.isEmpty());
        // a later run, still before the click
        Thread.sleep(1000);
        InstalledBackend.enqueueSyncWork(hub);
        AppTestSupport.runUntil(() -> installReports(server) == 2);
        assertTrue(member.installed.isEmpty());

        Robolectric.buildIntentService(HeadRequestService.class, click).handleIntent();
        InstalledBackend.enqueueSyncWork(hub);
        AppTestSupport.runUntil(() -> member.installed.containsKey("601"));
        assertEquals(Arrays.asList("601"), new ArrayList<>(member.installed.keySet()));
    }

    /**
     * An offer's tracking link whose query starts with an earlier icid keeps its query: that icid
     * goes and the device's follows the rest.
     */
    @Test
    public void offerLinkStartingWithAnIcidKeepsItsQuery() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        Ad ad = new Ad();
        ad.ad_id = "601";
        ad.app_id = "com.example.wordquiz";
        torvito.common.Ad.openAdLink(screen, ad, "https://track.example/ads/track/?icid=0123456789abcdef0123456789abcdef&aid=601", false);
        Intent offer = shadowOf(screen).getNextStartedActivity();
        String link = offer.getData() != null ? offer.getDataString() : offer.getStringExtra("tracking_url");
        assertTrue(link, link.startsWith("https://track.example/ads/track/?aid=601&icid="));
    }
}
