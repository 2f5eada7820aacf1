/*
 * Holds a numeric header type, an optional badge flag and an optional label, and renders a section
 * header row from them. bindView first clears the "more" badge and the tap tag, then picks the
 * title and badge state by type. The holder looks up its three views once by id.
 */
package torvito.adapter.model;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import moo.locker.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;

import com.andexert.library.RippleView;
import com.moo.booster.thor.R;

public class OfferHeader {

    /**
     * Codes 1 to 11 select the header variant in bindView; any other value leaves only the cleared
     * badge and tag.
     */
    private int type = 0;
    /**
     * When true, the badge types (1, 2, 3, 6 and 10) show the "more" view and tag the tap view
     * with the position.
     */
    private boolean showBadge = false;
    private String label = null;

    public int getType() {
        return type;
    }

    /**
     * No badge and no label.
     */
    public OfferHeader(int type) {
        this(type, false);
    }

    public OfferHeader(int type, Context context) {
        this(type, false);
        SharedPreferencesUtil prefs = new SharedPreferencesUtil(context);
    }

    /**
     * The label is read only for type 11.
     */
    public OfferHeader(Context context, int type, String label) {
        this(type, context);
        this.label = label;
    }

    public OfferHeader(int type, boolean showBadge) {
        this.type = type;
        this.showBadge = showBadge;
    }

    public void bindView(ViewHolder holder, int position) {
        // Clearing first means a holder bound earlier with a visible badge or a tag does not carry
        // them into a header that has none.
        if (holder.moreView != null) {
            holder.moreView.setVisibility(View.INVISIBLE);
        }
        if (holder.tapView != null) {
            holder.tapView.setTag(null);
        }

        // Types 2 and 3 share the badge handling but set no title, so their name view keeps its
        // current text; only type 1 writes one.
        if (type == 1 || type == 2 || type == 3) {
            if (holder.nameView != null) {
                if (type == 1) {
                    holder.nameView.setText(R.string.pending_app);
                }
            }
            if (showBadge) {
                if (holder.moreView != null) {
                    holder.moreView.setVisibility(View.VISIBLE);
                }
                if (holder.tapView != null) {
                    holder.tapView.setTag(position);
                }
            }

        } else if (type == 4) {
            if (holder.nameView != null) {
                holder.nameView.setText(R.string.invite_header_complete);
            }

        } else if (type == 5) {
            if (holder.nameView != null) {
                // Unlike the other branches, this resolves the string through ResourcesUtil and
                // passes the text, not the resource id.
                holder.nameView.setText(ResourcesUtil.getString(R.string.earn_title_install));
            }

        } else if (type == 6) {
            // Type 6 sets no title; it only controls the badge.
            if (showBadge) {
                if (holder.moreView != null) {
                    holder.moreView.setVisibility(View.VISIBLE);
                }
                if (holder.tapView != null) {
                    holder.tapView.setTag(position);
                }
            }

        } else if (type == 7) {
            if (holder.nameView != null) {
                holder.nameView.setText(R.string.earn_title_more);
            }

        } else if (type == 8) {
            if (holder.nameView != null) {
                holder.nameView.setText(R.string.earn_title_partner);
            }

        } else if (type == 9) {
            if (holder.nameView != null) {
                holder.nameView.setText(R.string.fb_sponsored);
            }

        } else if (type == 10) {
            if (holder.nameView != null) {
                holder.nameView.setText(R.string.offer_gigs_header);
            }
            if (showBadge) {
                if (holder.moreView != null) {
                    holder.moreView.setVisibility(View.VISIBLE);
                }
                if (holder.tapView != null) {
                    holder.tapView.setTag(position);
                }
            }
        } else if (type == 11) {
            // With a null label the name view is left untouched.
            if (label != null) {
                if (holder.nameView != null) {
                    holder.nameView.setText(label);
                }
            }
        }
    }

    public static class ViewHolder {
        public RippleView tapView;
        public TextView nameView;
        public AppCompatTextView moreView;

        public ViewHolder(View parent) {
            this.tapView = (RippleView) parent.findViewById(R.id.tap);
            this.nameView = (TextView) parent.findViewById(R.id.name);
            this.moreView = (AppCompatTextView) parent.findViewById(R.id.more);
        }
    }

}
