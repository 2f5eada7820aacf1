/*
 * Binds a horizontally scrolling nested list built from ads, cashback entries or a saved state
 * bundle. The inner adapter is created on the first bind and reused afterwards. Each bind attaches
 * it with a horizontal layout manager and sets the list's height from a dp value.
 */
package torvito.adapter.model;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import torvito.adapter.OfferAdapter;
import torvito.adapter.OfferOverflowScrollAdapter;
import torvito.backend.model.Ad;
import torvito.backend.model.Cashback;
import torvito.common.CustomLinearLayoutManager;
import torvito.util.Utils;

import com.moo.booster.thor.R;

import java.util.List;

public class OfferOverflowScroll {

    static {
        int sdkVersion = Build.VERSION.SDK_INT;
    }

    private List<Ad> ads;
    private List<Cashback> cashbacks;
    private Context context;
    private int height;
    private boolean compact;
    private OfferAdapter.Listener listener;
    private OfferOverflowScrollAdapter adapter;
    private Bundle savedState;

    public void bindView(ViewHolder holder, int position) {
        // Created once; the source is chosen in the order ads, cashbacks, saved state, and with
        // none of them no adapter is made and the list is left as it was.
        if (adapter == null) {
            if (ads != null) {

                adapter = new OfferOverflowScrollAdapter(context, listener, ads, compact);
            } else if (cashbacks != null) {

                adapter = new OfferOverflowScrollAdapter(context, listener, cashbacks, compact);
            } else if (savedState != null) {
                adapter = new OfferOverflowScrollAdapter(listener, savedState);
            }

        }

        if (holder.listView != null && adapter != null) {
            holder.listView.setAdapter(adapter);
            // A fresh layout manager is attached on every bind.
            holder.listView.setLayoutManager(new CustomLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            ViewGroup.LayoutParams params = holder.listView.getLayoutParams();
            // height is taken as dp and converted with Utils.dpToPx, and the result is written
            // into the list's current layout params object.
            params.height = Utils.dpToPx(height);
            holder.listView.setHasFixedSize(true);
            // Disabling nested scrolling keeps the horizontal list out of its parent's nested
            // scroll handling.
            holder.listView.setNestedScrollingEnabled(false);
        }

    }

    public static class ViewHolder {
        public RecyclerView listView;

        public ViewHolder(View view) {
            this.listView = (RecyclerView) view.findViewById(R.id.list);
        }
    }

}
