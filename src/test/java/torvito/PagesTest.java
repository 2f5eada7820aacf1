package torvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.common.inappbilling.BillingManager;
import com.google.android.material.textfield.TextInputLayout;
import com.moo.booster.thor.R;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import stubserver.RewardsServer;
import torvito.activity.GigsActivity;
import torvito.activity.LuckyDrawActivity;
import torvito.activity.ProfileActivity;
import torvito.activity.WebviewActivity;
import torvito.dialog.MooDialog;
import torvito.fragment.GigsTabFragment;
import torvito.fragment.LuckyDrawTabFragment;
import torvito.fragment.ProfileCommunityTabFragment;
import torvito.fragment.ProfileInviteTabFragment;
import torvito.fragment.ProfileRedeemTabFragment;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = ShadowPageWebView.class)
public class PagesTest {

    /**
     * The answers to the app's last requests arrive within the test, as they would on a device
     * (after it, they would reach the next test's app)
     */
    @After
    public void settle() throws Exception {
        RewardsServer server = AppTestSupport.server();
        int seen;
        do {
            seen = server.requests().size();
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        } while (seen != server.requests().size());
    }

    /** The web view of a page fragment, once its page has loaded */
    static ShadowPageWebView loaded(Fragment page) throws InterruptedException {
        ShadowPageWebView web = ShadowPageWebView.of(page.getView().findViewById(R.id.web));
        AppTestSupport.runUntil(() -> web.page() != null);
        shadowOf(Looper.getMainLooper()).idle();
        return web;
    }

    /** The activity that the app starts when the member opens a push with this data (OneSignal calls the app's handler) */
    static Intent push(JSONObject data) {
        OSNotificationPayload payload = new OSNotificationPayload();
        payload.additionalData = data;
        OneSignal.handleNotificationOpen(payload);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The activity that the given one started next, set up */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
    }

    /** A new member's lucky draws, as the redeem page's script opens them */
    static ActivityController<LuckyDrawActivity> openDraws(RewardsServer server, String facebookId) throws Exception {
        AppTestSupport.signUp(server, facebookId);
        ProfileActivity hub = AppTestSupport.openHub();
        loaded(AppTestSupport.tab(hub, ProfileRedeemTabFragment.class)).call("redeem", "performClick", "luckyDraw");
        return next(hub, LuckyDrawActivity.class);
    }

    /** The page of WebviewActivity, by the type it was opened with */
    static ShadowPageWebView page(FragmentActivity activity, String type) throws InterruptedException {
        return loaded(activity.getSupportFragmentManager().findFragmentByTag(type));
    }

    /** The hub as AppTestSupport.openHub opens it, to leave and come back to */
    static ActivityController<ProfileActivity> hub() throws InterruptedException {
        ActivityController<ProfileActivity> hub = Robolectric.buildActivity(ProfileActivity.class).setup();
        AppTestSupport.runUntil(() -> !hub.get().findViewById(R.id.profile_coin_progress_bar).isShown());
        return hub;
    }

