/*
 * Builds the profile screen's pager tabs as two parallel lists, fragments and titles, where entry
 * i of each list describes tab i. addTabs fills both lists from the cached notice response,
 * choosing tabs by build variant flag and by the response's is_police value, and then notifies the
 * pager. getItem, getCount and getPageTitle read the lists back. instantiateItem records the live
 * fragment for each position, and getTabPosition finds a tab by matching its title string. addTabs
 * only appends and inserts, so clearFragments must run before calling it again, or every tab is
 * added a second time.
 */
package torvito.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.core.Config;
import torvito.fragment.LuckyDrawTabFragment;
import torvito.fragment.ProfileCommunityTabFragment;
import torvito.fragment.ProfileDrawHistoryTabFragment;
import torvito.fragment.ProfileHistoryTabFragment;
import torvito.fragment.ProfileInviteTabFragment;
import torvito.fragment.ProfileOfferTabFragment;
import torvito.fragment.ProfilePlayTabFragment;
import torvito.fragment.ProfileRedeemTabFragment;
import torvito.fragment.ProfileShopTabFragment;
import moo.locker.util.ResourcesUtil;
import torvito.util.Utils;

import com.google.android.material.tabs.TabLayout;
import com.moo.booster.thor.R;

import java.util.ArrayList;
import java.util.List;

public class ProfileAdapter extends FragmentStatePagerAdapter {
    /**
     * Must keep the same length and order as titles; each add in addTabs is paired with a titles
     * add at the same index.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private ArrayList<String> titles = new ArrayList<>();
    /**
     * Maps each position to its live fragment; instantiateItem fills it and this class never
     * removes entries.
     */
    private SparseArray<Fragment> instantiatedFragments;

    public ProfileAdapter(FragmentManager fm) {
        super(fm);
        instantiatedFragments = new SparseArray<>();
        fragments.clear();
        titles.clear();
    }

    /**
     * Does nothing when no cached response exists. The inserts at fixed indexes assume both lists
     * start empty; for example, variant G with is_police false yields draws, winners, history,
     * followed by the shared tabs below.
     */
    public void addTabs(Context context) {
        NoticeResponse noticeResponse = NoticeBackend.loadCachedUpdate();
        if (noticeResponse != null) {
            if (Config.isVariantG) {
                if (noticeResponse.is_police) {
                    fragments.add(0, ProfileRedeemTabFragment.newInstance(null));
                    titles.add(0, ResourcesUtil.getString(R.string.redeem_tab_title));
                } else {
                    Bundle bundle = new Bundle();

                    titles.add(ResourcesUtil.getString(R.string.winners));
                    bundle.putInt("lucky_draw_tab_type", 2);
                    fragments.add(LuckyDrawTabFragment.newInstance(bundle));

                    titles.add(ResourcesUtil.getString(R.string.history));
                    bundle.putInt("lucky_draw_tab_type", 1);
                    fragments.add(LuckyDrawTabFragment.newInstance(bundle));
                }

                // the draws tab follows the redeem tab when there is one, otherwise it comes first
                int drawsIndex = noticeResponse.is_police ? 1 : 0;

                titles.add(drawsIndex, ResourcesUtil.getString(R.string.draws));
                Bundle drawsBundle = new Bundle();
                drawsBundle.putInt("lucky_draw_tab_type", 0);
                fragments.add(drawsIndex, LuckyDrawTabFragment.newInstance(drawsBundle));
            } else if (Config.isVariantC) {
                if (!noticeResponse.is_police) {
                    titles.add(0, ResourcesUtil.getString(R.string.redeem_tab_title));
                    fragments.add(0, ProfileRedeemTabFragment.newInstance(null));
                }

                // Play goes after redeem when redeem was added and first otherwise: is_police
                // false gives [redeem, play], while true gives [play].
                int index = noticeResponse.is_police ? 0 : 1;

                titles.add(index, ResourcesUtil.getString(R.string.play_tab_title));
                fragments.add(index, ProfilePlayTabFragment.newInstance(new Bundle()));
            } else if (Config.isVariantF) {
                // Variant F always starts with redeem and shop, and adds history as a third tab
                // only when is_police is false.
                titles.add(0, ResourcesUtil.getString(R.string.redeem_tab_title));
                fragments.add(0, ProfileRedeemTabFragment.newInstance(null));

                titles.add(ResourcesUtil.getString(R.string.shop));
                fragments.add(ProfileShopTabFragment.newInstance());

                if (!noticeResponse.is_police) {
                    titles.add(ResourcesUtil.getString(R.string.history));
                    fragments.add(ProfileDrawHistoryTabFragment.newInstance(null));
                }
            } else if (Config.isVariantO) {
                titles.add(ResourcesUtil.getString(R.string.redeem_tab_title));
                fragments.add(ProfileRedeemTabFragment.newInstance(null));

                titles.add(ResourcesUtil.getString(R.string.offers));
                fragments.add(ProfileOfferTabFragment.newInstance(null));
            }

            // These tabs are added only for non-police responses and are appended after the
            // variant's own tabs. Variant O already has an offers tab built from the same fragment
            // class, so the earn tab is skipped there.
            if (!noticeResponse.is_police) {
                if (!Config.isVariantO) {
                    titles.add(ResourcesUtil.getString(R.string.earn));
                    fragments.add(ProfileOfferTabFragment.newInstance(null));
                }

                // The history tab for variant O also needs a non-null context that holds usage
                // stats permission.
                if (context != null && Utils.checkUsageStatsPermission(context)) {
                    if (Config.isVariantO) {
                        titles.add(ResourcesUtil.getString(R.string.history));
                        fragments.add(ProfileHistoryTabFragment.newInstance(null));
                    }
                }

                if (noticeResponse.referral.enable) {
                    titles.add(ResourcesUtil.getString(R.string.notification_invite));
                    fragments.add(ProfileInviteTabFragment.newInstance(null));
                }

                // The community tab needs a community block whose blog value is non-empty.
                if (noticeResponse.community != null && !TextUtils.isEmpty(noticeResponse.community.blog)) {
                    titles.add(ResourcesUtil.getString(R.string.community));
                    fragments.add(ProfileCommunityTabFragment.newInstance(null));
                }
            }

            // Runs only after a non-null response was processed, telling the pager that the tab
            // count changed.
            notifyDataSetChanged();
        }
    }

