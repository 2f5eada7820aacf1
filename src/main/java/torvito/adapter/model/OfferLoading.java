/*
 * Models a status row that shows either a spinner or a message, optionally ending in a tappable
 * link. With no text only the progress bar shows; with text the message shows and the spinner
 * hides. For types 5 and 10 a suffix string is appended as a ClickableSpan whose tap calls the
 * OnClickListener with the type.
 */
package torvito.adapter.model;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import moo.locker.util.ResourcesUtil;

import com.moo.booster.thor.R;

public class OfferLoading {

    private String text;
    private OnClickListener listener;
    /**
     * 0 means a plain message; the two shorter constructors leave it at 0.
     */
    private int type;

    public OfferLoading(OnClickListener listener, String text, int type) {
        this.listener = listener;
        this.text = text;
        this.type = type;
    }

    public OfferLoading() {
        // A null text makes bindView show only the spinner.
        this(null);
    }

    public OfferLoading(String text) {
        this.text = text;
    }

    public void bindView(ViewHolder holder, int position) {
        if (holder.progressView != null) {
            int visibility = text == null ? View.VISIBLE : View.GONE;
            holder.progressView.setVisibility(visibility);
        }
        if (holder.messageView != null) {
            if (text != null) {
                String ebookString = null;
                // Only types 5 and 10 get a suffix; for other positive types no branch below runs,
                // so this call does not rewrite the message text.
                if (type > 0) {
                    if (type == 5) {
                        ebookString = " " + ResourcesUtil.getString(R.string.ebook_offer);
                    } else if (type == 10) {
                        ebookString = " " + ResourcesUtil.getString(R.string.no_gigs_redirect);
                    }
                    if (ebookString != null) {
                        SpannableString ss2 = new SpannableString(ebookString);
                        ClickableSpan clickableSpan_redeem = new ClickableSpan() {
                            @Override
                            public void onClick(View textView) {
                                // Passes the row's own type, so one listener can tell the two link
                                // kinds apart.
                                listener.luckyDrawOnOpen(type);

                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                // Keeps the span's link color but drops the underline.
                                ds.setUnderlineText(false); // set to false to remove underline
                            }
                        };
                        // The span covers the whole suffix, including its leading space.
                        ss2.setSpan(clickableSpan_redeem, 0, ebookString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        holder.messageView.setText(text);
                        holder.messageView.append(ss2);

                        // A ClickableSpan only receives taps when the TextView uses
                        // LinkMovementMethod.
                        holder.messageView.setMovementMethod(LinkMovementMethod.getInstance());
                        holder.messageView.setLinkTextColor(ResourcesUtil.getColor(R.color.primary));
                    }
                } else {
                    holder.messageView.setText(text);
                }
            }
            int msgVisibility = text != null ? View.VISIBLE : View.GONE;
            holder.messageView.setVisibility(msgVisibility);
        }
    }

    public interface OnClickListener {
        void luckyDrawOnOpen(int type);
    }

    public static class ViewHolder {
        public ProgressBar progressView;
        public TextView messageView;

        public ViewHolder(View view) {
            this.progressView = (ProgressBar) view.findViewById(R.id.loading);
            this.messageView = (TextView) view.findViewById(R.id.message);
        }
    }

}
