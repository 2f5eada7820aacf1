/*
 * A GridLayoutManager that passes every constructor through to its parent and only turns off
 * predictive item animations.
 */
package moo.locker.common;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;

public class CustomGridLayoutManager extends GridLayoutManager {

	public CustomGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	public CustomGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
		super(context, spanCount, orientation, reverseLayout);
	}

	public CustomGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Returning false makes RecyclerView skip the pre-layout pass, so item changes animate without
	 * predicting where off-screen items come from.
	 */
	@Override
	public boolean supportsPredictiveItemAnimations() {
		return false;
	}
}
