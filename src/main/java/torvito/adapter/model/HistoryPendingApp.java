/*
 * Renders a pending-offer history card whose task rows (task0 to task3) and buttons depend on a
 * status from the SyncTable row and on flags of the Ad. The constructor fixes a starting status.
 * bind then adjusts status and claimed, and these changes stay on this object for later binds and
 * for isUnqualified. It picks one layout: a country error, steps still to do, or an opened offer
 * split into retention, unqualified and still-verifying cases. Every bind first hides all task
 * rows and resets the buttons, so a recycled holder starts from the same state.
 */
package torvito.adapter.model;

import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import torvito.backend.InstallStepBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.Ad;
import torvito.backend.model.ProfileResponse;
import torvito.common.AppUsageStateManager;
import torvito.core.App;
import torvito.database.SyncTable;
import moo.locker.util.ResourcesUtil;
import torvito.util.Utils;

import com.andexert.library.RippleView;
import com.moo.booster.thor.R;

import java.text.NumberFormat;
import java.util.Locale;

public class HistoryPendingApp {
    private Ad ad;
    /**
     * Stays 0 when no SyncTable row is passed in.
     */
    private int status;
    private boolean compact;
    /**
     * Set by the caller, and forced to true by bind when the ad is opened or has a postback.
     */
    private boolean claimed = false;

    public HistoryPendingApp(Ad ad, SyncTable syncTable, boolean compact, boolean claimed) {
        this.ad = ad;

        if (syncTable != null) {
            this.status = syncTable.getStatus();
        }

        // A retention or already-opened ad counts as opened whatever the stored row says, e.g.
        // retention true with a clicked row gives STATUS_OPENED.
        if ((this.ad.retention || this.ad.opened) && this.status != SyncTable.STATUS_OPENED) {
            this.status = SyncTable.STATUS_OPENED;
        }

        this.compact = compact;
        this.claimed = claimed;
    }

    public Ad getAd() {
        return ad;
    }

    /**
     * True only for an ad marked unqualified that has also been claimed; since bind can set
     * claimed, the answer may change after the first bind.
     */
    public boolean isUnqualified() {
        return this.ad.unqualified && this.claimed;
    }

    /**
     * The same test bind uses to label the help button; hasLanguage is asked about the ad's
     * uniqid.
     */
    public boolean isPostbackPending() {
        return this.ad.postback && !InstallStepBackend.hasLanguage(this.ad.uniqid);
    }

