/*
 * Supplies a three-page pager of LuckyDrawTabFragment instances, all created once in the
 * constructor, with titles read from string resources. Titles and fragments share indexes, so page
 * 0 is popular with tab type 0, page 1 is winners with type 2, and page 2 is my draw with type 1.
 */
package torvito.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import torvito.fragment.LuckyDrawTabFragment;
import moo.locker.util.ResourcesUtil;

import com.moo.booster.thor.R;

import java.util.ArrayList;
import java.util.List;

public class LuckyDrawAdapter extends FragmentPagerAdapter {
    private ArrayList<String> titles = new ArrayList<>();
    private List<Fragment> fragments = new ArrayList<>();

    public LuckyDrawAdapter(FragmentManager fm) {
        super(fm);

        titles.add(ResourcesUtil.getString(R.string.popular));
        titles.add(ResourcesUtil.getString(R.string.winners));
        titles.add(ResourcesUtil.getString(R.string.my_draw));

        // One Bundle is reused, with its tab type overwritten before each newInstance call.
        fragments.clear();
        Bundle args = new Bundle();
        args.putInt("lucky_draw_tab_type", 0);
        fragments.add(LuckyDrawTabFragment.newInstance(args));
        args.putInt("lucky_draw_tab_type", 2);
        fragments.add(LuckyDrawTabFragment.newInstance(args));
        args.putInt("lucky_draw_tab_type", 1);
        fragments.add(LuckyDrawTabFragment.newInstance(args));
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Returns null rather than throwing for a position past the created pages.
        if (fragments.size() == 0) {
            return null;
        }

        if (position >= fragments.size()) {
            return null;
        }

        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

}