    /** The text of the snackbar that the activity shows, or null */
    static String snackbar(Activity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * The hub's web tabs (Redeem, Invite) load the member's pages with the app's key; the
     * invite page's script shares the invite, the redeem page's asks for a reason, which may not
     * be left empty, and hands it back to the page.
     */
    @Test
    public void webTabsLoadTheMembersPagesAndTheirScriptsUseTheBridge() throws Exception {
        RewardsServer server = AppTestSupport.server();
        RewardsServer.Member member = AppTestSupport.signUp(server, "100088008");
        ProfileActivity hub = AppTestSupport.openHub();
        ShadowPageWebView redeem = loaded(AppTestSupport.tab(hub, ProfileRedeemTabFragment.class));
        ShadowPageWebView invite = loaded(AppTestSupport.tab(hub, ProfileInviteTabFragment.class));
        assertTrue(redeem.page(), redeem.page().contains("<h1>Redeem</h1><p>" + member.name + ": "));
        assertTrue(invite.page(), invite.page().contains("<dt>htype</dt><dd>referrer</dd>"));
        assertEquals("dino-app-key", AppTestSupport.lastRequest(server, "path", "/rewards/cashout/").get("App-Key"));

        invite.call("invite", "performClick", "share", "");
        Intent share = shadowOf(hub).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains(member.inviteCode));

        redeem.call("redeem", "prompt", "reject");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(hub.getString(R.string.reject_dialog_error), ((TextInputLayout) ask.findViewById(R.id.input_container)).getError().toString());
        ((EditText) ask.findViewById(R.id.input)).setText("too slow");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("reject(\"too slow\")"), redeem.scripts());
    }

    /**
     * A redeem push opens the redeem page (WebviewActivity) over the hub; it stays while the
     * page tells no result and closes once it tells of a redemption, and the hub's Redeem tab
     * reloads. The hub's help button opens the help page.
     */
    @Test
    public void pagesOpenByTypeFromAPushAndTheHelpButton() throws Exception {
        RewardsServer server = AppTestSupport.server();
        AppTestSupport.signUp(server, "100088009");
        ProfileActivity hub = Robolectric.buildActivity(ProfileActivity.class,
                push(new JSONObject().put("page", "redeem").put("link", server.url() + "/rewards/cashout/?ty=vip"))).setup().get();
        WebviewActivity redeemed = next(hub, WebviewActivity.class).get();
        ShadowPageWebView page = page(redeemed, "redeem.type.page");
        assertTrue(page.page(), page.page().contains("<h1>Redeem</h1>") && page.page().contains("<dt>ty</dt><dd>vip</dd>"));
        ShadowPageWebView tab = loaded(AppTestSupport.tab(hub, ProfileRedeemTabFragment.class));

        page.answer("norvario", "undefined");
        assertFalse(redeemed.isFinishing());
        page.follow(server.url() + "/rewards/cashout/?ty=vip&done=1");
        shadowOf(Looper.getMainLooper()).idle();
        page.answer("norvario", "{\"redeem\":true}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(redeemed.isFinishing());
        assertEquals(tab.getUrl(), 1, tab.getReloadInvocations());

        shadowOf(hub).clickMenuItem(android.R.id.home);
        ShadowPageWebView help = page(next(hub, WebviewActivity.class).get(), "faq.page");
        assertTrue(help.page(), help.page().contains("<h1>Help</h1>"));

        // opened with no page of its own, the redeem screen shows the redeem page
        WebviewActivity plain = Robolectric.buildActivity(WebviewActivity.class,
                new Intent(hub, WebviewActivity.class).putExtra("webview.type.page", "redeem.type.page")).setup().get();
        assertTrue(page(plain, "redeem.type.page").page().contains("<h1>Redeem</h1>"));
    }

    /**
     * A gigs push opens the gigs screen on its filter; its tabs (all, submitted) load their
     * pages. A gig opened from the list (GigsWebViewFragment) stays while it tells no result; done,
     * it refreshes the submitted tab, then tells the list of the submission and closes.
     */
    @Test
    public void gigsTabsOpenAGigWhoseTaskRefreshesThem() throws Exception {
        RewardsServer server = AppTestSupport.server();
        AppTestSupport.signUp(server, "100088010");
        String filter = server.url() + "/rewards/tasks/?ty=0&cat=2";
        ProfileActivity hub = Robolectric.buildActivity(ProfileActivity.class, push(new JSONObject().put("page", "gigs").put("link", filter))).setup().get();
        ActivityController<GigsActivity> gigs = next(hub, GigsActivity.class);
        ShadowPageWebView all = null;
        ShadowPageWebView submitted = null;
        for (Fragment tab : gigs.get().getSupportFragmentManager().getFragments()) {
            if (tab instanceof GigsTabFragment) {
                ShadowPageWebView web = loaded(tab);
                all = web.getUrl().startsWith(filter) ? web : all;
                submitted = web.getUrl().contains("tasks/?ty=3") ? web : submitted;
            }
        }
        assertTrue(all.page() + submitted.page(), all.page().contains("<h1>Gigs</h1>") && submitted.page().contains("<h1>Gigs</h1>"));

        all.call("gigs", "performClick", server.url() + "/rewards/task/?tid=5", 5);
        shadowOf(Looper.getMainLooper()).idle();
        WebviewActivity task = next(gigs.get(), WebviewActivity.class).get();
        ShadowPageWebView gig = page(task, "gigs_page");
        assertTrue(gig.page(), gig.page().contains("<h1>Gig</h1>") && gig.page().contains("<dt>tid</dt><dd>5</dd>"));
        gig.answer("gigs_result", "undefined");
        assertFalse(task.isFinishing());
        // the page's bridge calls come on the web view's own thread
        Throwable[] failed = {null};
        Thread bridge = new Thread(() -> {
            try {
                gig.call("gigs", "popUp", "Proof saved");
            } catch (Throwable e) {
                failed[0] = e;
            }
        });
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, failed[0]);
        assertEquals("Proof saved", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        gig.call("gigs", "onActionComplete", "submitted");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, submitted.getReloadInvocations());
        gig.follow(server.url() + "/rewards/task/?tid=5&sent=1");
        shadowOf(Looper.getMainLooper()).idle();
        gig.answer("gigs_result", "{\"task_id\":0,\"submitted_id\":\"77\",\"automated\":false}");
        assertTrue(task.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        gigs.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("setDraw(\"77\")"), all.scripts());

        // a gig page whose result can't be read is reported and closed
        all.call("gigs", "performClick", server.url() + "/rewards/task/?tid=5", 5);
        shadowOf(Looper.getMainLooper()).idle();
        WebviewActivity broken = next(gigs.get(), WebviewActivity.class).get();
        page(broken, "gigs_page").answer("gigs_result", "{\"task_id\":");
        assertTrue(broken.isFinishing());
    }

    /**
     * The redeem page's script opens the lucky draws; their tabs (popular, winners) load; a
     * ticket buy asks how many tickets (an empty count is refused) and hands the count to the page;
     * a tag the page attaches reloads every tab, and a redemption from a draw closes the draws.
     */
    @Test
    public void luckyDrawTabsSellTicketsAndCloseOnRedemption() throws Exception {
        RewardsServer server = AppTestSupport.server();
        LuckyDrawActivity draws = openDraws(server, "100088011").get();
        ShadowPageWebView[] tabs = new ShadowPageWebView[3];
        for (Fragment tab : draws.getSupportFragmentManager().getFragments()) {
            if (tab instanceof LuckyDrawTabFragment) {
                ShadowPageWebView web = loaded(tab);
                tabs[web.getUrl().endsWith("vw=win") ? 1 : web.getUrl().endsWith("vw=mmbr") ? 2 : 0] = web;
            }
        }
        assertTrue(tabs[0].page().contains("<h1>Lucky draws</h1>") && tabs[1].page().contains("<dt>vw</dt><dd>win</dd>"));
        // a page without a result (undefined) or with a null one: the app takes the alert, none shows
        assertTrue(tabs[0].answer("lucky_draw_result", "undefined"));
        assertTrue(tabs[1].answer("lucky_draw_result", "null"));

        tabs[0].call("luckyDraw", "confirmTicket", 150, 20, 10, "buyTickets", server.url() + "/rewards/redeem_draw/?pid=7", 40);
        shadowOf(Looper.getMainLooper()).idle();
        MooDialog ticket = (MooDialog) draws.getSupportFragmentManager().findFragmentByTag("lucky_draw_dialog");
        EditText count = ticket.getDialog().findViewById(R.id.ticketAdded);
        count.setText("");
        ticket.getDialog().findViewById(R.id.positive_button).performClick();
        assertEquals(draws.getString(R.string.luck_draw_empty), ShadowToast.getTextOfLatestToast());
        count.setText("3");
        ticket.getDialog().findViewById(R.id.positive_button).performClick();
        assertEquals(Arrays.asList("buyTickets(3)"), tabs[0].scripts());

        tabs[0].call("luckyDraw", "attachTag", "draw_7", "3");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Arrays.stream(tabs).allMatch(tab -> tab.getReloadInvocations() == 1));

        tabs[1].call("luckyDraw", "performClick", server.url() + "/rewards/cashout/?ty=draw");
        page(next(draws, WebviewActivity.class).get(), "redeem.type.page").answer("norvario", "{\"redeem\":true}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(draws.isFinishing());
    }

    /** A rotation recreates the draws' tabs: each keeps its own page (popular, winners, my draws) */
    @Test
    public void luckyDrawTabsKeepTheirPagesAcrossARotation() throws Exception {
        RewardsServer server = AppTestSupport.server();
        LuckyDrawActivity draws = openDraws(server, "100088026").recreate().get();
        Set<String> urls = new HashSet<>();
        for (Fragment tab : draws.getSupportFragmentManager().getFragments()) {
            if (tab instanceof LuckyDrawTabFragment) {
                urls.add(loaded(tab).getUrl());
            }
        }
        assertEquals(3, urls.size());
    }

    /** A member with too few coins for one ticket clears the count and adds one: the count stays at 0 */
    @Test
    public void ticketCountStaysAtZeroWithTooFewCoins() throws Exception {
        RewardsServer server = AppTestSupport.server();
        LuckyDrawActivity draws = openDraws(server, "100088025").get();
        Fragment tab = draws.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof LuckyDrawTabFragment).findFirst().get();
        loaded(tab).call("luckyDraw", "confirmTicket", 5, 20, 10, "buyTickets", server.url() + "/rewards/redeem_draw/?pid=7", 40);
        shadowOf(Looper.getMainLooper()).idle();
        MooDialog ticket = (MooDialog) draws.getSupportFragmentManager().findFragmentByTag("lucky_draw_dialog");
        EditText count = ticket.getDialog().findViewById(R.id.ticketAdded);
        count.setText("");
        ticket.getDialog().findViewById(R.id.add).performClick();
        assertEquals("0", count.getText().toString());
    }

    /**
     * A page's purchase (the iap bridge call) goes to billing; unpaid, it fails and nothing
     * is verified when the member comes back to the hub; paid, the hub has the backend verify it
     * on return: the product's gems are credited and the payment shows as successful.
     */
    @Test
    public void aPagesPurchaseIsVerifiedOnReturnToTheHubWhenPaid() throws Exception {
        RewardsServer server = AppTestSupport.server();
        RewardsServer.Member member = AppTestSupport.signUp(server, "100088021");
        ActivityController<ProfileActivity> hub = hub();
        ((ViewPager) hub.get().findViewById(R.id.viewpager)).setCurrentItem(4);
        ShadowPageWebView community = loaded(AppTestSupport.tab(hub.get(), ProfileCommunityTabFragment.class));

        community.call("community", "iap", "gems_100", "p1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Payment failed", snackbar(hub.get()));
        hub.pause().resume();
        int before = server.requests().size();
        AppTestSupport.runUntil(() -> AppTestSupport.lastIndex(server, "op", "gui") >= before);
        assertTrue(AppTestSupport.lastIndex(server, "op", "pay") < before);

        BillingManager.setTestPurchase("{\"orderId\":\"GPA.21\",\"productId\":\"gems_100\"}", "c2lnbmVk");
        community.call("community", "iap", "gems_100", "p1");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(community.scripts().get(0).startsWith("validateSignature('{\"orderId\":\"GPA.21\""));
        hub.pause().resume();
        AppTestSupport.runUntil(() -> member.gems == 100 && hub.get().getString(R.string.payment_success).equals(snackbar(hub.get())));
        assertEquals(100, member.gems);
        assertEquals(hub.get().getString(R.string.payment_success), snackbar(hub.get()));
        Map<String, String> pay = AppTestSupport.lastRequest(server, "op", "pay");
        assertEquals(Arrays.asList("/rewards/profile/", "googleplay", "p1"), Arrays.asList(pay.get("path"), pay.get("pmt"), pay.get("pck")));
    }

    /**
     * A page's upload takes a picture from the gallery and hands it to the page (Base64); a
     * picture that can't be read is reported. The page's usage check tells an app's install and
     * foreground time, and asking for usage access calls the page back on return.
     */
    @Test
    public void pagesUploadAPictureAndCheckAnAppsUsage() throws Exception {
        RewardsServer server = AppTestSupport.server();
        AppTestSupport.signUp(server, "100088024");
        ActivityController<ProfileActivity> hub = hub();
        ShadowPageWebView redeem = loaded(AppTestSupport.tab(hub.get(), ProfileRedeemTabFragment.class));

        redeem.call("redeem", "openGallery", "uploaded");
        IntentForResult pick = shadowOf(hub.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(hub.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/none.png")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Failed to upload image", snackbar(hub.get()));
        Uri photo = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(hub.get().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        redeem.call("redeem", "openGallery", "uploaded");
        shadowOf(hub.get()).receiveResult(shadowOf(hub.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertTrue(redeem.scripts().get(0), redeem.scripts().get(0).matches("uploaded\\(\"[A-Za-z0-9+/=]+\",0\\.0\\)"));

        AppTestSupport.installApp("com.example.wordquiz");
        shadowOf(hub.get().getPackageManager()).getInternalMutablePackageInfo("com.example.wordquiz").firstInstallTime = 1700000000000L;
        shadowOf(hub.get().getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_YEARLY,
                UsageStatsBuilder.newBuilder().setPackageName("com.example.wordquiz").setFirstTimeStamp(1700000000000L)
                        .setLastTimeStamp(1700003600000L).setLastTimeUsed(1700003600000L).setTotalTimeInForeground(600000L).build());
        assertEquals("{\"enabled\":true,\"appInstalledTime\":1700000000000,\"appUsageTime\":600000}",
                redeem.call("redeem", "checkAppUsage", "com.example.wordquiz"));
        redeem.call("redeem", "enableAppUsagePermission", "usageGranted()");
        assertEquals(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(hub.get()).getNextStartedActivity().getAction());
        hub.pause().resume();
        assertEquals(2, redeem.scripts().size());
        assertEquals("usageGranted()", redeem.scripts().get(1));
    }
}
