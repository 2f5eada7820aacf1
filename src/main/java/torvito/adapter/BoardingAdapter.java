/*
 * Builds the onboarding pager's pages once, from the notice cached by NoticeBackend. With no
 * cached notice it shows only a welcome page, and otherwise it places two boarding pages before a
 * final welcome page unless is_police is set.
 */
package torvito.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.fragment.BoardingFragment;
import torvito.fragment.WelcomeFragment;

import java.util.ArrayList;

public class BoardingAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Fragment> fragments = new ArrayList<>();

    public BoardingAdapter(FragmentManager fm) {
        super(fm);
        NoticeResponse notice = NoticeBackend.loadCachedUpdate();
        // Worked cases: a null notice gives [Welcome(0)], is_police gives [Welcome(2)], and
        // otherwise [Boarding(0), Boarding(1), Welcome(2)]; the break ends the loop once a welcome
        // page is added.
        for (int i = 0; i < 3; i++) {
            // the third page is welcome page
            if (i == 2 || notice == null) {
                fragments.add(WelcomeFragment.newInstance(i));
                break;
            } else {
                if (!notice.is_police) {
                    fragments.add(BoardingFragment.newInstance(i));
                }
            }
        }
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * POSITION_NONE makes the pager drop and re-request every page whenever notifyDataSetChanged
     * is called.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }
}
