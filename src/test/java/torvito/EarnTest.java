package torvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
import torvito.activity.ProfileActivity;
import torvito.adapter.OfferAdapter;
import torvito.adapter.model.OfferAdTall;
import torvito.adapter.model.OfferPartner;
import torvito.dialog.MooDialog;
import torvito.fragment.ProfileOfferTabFragment;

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
     * T6: the hub's Offers tab lists the backend's offers less the one the device has (Farm Day),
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
}
