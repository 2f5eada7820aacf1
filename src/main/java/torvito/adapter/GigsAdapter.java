/*
 * Feeds the gigs tab pager: the constructor fills titles and fragments in matching order, with two
 * tabs for everyone and two more when the cached notice has is_staff set. The gigs_all,
 * gigs_submitted, gigs_created and gigs_ended titles pair with gigs_type 0, 3, 1 and 2, so a staff
 * user at position 2 gets the created title backed by gigs_type 1.
 */
package torvito.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.fragment.GigsTabFragment;
import moo.locker.util.ResourcesUtil;

import com.moo.booster.thor.R;

import java.util.ArrayList;
import java.util.List;

public class GigsAdapter extends FragmentStatePagerAdapter {

    private ArrayList<String> titles = new ArrayList<>();
    private List<Fragment> fragments = new ArrayList<>();

    public GigsAdapter(FragmentManager fm, String filterLink) {
        super(fm);
        titles.add(ResourcesUtil.getString(R.string.gigs_all));
        titles.add(ResourcesUtil.getString(R.string.gigs_submitted));
        NoticeResponse notice = NoticeBackend.loadCachedUpdate();
        if (notice != null && notice.is_staff) {
            titles.add(ResourcesUtil.getString(R.string.gigs_created));
            titles.add(ResourcesUtil.getString(R.string.gigs_ended));
        }

        fragments.clear();
        // One Bundle is passed to every newInstance call and changed between calls, so what each
        // tab ends up with depends on how newInstance stores it.
        Bundle bundle = new Bundle();
        if (filterLink != null) {
            bundle.putString("filter_link", filterLink);
        }

        bundle.putInt("gigs_type", 0);
        fragments.add(GigsTabFragment.newInstance(bundle));

        // filter_link is set only before the first tab is built, so later calls receive no filter.
        bundle.remove("filter_link");
        bundle.putInt("gigs_type", 3);
        fragments.add(GigsTabFragment.newInstance(bundle));

        if (notice != null && notice.is_staff) {
            bundle.putInt("gigs_type", 1);
            fragments.add(GigsTabFragment.newInstance(bundle));

            bundle.putInt("gigs_type", 2);
            fragments.add(GigsTabFragment.newInstance(bundle));
        }
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns null rather than indexing when the list is empty or the position is greater than
        // the list size.
        if (fragments.size() == 0) return null;
        if (position > fragments.size()) return null;
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles and fragments grow under the same is_staff condition, so each position that has a
        // fragment also has a title.
        return titles.get(position);
    }
}
