package torvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.moo.booster.thor.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import stubserver.RewardsServer;
import torvito.activity.PendingActivity;
import torvito.activity.ProfileActivity;
import torvito.adapter.HistoryAdapter;
import torvito.adapter.HistoryOverflowScrollAdapter;
import torvito.adapter.model.HistoryCompletedApp;
import torvito.adapter.model.HistoryPendingApp;
import torvito.adapter.model.OfferHeader;
import torvito.backend.AdBackend;
import torvito.backend.InstalledBackend;
import torvito.backend.Link;
import torvito.backend.model.Ad;
import torvito.backend.model.AdsResponse;
import torvito.fragment.ProfileHistoryTabFragment;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = AppTestSupport.ShadowWebViewNoState.class)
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
     * T7: the History tab lists the member's installed offers, pending (Bubble Pop) and completed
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
}