    /**
     * Fragments and titles are cleared; instantiatedFragments keeps its entries.
     */
    public void clearFragments() {
        fragments.clear();
        titles.clear();
    }

    public SparseArray<Fragment> getInstantiatedFragments() {
        return instantiatedFragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Returns null instead of throwing when the list is empty or position is past its end.
        if (fragments.size() == 0)
            return null;
        else if (position >= fragments.size())
            return null;
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Reads titles directly, so it depends on titles staying parallel to fragments.
        return titles.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int postiton) {
        // The superclass returns either a new fragment from getItem or the one it already holds
        // for this position; whichever it returns replaces the stored entry.
        Fragment newFragment = (Fragment) super.instantiateItem(viewGroup, postiton);
        instantiatedFragments.put(postiton, newFragment);
        return newFragment;
    }

    /**
     * The body is empty, so the superclass never restores the fragment states it saved; tabs come
     * from getItem again.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    /**
     * Maps a key to the title its tab was added with and returns that title's index, or -1 when no
     * current tab carries it. Matching is by text, so if two tabs share a title, the first one
     * wins. For example, under variant O the keys offer and earn both map to the offers title.
     */
    public int getTabPosition(String fragmentKey) {
        String fragmentTitle;
        switch (fragmentKey) {
            case "redeem":
                fragmentTitle = ResourcesUtil.getString(R.string.redeem_tab_title);
                break;
            case "offer":
            case "earn":
                fragmentTitle = Config.isVariantO ? ResourcesUtil.getString(R.string.offers)
                        : ResourcesUtil.getString(R.string.earn);
                break;
            case "invite":
                fragmentTitle = ResourcesUtil.getString(R.string.notification_invite);
                break;
            case "community":
                fragmentTitle = ResourcesUtil.getString(R.string.community);
                break;
            case "history":
                fragmentTitle = ResourcesUtil.getString(R.string.history);
                break;
            case "cashback":
            case "shop":
                fragmentTitle = ResourcesUtil.getString(R.string.shop);
                break;
            case "draws":
                fragmentTitle = ResourcesUtil.getString(R.string.draws);
                break;
            case "winners":
                fragmentTitle = ResourcesUtil.getString(R.string.winners);
                break;
            case "play":
                fragmentTitle = ResourcesUtil.getString(R.string.play_tab_title);
                break;
            default:
                fragmentTitle = "";
                break;
        }
        return titles.indexOf(fragmentTitle);
    }

    /**
     * Inflates custom_tab_view without a parent, so the layout params of its root are not applied,
     * then sets it on the tab; a null tab is skipped.
     */
    public void setCustomTabView(TabLayout.Tab tabAt, Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);

        if (tabAt != null)
            tabAt.setCustomView(inflater.inflate(R.layout.custom_tab_view, null));
    }

}
