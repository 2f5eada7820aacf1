package torvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.moo.booster.thor.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import stubserver.RewardsServer;
import torvito.activity.PendingActivity;
import torvito.activity.ProfileActivity;
import torvito.adapter.HistoryAdapter;
import torvito.adapter.HistoryOverflowScrollAdapter;
import torvito.adapter.holder.HistoryOverflowScrollViewHolder;
import torvito.adapter.model.HistoryCompletedApp;
import torvito.adapter.model.HistoryPendingApp;
import torvito.adapter.model.OfferHeader;
import torvito.adapter.model.OfferMore;
import torvito.backend.AdBackend;
import torvito.backend.InstalledBackend;
import torvito.backend.Link;
import torvito.backend.model.Ad;
import torvito.backend.model.AdsResponse;
import torvito.fragment.ProfileHistoryTabFragment;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = {AppTestSupport.ShadowWebViewNoState.class, AppTestSupport.ShadowPackageGids.class})
public class HistoryTest {

    /** The pending apps of the tab's strip, then the completed ones, by title */
    private static List<String> listed(RecyclerView list) {
        HistoryAdapter adapter = (HistoryAdapter) list.getAdapter();
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            RecyclerView strip = row == null ? null : row.itemView.findViewById(R.id.list);
            if (strip != null && strip.getAdapter() != null) {
                for (int j = 0; j < strip.getAdapter().getItemCount(); j++) {
                    listed.add("pending " + ((HistoryPendingApp) ((HistoryOverflowScrollAdapter) strip.getAdapter()).getItem(j)).getAd().title);
                }
            } else if (adapter.getItem(i) instanceof HistoryCompletedApp) {
                listed.add("completed " + ((HistoryCompletedApp) adapter.getItem(i)).getAd().title);
            }
        }
        return listed;
    }

    /**
     * The History tab lists the member's installed offers, pending (Bubble Pop) and completed
     * (Word Quiz, opened since); opening the pending app launches it and reports the open, which
     * completes the offer; the pending header opens PendingActivity.
     */
    @Test
    public void historyTabListsInstalledOffersAndOpensPendingApp() throws Exception {
        RewardsServer server = AppTestSupport.server();
        RewardsServer.Member member = AppTestSupport.signUp(server, "100088007");
        // earlier: the member opened two offers and installed them, and opened Word Quiz afterwards
        for (Ad ad : ((AdsResponse) new AdBackend().fetchOffers().getPayload()).ads) {
            if (!ad.title.equals("Farm Day")) {
                Link.fetch(ad.tracking_link);
                InstalledBackend.postNewInstalledApp(ad, 0);
            }
            if (ad.title.equals("Word Quiz")) {
                InstalledBackend.postOpenedApp(ad, 0, false);
            }
        }
        AppTestSupport.installApp("com.example.bubblepop");

        ProfileActivity hub = AppTestSupport.openHub();
        ProfileHistoryTabFragment tab = AppTestSupport.tab(hub, ProfileHistoryTabFragment.class);
        RecyclerView list = tab.getView().findViewById(R.id.recycle_view);
        AppTestSupport.runUntil(() -> listed(list).size() == 2);
        assertEquals(Arrays.asList("pending Bubble Pop", "completed Word Quiz"), listed(list));

        HistoryAdapter adapter = (HistoryAdapter) list.getAdapter();
        RecyclerView strip = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.list);
        adapter.onHistoryPendingAppClick((HistoryPendingApp) ((HistoryOverflowScrollAdapter) strip.getAdapter()).getItem(0), HistoryOverflowScrollAdapter.BTN_OPEN);
        assertEquals("com.example.bubblepop", shadowOf(hub).getNextStartedActivity().getComponent().getPackageName());
        AppTestSupport.runUntil(() -> member.completed.contains("602"));
        assertEquals("602", AppTestSupport.lastRequest(server, "op", "open_ad").get("aid"));

        adapter.onHistoryHeaderClick((OfferHeader) adapter.getItem(0));
        Intent pending = shadowOf(hub).getNextStartedActivity();
        assertEquals(PendingActivity.class.getName(), pending.getComponent().getClassName());
        assertTrue(pending.getIntExtra("type", 0) == 1);
    }

    /** Over five pending apps, the strip ends with a "more" tile that opens the pending list, as the header does */
    @Test
    public void aStripWithMoreEndsWithATileThatOpensThePendingList() {
        Ad ad = new Ad();
        ad.app_id = "com.example.bubblepop";
        List<OfferMore> tapped = new ArrayList<>();
        HistoryOverflowScrollAdapter strip = new HistoryOverflowScrollAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(ad),
                new HistoryOverflowScrollAdapter.Listener() {
                    @Override
                    public void onHistoryHeaderClick(OfferHeader header) {
                    }

                    @Override
                    public void onHistoryMoreClick(OfferMore offerMore) {
                        tapped.add(offerMore);
                    }

                    @Override
                    public void onHistoryPendingAppClick(HistoryPendingApp pendingApp, int btn) {
                    }
                }, true);
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        HistoryOverflowScrollViewHolder more = strip.onCreateViewHolder(list, strip.getItemViewType(1));
        strip.onBindViewHolder(more, 1);
        more.moreHolder.tapView.performClick();
        assertEquals(1, tapped.get(0).getType());
    }

    /** The first pending app of the tab's strip, and its open button */
    private static HistoryPendingApp firstPending(RecyclerView list) {
        RecyclerView strip = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.list);
        return (HistoryPendingApp) ((HistoryOverflowScrollAdapter) strip.getAdapter()).getItem(0);
    }

    private static Button openButton(RecyclerView list) {
        RecyclerView strip = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.list);
        return strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.open);
    }

    /** Earlier: the member installed Farm Day, a retention offer, and opened it that day */
    private static void installAndOpenFarmDay() throws Exception {
        for (Ad ad : ((AdsResponse) new AdBackend().fetchOffers().getPayload()).ads) {
            if (ad.title.equals("Farm Day")) {
                Link.fetch(ad.tracking_link);
                InstalledBackend.postNewInstalledApp(ad, 0);
                InstalledBackend.postOpenedApp(ad, 0, true);
            }
        }
    }

    /**
     * A retention offer counts one opened day a day: opened on the day of its install, it shows
     * 1 of its 7 days on the next day, open; opening it from the tab counts the second day and its
     * coins, and the reloaded row shows 2 of 7, shut for the rest of the day.
     */
    @Test
    public void retentionOfferCountsTwoOpenedDays() throws Exception {
        RewardsServer server = AppTestSupport.server();
        RewardsServer.Member member = AppTestSupport.signUp(server, "100088071");
        installAndOpenFarmDay();
        // a day has passed since the install
        member.installed.put("603", member.installed.get("603") - 86400);
        AppTestSupport.installApp("com.example.farmday");

        ProfileActivity hub = AppTestSupport.openHub();
        ProfileHistoryTabFragment tab = AppTestSupport.tab(hub, ProfileHistoryTabFragment.class);
        RecyclerView list = tab.getView().findViewById(R.id.recycle_view);
        AppTestSupport.runUntil(() -> listed(list).contains("pending Farm Day") && !member.rewardedVersions.isEmpty());
        assertEquals("Open 1/7 days", openButton(list).getText().toString());
        assertTrue(openButton(list).isEnabled());

        ((HistoryAdapter) list.getAdapter()).onHistoryPendingAppClick(firstPending(list), HistoryOverflowScrollAdapter.BTN_OPEN);
        assertEquals("com.example.farmday", shadowOf(hub).getNextStartedActivity().getComponent().getPackageName());
        AppTestSupport.runUntil(() -> member.openedDays.get("603").size() == 2);
        // sign-up 100, install reward 50 and two days of 20
        assertEquals(100 + 50 + 2 * 20, member.coin);

        tab.loadHistory();
        AppTestSupport.runUntil(() -> listed(list).contains("pending Farm Day") && openButton(list).getText().toString().equals("Open 2/7 days"));
        assertFalse(openButton(list).isEnabled());
    }

    /**
     * A retention offer whose app has left the device is reported and listed unqualified; its row
     * claims the gem bonus, and a second claim from the same row is refused.
     */
    @Test
    public void unqualifiedRetentionOfferClaimsItsGemOnce() throws Exception {
        RewardsServer server = AppTestSupport.server();
        RewardsServer.Member member = AppTestSupport.signUp(server, "100088072");
        installAndOpenFarmDay();

        ProfileActivity hub = AppTestSupport.openHub();
        ProfileHistoryTabFragment tab = AppTestSupport.tab(hub, ProfileHistoryTabFragment.class);
        RecyclerView list = tab.getView().findViewById(R.id.recycle_view);
        AppTestSupport.runUntil(() -> member.unqualified.contains("603"));
        assertEquals("p" + member.id + "-603", AppTestSupport.lastRequest(server, "op", "update_postback_status").get("pid"));
        tab.loadHistory();
        AppTestSupport.runUntil(() -> listed(list).equals(Arrays.asList("pending Farm Day")));
        assertEquals(hub.getString(R.string.claim), openButton(list).getText().toString());

        HistoryPendingApp row = firstPending(list);
        int gems = member.gems;
        ((HistoryAdapter) list.getAdapter()).onHistoryPendingAppClick(row, HistoryOverflowScrollAdapter.BTN_OPEN);
        AppTestSupport.runUntil(() -> hub.getString(R.string.success_claim_gem).equals(PagesTest.snackbar(hub)));
        assertEquals(hub.getString(R.string.success_claim_gem), PagesTest.snackbar(hub));
        assertEquals(gems + 1, member.gems);

        // the same row's claim made again
        ((HistoryAdapter) list.getAdapter()).onHistoryPendingAppClick(row, HistoryOverflowScrollAdapter.BTN_OPEN);
        AppTestSupport.runUntil(() -> hub.getString(R.string.fail_claim_gem).equals(PagesTest.snackbar(hub)));
        assertEquals(hub.getString(R.string.fail_claim_gem), PagesTest.snackbar(hub));
        assertEquals(gems + 1, member.gems);
    }
}
