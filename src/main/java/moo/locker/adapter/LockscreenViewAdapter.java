/*
 * Supplies a pager with three fixed pages: a search view, the lockscreen view and a security view,
 * in that order. The pages are built once in the constructor and held in a list, so the pager
 * always receives the same view instances. instantiateItem adds a page's view to the container and
 * returns the view itself as the page key. destroyItem removes it again, and isViewFromObject
 * matches by identity.
 */
package moo.locker.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import common.R;

import java.util.ArrayList;
import java.util.List;

import moo.locker.view.LockscreenView;
import moo.locker.view.SearchView;
import moo.locker.view.SecurityView;

public class LockscreenViewAdapter extends PagerAdapter {

	/**
	 * These indices match the order in which init adds the pages: 0 search, 1 lockscreen, 2
	 * security.
	 */
	public static int SEARCH_VIEW = 0;
	public static int LOCKSCREEN_VIEW = 1;
	public static int UNLOCK_VIEW = 2;

	private final Context mContext;
	private final Activity mActivity;
	private final LayoutInflater mInflater;

	private List<ViewGroup> mList;

	public LockscreenViewAdapter(final Activity activity) {

		mList = new ArrayList<>();
		mActivity = activity;
		mContext = activity.getApplicationContext();
		mInflater = LayoutInflater.from(mContext);

		init();
	}

	/**
	 * Each page gets a fixed view id from resources, so each view can be found by that id once it
	 * is attached.
	 */
	private void init() {

		RelativeLayout searchView = new SearchView(mActivity);
		searchView.setId(R.id.searchView);
		mList.add(searchView);

		RelativeLayout lockscreenView = new LockscreenView(mActivity);
		lockscreenView.setId(R.id.lockscreenView);
		mList.add(lockscreenView);

		RelativeLayout securityView = new SecurityView(mActivity);
		securityView.setId(R.id.securityView);
		mList.add(securityView);
	}

	@Override
	public void destroyItem(final ViewGroup container, final int position, final Object object) {
		// The view is only detached from the container; it stays in mList and is re-added by a
		// later instantiateItem.
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	public View getView(final int position) {
		return mList.get(position);
	}

	@Override
	public Object instantiateItem(final ViewGroup container, final int position) {

		final ViewGroup v = mList.get(position);
		// For example, position 1 is tagged "lockscreen1".
		v.setTag("lockscreen" + position);
		container.addView(v);

		return v;
	}

	@Override
	public boolean isViewFromObject(final View view, final Object object) {
		// Identity comparison works because instantiateItem returns the page view itself as the
		// key.
		return view == object;
	}
}