    public void bind(ViewHolder holder, int position) {
        if (holder.container != null) {
            // Compact cards fill the parent width; others are fixed at 300dp, converted to pixels
            // for the layout params.
            holder.container.getLayoutParams().width = this.compact ? RelativeLayout.LayoutParams.MATCH_PARENT : Utils.dpToPx(300);
        }

        if (holder.icon != null) {
            App.getPicasso().load(this.ad.icon).into(holder.icon);
        }

        if (holder.name != null) {
            holder.name.setText(this.ad.title);
        }

        if (holder.subtitle != null) {
            // ad.coin is shown as text followed by the localized coin word; the country-error and
            // opened branches replace this subtitle.
            holder.subtitle.setText(String.format("%s %s", this.ad.coin, ResourcesUtil.getString(R.string.coin)));
        }

        if (holder.table != null) {
            // Compact cards drop the 140dp minimum so the table shrinks to the rows it shows.
            holder.table.setMinimumHeight(this.compact ? 0 : Utils.dpToPx(140));
        }

        // All task rows start hidden and the open button starts visible, enabled and labelled
        // launch, so each branch below only turns on what it needs.
        if (holder.task0 != null) {
            holder.task0.setVisibility(View.GONE);
        }

        if (holder.task1 != null) {
            holder.task1.setVisibility(View.GONE);
        }

        if (holder.task2 != null) {
            holder.task2.setVisibility(View.GONE);
        }

        if (holder.task3 != null) {
            holder.task3.setVisibility(View.GONE);
        }

        if (holder.open != null) {
            holder.open.setVisibility(View.VISIBLE);
            holder.open.setEnabled(true);
            holder.openContainer.setEnabled(true);
            holder.open.setText(R.string.profile_launch);
            // The position tag on the ripple container lets its click handler find the item.
            holder.openContainer.setTag(position);
        }

        if (holder.help != null) {
            holder.help.setVisibility(View.VISIBLE);
        }

        if (holder.task1Coin != null) {
            holder.task1Coin.setText(NumberFormat.getNumberInstance(Locale.US).format(this.ad.coins));
        }

        if (holder.task1CoinWrap != null) {
            // The first task's coin badge is shown again only by the retention branch.
            holder.task1CoinWrap.setVisibility(View.GONE);
        }

        // A country name means the offer is not available where the user is
        if (this.ad.country_name != null && !this.ad.country_name.isEmpty()) {
            if (holder.task0 != null) {
                holder.task0.setVisibility(View.VISIBLE);
            }

            if (holder.task0Label != null) {
                holder.task0Label.setText(String.format(ResourcesUtil.getString(R.string.pending_app_description_error), this.ad.country_name));
            }

            if (holder.subtitle != null) {
                holder.subtitle.setText(R.string.pending_app_error);
            }

            if (holder.open != null) {
                holder.open.setVisibility(View.GONE);
            }

            if (holder.help != null) {
                holder.help.setVisibility(View.GONE);
            }

            // Returning here skips the status changes below, as well as the help label and tag
            // that are set at the end.
            return;
        }

        // An opened status that was neither claimed nor marked opened by the server is shown as
        // still pending, and that is stored back into status.
        if (!this.claimed && !this.ad.opened && this.status == SyncTable.STATUS_OPENED) {
            this.status = SyncTable.STATUS_PENDING;
        }

        // The server's opened or postback flags override the steps above: the card counts as
        // opened and claimed. From then on isUnqualified depends only on ad.unqualified.
        if (this.ad.opened || this.ad.postback) {
            this.status = SyncTable.STATUS_OPENED;
            this.claimed = true;
        }

        // Not yet opened: the next install step is shown, or a prompt for usage access when the
        // app lacks it, in which case the open button reads enable instead of launch.
        if (this.status == SyncTable.STATUS_CLICKED
                || this.status == SyncTable.STATUS_INSTALLED
                || this.status == SyncTable.STATUS_PENDING) {
            if (holder.task1 != null) {
                holder.task1.setVisibility(View.VISIBLE);
            }

            if (holder.task1Label != null) {
                if (AppUsageStateManager.hasUsageAccess(App.getInstance())) {
                    InstallStepBackend.showStepText(this.ad.uniqid, holder.task1Label, true);

                    holder.task1Label.setTextColor(ResourcesUtil.getColor(R.color.text_black));

                    // The strike-through is cleared because this holder may last have shown a
                    // retention card, which strikes the step through.
                    if ((holder.task1Label.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) > 0) {
                        holder.task1Label.setPaintFlags(holder.task1Label.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                    }
                } else {
                    holder.task1Label.setText(ResourcesUtil.getString(R.string.usage_access_history_content));
                }
            }

            if (holder.open != null) {
                if (AppUsageStateManager.hasUsageAccess(App.getInstance())) {
                    holder.open.setText(R.string.profile_launch);
                } else {
                    holder.open.setText(R.string.enable);
                }
            }
        } else if (this.status == SyncTable.STATUS_OPENED) {
            if (this.ad.retention) {
                if (holder.subtitle != null) {
                    holder.subtitle.setText(R.string.verified);
                }

                if (holder.task1 != null) {
                    holder.task1.setVisibility(View.VISIBLE);
                }

                if (holder.task2 != null) {
                    holder.task2.setVisibility(View.VISIBLE);
                }

                if (holder.task1Label != null) {
                    // The first step is shown as done, in the primary colour with a
                    // strike-through.
                    InstallStepBackend.showStepText(this.ad.uniqid, holder.task1Label, true);

                    holder.task1Label.setTextColor(ResourcesUtil.getColor(R.color.primary));
                    holder.task1Label.setPaintFlags(holder.task1Label.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }

                if (holder.task1CoinWrap != null) {
                    holder.task1CoinWrap.setVisibility(View.VISIBLE);
                }

                if (holder.task2Label != null) {
                    // A retention_day_total of 0 gives a plain open-for-days task over day_total;
                    // otherwise a third row offers the later retention reward.
                    if (this.ad.retention_day_total == 0) {
                        holder.task2Label.setText(String.format(ResourcesUtil.getString(R.string.open_app_for_days), this.ad.day_total));
                    } else {
                        if (holder.task3 != null) {
                            holder.task3.setVisibility(View.VISIBLE);
                        }

                        if (holder.task3Label != null) {
                            holder.task3Label.setText(String.format(ResourcesUtil.getString(R.string.open_app_after_days), this.ad.retention_day_total));
                        }

                        if (holder.task3Coin != null) {
                            // The reward row shows coins when retention_d7_coin is positive, else
                            // gems, each with its matching icon below.
                            if (this.ad.retention_d7_coin > 0) {
                                holder.task3Coin.setText(String.valueOf(this.ad.retention_d7_coin));
                            } else {
                                holder.task3Coin.setText(String.valueOf(this.ad.retention_gem));
                            }
                        }

                        if (holder.task3CoinImage != null) {
                            if (this.ad.retention_d7_coin > 0) {
                                App.getPicasso().load(R.drawable.img_coin_add).into(holder.task3CoinImage);
                            } else {
                                App.getPicasso().load(R.drawable.img_gem_add).into(holder.task3CoinImage);
                            }
                        }

                        holder.task2Label.setText(String.format(ResourcesUtil.getString(R.string.open_app_for_days_2), this.ad.retention_day_total));

                        // Days done is day_total minus day_left, and three or more marks the task
                        // done, e.g. day_total 7 and day_left 4 gives 3 and strikes it through.
                        if ((this.ad.day_total - this.ad.day_left) >= 3) {
                            holder.task2Label.setTextColor(ResourcesUtil.getColor(R.color.primary));
                            holder.task2Label.setPaintFlags(holder.task2Label.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        } else {
                            holder.task2Label.setTextColor(ResourcesUtil.getColor(R.color.text_black));

                            if ((holder.task2Label.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) > 0) {
                                holder.task2Label.setPaintFlags(holder.task2Label.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                            }
                        }
                    }
                }

                if (holder.task2Coin != null) {
                    holder.task2Coin.setText(String.valueOf(this.ad.retention_coin));
                }

                if (holder.open != null) {
                    // The button shows progress as days done out of the total, e.g. 3 of 7, and
                    // can be tapped only while the retention is active.
                    holder.open.setText(String.format(ResourcesUtil.getString(R.string.open_days), (ad.day_total - ad.day_left), ad.day_total));
                    holder.open.setEnabled(ad.retention_active);
                    holder.openContainer.setEnabled(ad.retention_active);
                }
            } else if (this.isUnqualified()) {
                if (holder.subtitle != null) {
                    holder.subtitle.setText(R.string.unqualified);
                }

                if (holder.task3 != null) {
                    holder.task3.setVisibility(View.VISIBLE);
                }

                if (holder.task3Label != null) {
                    holder.task3Label.setText(ResourcesUtil.getString(R.string.claim_gem_bonus));
                }

                if (holder.task3Coin != null) {
                    // The gem bonus comes from the stored profile; with no profile or a zero
                    // bonus, the view keeps whatever text it had.
                    ProfileResponse profileResponse = ProfileBackend.loadProfile();
                    if (profileResponse != null && profileResponse.profile.postback_gem > 0) {
                        holder.task3Coin.setText(String.valueOf(profileResponse.profile.postback_gem));
                    }
                }

                if (holder.task3CoinImage != null) {
                    App.getPicasso().load(R.drawable.img_gem_add).into(holder.task3CoinImage);
                }

                if (holder.open != null) {
                    if (this.claimed) {
                        holder.open.setText(R.string.claim);
                        holder.open.setVisibility(View.VISIBLE);
                    } else {
                        holder.open.setVisibility(View.GONE);
                    }
                }
            } else {
                // Neither retention nor unqualified: only a verifying-install row is shown.
                if (holder.task0 != null) {
                    holder.task0.setVisibility(View.VISIBLE);

                    holder.task0Label.setText(ResourcesUtil.getString(R.string.verifying_install));
                }
            }
        }

        if (holder.help != null) {
            // While a postback ad has no step language stored, help reads as a tips button; this
            // is the same condition as isPostbackPending.
            if (this.ad.postback && !InstallStepBackend.hasLanguage(this.ad.uniqid)) {
                holder.help.setText(R.string.give_tips_button);
            } else {
                holder.help.setText(R.string.help);
            }

            // The position tag lets the help click handler find the item.
            holder.helpContainer.setTag(position);
        }
    }

    /**
     * Looks up each view once by id; rows the layout lacks stay null and bind skips them.
     * openContainer and helpContainer are used whenever open or help exist, so a layout that has a
     * button needs its container too.
     */
    public static class ViewHolder {
        public RelativeLayout container;
        public CardView card;
        public ImageView icon;
        public TextView name;
        public TextView subtitle;
        public TableLayout table;
        public TableRow task0;
        public TextView task0Label;
        public TableRow task1;
        public TextView task1Label;
        public TextView task1Coin;
        public LinearLayout task1CoinWrap;
        public TableRow task2;
        public TextView task2Label;
        public TextView task2Coin;
        public TableRow task3;
        public TextView task3Label;
        public TextView task3Coin;
        public ImageView task3CoinImage;
        public Button open;
        public RippleView openContainer;
        public Button help;
        public RippleView helpContainer;

        public ViewHolder(View view) {
            this.container = (RelativeLayout) view.findViewById(R.id.container);
            this.card = (CardView) view.findViewById(R.id.card);
            this.icon = (ImageView) view.findViewById(R.id.icon);
            this.name = (TextView) view.findViewById(R.id.name);
            this.subtitle = (TextView) view.findViewById(R.id.subtitle);
            this.table = (TableLayout) view.findViewById(R.id.table);
            this.task0 = (TableRow) view.findViewById(R.id.task_0);
            this.task0Label = (TextView) view.findViewById(R.id.task_0_label);
            this.task1 = (TableRow) view.findViewById(R.id.task_1);
            this.task1Label = (TextView) view.findViewById(R.id.task_1_label);
            this.task1Coin = (TextView) view.findViewById(R.id.task_1_coin);
            this.task1CoinWrap = (LinearLayout) view.findViewById(R.id.task_1_coin_wrap);
            this.task2 = (TableRow) view.findViewById(R.id.task_2);
            this.task2Label = (TextView) view.findViewById(R.id.task_2_label);
            this.task2Coin = (TextView) view.findViewById(R.id.task_2_coin);
            this.task3 = (TableRow) view.findViewById(R.id.task_3);
            this.task3Label = (TextView) view.findViewById(R.id.task_3_label);
            this.task3Coin = (TextView) view.findViewById(R.id.task_3_coin);
            this.task3CoinImage = (ImageView) view.findViewById(R.id.task_3_coin_image);
            this.open = (Button) view.findViewById(R.id.open);
            this.openContainer = (RippleView) view.findViewById(R.id.open_container);
            this.help = (Button) view.findViewById(R.id.help);
            this.helpContainer = (RippleView) view.findViewById(R.id.help_container);
        }
    }
}
