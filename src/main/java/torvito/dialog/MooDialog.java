/*
 * Shows one of many modal dialogs, choosing its layout and filling its text, images and ticket
 * controls from the "dialog_type" argument and other Bundle keys. newInstance stores the listener,
 * style and arguments, and onCreate copies the arguments into fields. onCreateView needs the type
 * set by onCreate: it inflates and fills the view, then writes true under the type's preference
 * key. Click handlers are attached in onResume and removed in onPause; button choices go back
 * through Listener.onConfirmed, and onDismissed is sent from onDestroy. For the ticket type,
 * setTicketCount keeps the count within tickets left and affordable coins, and updates the coin
 * total and the win chance.
 */
package torvito.dialog;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import torvito.backend.InstallStepBackend;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.ProfileResponse;
import torvito.core.App;
import torvito.core.Logger;
import moo.locker.util.ResourcesUtil;
import moo.locker.util.ScreenSizeUtil;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.moo.booster.thor.R;
import com.squareup.picasso.RequestCreator;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import ru.noties.markwon.Markwon;

/**
 * The fragment is its own click listener and text watcher, so onClick and afterTextChanged handle
 * every wired button and the ticket input.
 */
public class MooDialog extends AppCompatDialogFragment implements View.OnClickListener, TextWatcher {

    /**
     * Type used to pick the layout. onCreate reduces any type that contains "dialog_third_party"
     * without equaling it to exactly that string.
     */
    private String dialogType;
    /**
     * Raw type, kept only for those reduced third-party types; the dont-show button writes its
     * preference under this key instead of the reduced one.
     */
    private String originalDialogType;
    private ImageView closeView;
    private Button dontShowButton;
    private Button positiveButton;
    private Button secondaryButton;
    /**
     * Only matters for the gem dialog, where false swaps in the not-ready text and hides the
     * positive button. It defaults to true when the argument is missing.
     */
    private boolean gemReady = true;
    private SharedPreferencesUtil prefs;
    private Listener listener;
    private String cashoutImageUrl;
    private boolean cashoutImageFillParent;
    /**
     * Lucky-draw numbers are read with Bundle.getInt, which yields 0 for a missing key, so they
     * stay null only when no arguments were given. setTicketCount unboxes them in its arithmetic.
     */
    private Integer userCoin;
    private Integer ticketLeft;
    private Integer costPerTicket;
    private View subtractButton;
    private View addButton;
    private Button cancelButton;

    private String provablyFairLink;
    private TextView totalCoinText;
    private EditText ticketInput;
    private TextView ticket5Text;
    private TextView ticket10Text;
    private TextView ticket20Text;
    private TextView ticket50Text;
    /**
     * Pool size, used as the denominator of the winning percentage; above 100 the percentage row
     * is hidden.
     */
    private int totalTicket;
    private TextView winningPercentageText;
    private WebView webView;
    private ImageView coverImage;
    /**
     * Body text whose use depends on the type: install steps, Markdown for third-party dialogs, a
     * cashout description, or the value placed in the win message.
     */
    private String content;
    private String title;
    private boolean paymentEnabled;
    private String disclaimer;
    /**
     * The affiliate dialog adds one table row per string.
     */
    private ArrayList<String> affiliateContent;
    private TableLayout contentLayout;

    /**
     * Empty constructor lets the framework recreate the fragment; all configuration arrives
     * through the arguments bundle.
     */
    public MooDialog() {
    }

    /**
     * Resets the four preset chips to the plain border and grey text, then gives the given view
     * the focus border and, if it is a TextView, red text. Passing null just clears every
     * highlight, which setTicketCount does when it has to clamp a request.
     */
    private void highlightTicketView(View view) {
        if (ticket5Text != null) {
            ticket5Text.setBackground(ResourcesUtil.getDrawable(R.drawable.background_border));
            ticket5Text.setTextColor(ResourcesUtil.getColor(R.color.light_grey2));
        }
        if (ticket10Text != null) {
            ticket10Text.setBackground(ResourcesUtil.getDrawable(R.drawable.background_border));
            ticket10Text.setTextColor(ResourcesUtil.getColor(R.color.light_grey2));
        }
        if (ticket20Text != null) {
            ticket20Text.setBackground(ResourcesUtil.getDrawable(R.drawable.background_border));
            ticket20Text.setTextColor(ResourcesUtil.getColor(R.color.light_grey2));
        }
        if (ticket50Text != null) {
            ticket50Text.setBackground(ResourcesUtil.getDrawable(R.drawable.background_border));
            ticket50Text.setTextColor(ResourcesUtil.getColor(R.color.light_grey2));
        }
        if (view != null) {
            view.setBackground(ResourcesUtil.getDrawable(R.drawable.background_border_focus));
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(ResourcesUtil.getColor(R.color.red));
            }
        }
    }

    /**
     * Groups digits by the default locale, e.g. 12500 becomes "12,500" in a US locale.
     */
    private String formatCoin(int coin) {
        return NumberFormat.getIntegerInstance().format(coin);
    }

    /**
     * Accepts only one or more ASCII digits, so "", "-3" and "2.5" all fail.
     */
    private boolean isNumeric(String value) {
        return value.matches("[0-9]+");
    }

    /**
     * Reacts to every edit of the ticket input, including the text that setTicketCount writes
     * after add, subtract and chip clicks.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        // Runs only while the input's tag is null, as onCreateView sets it. Empty text is skipped,
        // so clearing the field does not start validation again.
        if (ticketInput.getTag() == null && !ticketInput.getText().toString().isEmpty()) {
            if (isNumeric(ticketInput.getText().toString())) {
                // Passes true, so setTicketCount writes the typed number back only when it has to
                // clamp it.
                setTicketCount(Integer.parseInt(editable.toString()), true);
            } else {
                // Clearing the bad text fires this method again with empty text, which the check
                // above ignores.
                ticketInput.setText("");
                Toast.makeText(getContext(), ResourcesUtil.getString(R.string.ticket_validation_digit), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Routes each wired view by id; the ticket cases compute a new count and leave validation and
     * display to setTicketCount.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add:
                // An empty input counts as 0, so add gives 1.
                int numberAdd = ticketInput.getText().toString().isEmpty() ? 0 : Integer.parseInt(ticketInput.getText().toString());
                setTicketCount(numberAdd + 1, false);
                break;
            case R.id.subtract:
                // Stepping below 1 reaches the non-positive branch of setTicketCount, which with
                // false leaves the input text alone: 1 minus one keeps "1" and shows one ticket's
                // cost.
                int number = ticketInput.getText().toString().isEmpty() ? 0 : Integer.parseInt(ticketInput.getText().toString());
                setTicketCount(number - 1, false);
                break;
            case R.id.close:
                dismiss();
                break;
            case R.id.dont_show:
                // For reduced third-party types the raw type is the preference key, so each
                // variant is turned off separately; the listener still receives the reduced type.
                if (originalDialogType != null) {
                    prefs.putBoolean(originalDialogType, true);
                } else {
                    prefs.putBoolean(dialogType, true);
                }
                if (listener != null) {
                    listener.onConfirmed(dialogType);
                }
                dismiss();
                break;
            case R.id.positive_button:
                // Without a listener the button does nothing and the dialog stays open.
                if (listener == null) {
                    break;
                }

                // The ticket dialog hands the count text to onConfirmed instead of the type; empty
                // input shows a toast and keeps the dialog open.
                if (dialogType.equals("dialog_ticket")) {
                    if (ticketInput.getText().toString().trim().isEmpty()) {
                        Toast.makeText(getContext(), ResourcesUtil.getString(R.string.luck_draw_empty), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    listener.onConfirmed(ticketInput.getText().toString());
                } else {
                    listener.onConfirmed(dialogType);
                }
                dismiss();
                break;
            case R.id.ticket_5:
            case R.id.ticket_10:
            case R.id.ticket_20:
            case R.id.ticket_50:
                if (view instanceof TextView) {
                    highlightTicketView(view);
                    String ticketString = ((TextView) view).getText().toString();
                    // A chip label that is all digits requests that count, and any other label
                    // requests every remaining ticket. setTicketCount clears the highlight set
                    // above if it has to clamp.
                    setTicketCount(!TextUtils.isDigitsOnly(ticketString) ? ticketLeft : Integer.parseInt(ticketString), false);
                }
                break;
            case R.id.cancel:
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Copies the arguments into fields before onCreateView runs; without arguments the fields keep
     * their defaults.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle mArgs = getArguments();
        if (mArgs != null) {
            dialogType = mArgs.getString("dialog_type");
            if ((dialogType != null)) {
                // E.g. a type made of "dialog_third_party" plus a suffix is stored as
                // "dialog_third_party", and the full string goes to originalDialogType.
                if (!dialogType.equals("dialog_third_party")
                        && dialogType.contains("dialog_third_party")) {
                    originalDialogType = dialogType;
                    dialogType = "dialog_third_party";
                }
            }
            gemReady = mArgs.getBoolean("dialog_gem_ready", true);
            cashoutImageUrl = mArgs.getString("cashout_image_url");
            cashoutImageFillParent = mArgs.getBoolean("cashout_image_fill_parent", false);
            userCoin = mArgs.getInt("lucky_draw_user_coin");
            ticketLeft = mArgs.getInt("lucky_draw_ticket_left");
            costPerTicket = mArgs.getInt("lucky_draw_cost_per_ticket");
            provablyFairLink = mArgs.getString("provably_fair_link");
            String tutorialVideoLink = mArgs.getString("tutorial_video_link");
            totalTicket = mArgs.getInt("lucky_draw_total_ticket");
            content = mArgs.getString("dialog_content");
            title = mArgs.getString("dialog_title");
            paymentEnabled = mArgs.getBoolean("enable_payment");
            affiliateContent = mArgs.getStringArrayList("dialog_affiliate_content");
            // The affiliate title replaces dialog_title only when it is given.
            title = mArgs.getString("dialog_affiliate_title", title);
            disclaimer = mArgs.getString("dialog_affiliate_disclaimer");
        }

        // prefs is created only when a context exists; onCreateView and the dont-show button write
        // through it.
        if (getContext() != null) {
            prefs = new SharedPreferencesUtil(getContext());
        }
    }

    /**
     * Inflates the layout for dialogType into the container and fills it. A String switch on null
     * throws, so the "dialog_type" argument is required. Unknown types return the superclass view
     * and skip all the shared setup after the switch.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view;

        switch (dialogType) {
            case "dialog_install":
                view = inflater.inflate(R.layout.dialog_app_install, container);
                if (content != null) {
                    TextView contentView = (TextView) view.findViewById(R.id.install_step);
                    InstallStepBackend.showStepText(content, contentView, true);
                }
                break;
            case "dialog_gem":
                view = inflater.inflate(R.layout.dialog_daily_gem, container);
                break;
            case "dialog_cashout":
                // With fill-parent the proof layout is used and adjustViewBounds lets the image
                // keep its aspect ratio; otherwise the gem variant is used, and its title is set
                // after the switch.
                if (cashoutImageFillParent) {
                    view = inflater.inflate(R.layout.dialog_cashout_proof, container);
                    coverImage = (ImageView) view.findViewById(R.id.cover);
                    if (cashoutImageUrl != null) {
                        coverImage.setAdjustViewBounds(true);
                        App.getPicasso().load(cashoutImageUrl).into(coverImage);
                    }
                } else {
                    view = inflater.inflate(R.layout.dialog_cashout_proof_gem, container);
                    coverImage = (ImageView) view.findViewById(R.id.cover);
                    if (cashoutImageUrl != null) {
                        App.getPicasso().load(cashoutImageUrl).into(coverImage);
                    }
                }
                break;
            case "dialog_gigs":
                view = inflater.inflate(R.layout.dialog_gigs, container);
                break;
            case "dialog_give_tip":
                view = inflater.inflate(R.layout.dialog_give_tips, container);
                break;
            case "dialog_no_app_offer":
                view = inflater.inflate(R.layout.dialog_no_app_offer, container);
                break;
            case "dialog_cashback":
                view = inflater.inflate(R.layout.dialog_cashback, container);
                break;
            case "dialog_install_step":
                view = inflater.inflate(R.layout.dialog_install_step, container);
                if (content != null) {
                    TextView contentView = (TextView) view.findViewById(R.id.install_step);
                    // Scrolling lets long step text move inside the fixed view.
                    contentView.setMovementMethod(new ScrollingMovementMethod());
                    InstallStepBackend.showStepText(content, contentView, false);
                }
                break;
            case "dialog_third_party":
                view = inflater.inflate(R.layout.dialog_third_party, container);

                if (title != null && !title.isEmpty()) {
                    TextView titleView = (TextView) view.findViewById(R.id.title);
                    titleView.setText(title);
                }

                // Without content or a context, the layout's own body text stays.
                if (content == null || content.isEmpty() || getContext() == null) {
                    break;
                }

                TextView contentView = (TextView) view.findViewById(R.id.content);
                // Renders the content as Markdown into the body view.
                Markwon.setMarkdown(contentView, content);
                break;
            case "dialog_ticket":
                // Text of the clickable link appended to the description when a provably-fair link
                // is given.
                final String comingSoonContent = ResourcesUtil.getString(R.string.lucky_draw_fair_button);
                view = inflater.inflate(R.layout.dialog_lucky_ticket, container);
                subtractButton = view.findViewById(R.id.subtract);
                addButton = view.findViewById(R.id.add);
                this.winningPercentageText = (TextView) view.findViewById(R.id.ticket_winning_percentage);
                winningPercentageText.setTextColor(ResourcesUtil.getColor(R.color.light_grey4));
                View winningPercentageLayout = view.findViewById(R.id.ticket_winning_percentage_container);
                if (totalTicket > 100) {
                    winningPercentageLayout.setVisibility(View.GONE);
                }
                ticketInput = (EditText) view.findViewById(R.id.ticketAdded);
                // The watcher is attached before the initial "1" is set, so that value runs
                // through afterTextChanged and setTicketCount and the win chance shows at once.
                // totalCoinText is looked up only afterwards, so that first pass leaves the coin
                // total to the costPerTicket block below.
                ticketInput.addTextChangedListener(this);
                ticketInput.setTag(null);
                ticketInput.setText(String.valueOf(1));
                ticketInput.setSelection(ticketInput.getText().length());
                totalCoinText = (TextView) view.findViewById(R.id.totalTicketCoin);
                NoticeResponse notice = NoticeBackend.loadCachedUpdate();
                ProfileResponse profile = ProfileBackend.loadProfile();
                String luckDrawFairButton = ResourcesUtil.getString(R.string.lucky_draw_ticket_description);
                if (notice != null && notice.lucky_draw_bonus_gem != null) {
                    // With a cached bonus notice, the description becomes a formatted text using
                    // US grouping, e.g. 1500 becomes "1,500".
                    luckDrawFairButton = String.format(ResourcesUtil.getString(R.string.lucky_draw_ticket_sub_content), NumberFormat.getNumberInstance(Locale.US).format(notice.lucky_draw_bonus_gem.gem_per_1k_coin), NumberFormat.getNumberInstance(Locale.US).format(notice.lucky_draw_bonus_gem.min));
                }

                if (profile != null && profile.profile != null) {
                    ImageView coinImage = (ImageView) view.findViewById(R.id.lucky_coin_image);
                    // Shows the bundled coin image while loading and on error.
                    RequestCreator requestCreator = App.getPicasso().load(profile.profile.coin_image);
                    requestCreator.error(R.drawable.img_coin_completed);
                    requestCreator.placeholder(R.drawable.img_coin_completed);
                    requestCreator.into(coinImage);
                }

                TextView message = (TextView) view.findViewById(R.id.message);
                if (provablyFairLink != null) {
                    String content = luckDrawFairButton + " " + comingSoonContent;
                    SpannableString str = new SpannableString(content);
                    // The span covers only the appended link: its range is the last
                    // comingSoonContent.length() characters. E.g. a 3-char description, a space
                    // and a 4-char link give 8 chars and a span from 4 to 8. Tapping it reports
                    // "dialog_ticket" to the listener.
                    str.setSpan(new ClickableSpan() {

                        @Override
                        public void onClick(View widget) {
                            listener.onConfirmed("dialog_ticket");
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(false);
                        }
                    }, content.length() - comingSoonContent.length(), content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    message.setText(str);
                    // LinkMovementMethod makes the span clickable; the transparent highlight
                    // avoids a colored flash on tap.
                    message.setMovementMethod(LinkMovementMethod.getInstance());
                    message.setHighlightColor(Color.TRANSPARENT);
                    message.setLinkTextColor(ResourcesUtil.getColor(R.color.main_solid_color));
                } else {
                    message.setText(luckDrawFairButton);
                }

                if (costPerTicket != null) {
                    if (totalCoinText != null) {
                        totalCoinText.setText(formatCoin(costPerTicket));
                    }
                }

                // The chip views are kept so onResume can attach clicks and highlightTicketView
                // can restyle them.
                ticket5Text = (TextView) view.findViewById(R.id.ticket_5);
                ticket10Text = (TextView) view.findViewById(R.id.ticket_10);
                ticket20Text = (TextView) view.findViewById(R.id.ticket_20);
                ticket50Text = (TextView) view.findViewById(R.id.ticket_50);
                break;
            case "dialog_ticket_on_boarding":
                view = inflater.inflate(R.layout.dialog_lucky_onboarding, container);
                break;
            case "dialog_ticket_win":
                view = inflater.inflate(R.layout.dialog_lucky_draw_win, container);
                break;
            case "dialog_skip_ad":
                view = inflater.inflate(R.layout.dialog_skip_ad, container);
                // Stored so onResume can wire it; the cancel case in onClick dismisses.
                cancelButton = (Button) view.findViewById(R.id.cancel);
                break;
            case "dialog_low_performance":
                view = inflater.inflate(R.layout.dialog_low_performace, container);
                cancelButton = (Button) view.findViewById(R.id.cancel);
                break;
            case "dialog_double_coin":
                view = inflater.inflate(R.layout.dialog_double_coin, container);
                break;
            case "dialog_affiliate":
                view = inflater.inflate(R.layout.dialog_affiliate, container);
                contentLayout = (TableLayout) view.findViewById(R.id.content_layout);
                coverImage = (ImageView) view.findViewById(R.id.cover);
                if (cashoutImageUrl != null) {
                    App.getPicasso().load(cashoutImageUrl).into(coverImage);
                }

                TextView titleView = (TextView) view.findViewById(R.id.title);

                if (title != null) {
                    titleView.setText(title);
                }

                if (!affiliateContent.isEmpty()) {
                    for (String text : affiliateContent) {
                        // Each string gets its own row, inflated from dialog_affiliate_row.
                        TableRow row = (TableRow) LayoutInflater.from(getContext()).inflate(R.layout.dialog_affiliate_row, null);
                        TableLayout.LayoutParams params = new TableLayout
                                .LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
                        if (getContext() != null) {
                            // An 8 dp bottom margin converted to pixels, e.g. 16 px at density
                            // 2.0; without a context the row keeps zero margins.
                            params.setMargins(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getContext().getResources().getDisplayMetrics()));
                        }
                        row.setLayoutParams(params);
                        ((TextView) row.findViewById(R.id.content)).setText(text);
                        contentLayout.addView(row);
                    }
                }

                if (disclaimer != null) {
                    TextView disclaimerView = (TextView) view.findViewById(R.id.disclaimer);
                    disclaimerView.setText(disclaimer);
                }

                break;
            default:
                return super.onCreateView(inflater, container, savedInstanceState);
        }

        // Some layouts lack these ids, so the lookups can return null; onResume and onPause check
        // each view before use.
        closeView = (ImageView) view.findViewById(R.id.close);
        dontShowButton = (Button) view.findViewById(R.id.dont_show);
        positiveButton = (Button) view.findViewById(R.id.positive_button);
        TextView contentView = (TextView) view.findViewById(R.id.content);

        // Type-specific body text is set only after the switch, because the shared content view is
        // looked up here.
        if (!gemReady && dialogType.equalsIgnoreCase("dialog_gem")) {
            contentView.setText(ResourcesUtil.getString(R.string.daily_gem_dialog_not_ready_content));
            positiveButton.setVisibility(View.GONE);
        } else if (dialogType.equalsIgnoreCase("dialog_gem")) {
            contentView.setText(ResourcesUtil.getString(R.string.daily_gem_dialog_content));
            positiveButton.setVisibility(View.VISIBLE);
        } else if (dialogType.equalsIgnoreCase("dialog_cashout")) {
            ProfileResponse profile = ProfileBackend.loadProfile();
            // Only the non-fill-parent layout shows a title with lifetime earnings; "...%" appears
            // when the profile has none.
            if (!cashoutImageFillParent) {
                String userLifeTimeEarned = "...%";
                if (profile != null && profile.profile != null && !TextUtils.isEmpty(profile.profile.lifetime_earned)) {
                    userLifeTimeEarned = profile.profile.lifetime_earned;
                }

                TextView titleView = (TextView) view.findViewById(R.id.title);
                titleView.setText(String.format(ResourcesUtil.getString(R.string.earn_title_invite_lifetime), userLifeTimeEarned));
            }

            // The content argument wins. Otherwise the text needs a profile with lifetime
            // earnings, and without either the layout's text stays.
            if (content != null) {
                contentView.setText(content);
            } else if (profile != null && profile.profile != null && !TextUtils.isEmpty(profile.profile.lifetime_earned)) {
                NoticeResponse notice = NoticeBackend.loadCachedUpdate();
                if (notice != null && notice.referral != null && notice.referral.enable) {
                    String cashoutSuccessDescDialog = ResourcesUtil.getString(R.string.cashout_success_desc_dialog);
                    // The referral reward is gems per step times steps, e.g. 50 × 4 gives 200.
                    cashoutSuccessDescDialog = String.format(cashoutSuccessDescDialog, profile.profile.referral_gem * profile.profile.referral_gem_steps, profile.profile.lifetime_earned);
                    contentView.setText(cashoutSuccessDescDialog);
                } else {
                    contentView.setText(ResourcesUtil.getString(R.string.cashout_success_desc_no_refer_dialog));
                }
            }
        } else if (dialogType.equalsIgnoreCase("dialog_ticket_win")) {
            if (content != null) {
                contentView.setText(String.format(ResourcesUtil.getString(R.string.luck_draw_win_content), content));
            }
        } else if (dialogType.equals("dialog_double_coin")) {
            ProfileResponse profile = ProfileBackend.loadProfile();

            if (profile != null && profile.profile != null && profile.profile.double_bonus_dialog != null) {
                contentView.setText(String.format(ResourcesUtil.getString(R.string.dialog_double_coin_content), NumberFormat.getNumberInstance(Locale.US).format(profile.profile.double_bonus_dialog.max_coin)));
            }
        } else if (dialogType.equals("dialog_no_app_offer")) {
            contentView.setText(String.format(ResourcesUtil.getString(R.string.no_app_dialog_content), Utils.getAppName()));
        }

        Window window = getDialog().getWindow();
        if(window != null) {
            // A ColorDrawable of 0 is fully transparent, so only the inflated layout's own
            // background shows.
            window.setBackgroundDrawable(new ColorDrawable(0));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            }
        }

        // Every type except third-party writes true under its own key each time the view is built;
        // third-party variants are written only through the dont-show button.
        if (!dialogType.equalsIgnoreCase("dialog_third_party")) {
            prefs.putBoolean(dialogType, true);
        }
        return view;
    }

    /**
     * Sends onDismissed when the fragment is destroyed, then drops the listener so no callback
     * follows.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (webView != null) {
            webView.destroy();
        }

        if (listener != null) {
            listener.onDismissed();
        }

        listener = null;
    }

    /**
     * Click handlers are detached while paused and reattached in onResume, so clicks are handled
     * only while the dialog is resumed.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (closeView != null) {
            closeView.setOnClickListener(null);
        }

        if (dontShowButton != null) {
            dontShowButton.setOnClickListener(null);
        }

        if (positiveButton != null) {
            positiveButton.setOnClickListener(null);
        }

        if(subtractButton != null) {
            subtractButton.setOnClickListener(null);
        }

        if(addButton != null) {
            addButton.setOnClickListener(null);
        }

        if(ticket5Text != null) {
            ticket5Text.setOnClickListener(null);
        }

        if(ticket10Text != null) {
            ticket10Text.setOnClickListener(null);
        }

        if(ticket20Text != null) {
            ticket20Text.setOnClickListener(null);
        }

        if(ticket50Text != null) {
            ticket50Text.setOnClickListener(null);
        }

        if(secondaryButton != null) {
            secondaryButton.setOnClickListener(null);
        }

        if (webView != null) {
            webView.onPause();
        }

        if(cancelButton != null) {
            cancelButton.setOnClickListener(null);
        }
    }

    /**
     * Runs each time the dialog returns to the foreground. It locks the host activity to portrait,
     * sizes the window and attaches click handlers to whichever views onCreateView found.
     */
    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        if (window != null && getActivity() != null) {
            // Lock screen to portrait
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // Set width
            WindowManager.LayoutParams params = window.getAttributes();
            // Width is 80% of the screen with the fraction truncated, e.g. 1081 px gives 1081 -
            // 216 = 865.
            params.width = ScreenSizeUtil.width() - (int) (ScreenSizeUtil.width() * 0.2);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }

        if (closeView != null) {
            closeView.setOnClickListener(this);
        }

        if (dontShowButton != null) {
            dontShowButton.setOnClickListener(this);
        }

        if (positiveButton != null) {
            positiveButton.setOnClickListener(this);
        }

        if(subtractButton != null) {
            subtractButton.setOnClickListener(this);
        }

        if(addButton != null) {
            addButton.setOnClickListener(this);
        }

        if(ticket5Text != null) {
            ticket5Text.setOnClickListener(this);
        }

        if(ticket10Text != null) {
            ticket10Text.setOnClickListener(this);
        }

        if(ticket20Text != null) {
            ticket20Text.setOnClickListener(this);
        }

        if(ticket50Text != null) {
            ticket50Text.setOnClickListener(this);
        }

        if(secondaryButton != null) {
            secondaryButton.setOnClickListener(this);
        }

        if (webView != null) {
            webView.onResume();
        }

        if(cancelButton != null) {
            cancelButton.setOnClickListener(this);
        }
    }

    /**
     * Sets the listener, a title-less light dialog style and the arguments before the fragment is
     * shown. The listener lives in a field, not the bundle, so a fragment that the framework
     * rebuilds through the empty constructor gets only the arguments.
     */
    public static MooDialog newInstance(Listener listener, Bundle args) {
        MooDialog dialog = new MooDialog();
        dialog.setListener(listener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        } else {
            dialog.setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        }
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * onConfirmed gets the dialog type; the ticket dialog's positive button sends the typed ticket
     * count text instead. onDismissed is called from onDestroy.
     */
    public interface Listener {
        void onConfirmed(String dialogType);
        void onDismissed();
    }

    /**
     * Checks a requested count against available coins and tickets left, writes the result into
     * the input and the coin total, and updates the win chance. Returns false when the request was
     * clamped and a toast shown, true otherwise. isAfterTextChanged is true for typed values, so
     * the input is not rewritten with the same text.
     */
    private boolean setTicketCount(int ticket, boolean isAfterTextChanged){
        String toastMessage = null;
        int ticketLimit = ticketLeft;
        int coin = ticketLeft * costPerTicket;
        // The coin cap applies only when payment is off. E.g. cost 100, 1500 coins and a request
        // of 30 lower the count to 15 with the coin toast.
        if (ticket * costPerTicket > userCoin && !paymentEnabled) {
            // Cap the request at what the user's coins can buy
            ticket = userCoin / costPerTicket;
            ticketLimit = ticket;
            coin = ticketLimit * costPerTicket;
            toastMessage = ResourcesUtil.getString(R.string.ticket_validation_coin);
        }
        // Compared after any coin cap, so the tickets-left message wins when both apply. E.g. 3000
        // coins at cost 100 with 20 left: 40 drops to 30, then to 20.
        if (ticket > ticketLeft) {
            ticketLimit = ticketLeft;
            coin = ticketLimit * costPerTicket;
            toastMessage = String.format(ResourcesUtil.getString(R.string.ticket_validation), ticketLeft);
        }
        // On the clamped path, setText re-enters afterTextChanged with the clamped value. The
        // total is then set to the clamped cost and any chip highlight is cleared.
        if (toastMessage != null){
            if (ticketInput != null) {
                ticketInput.setText(String.valueOf(ticketLimit));
            }
            if (totalCoinText != null) totalCoinText.setText(formatCoin(coin));
            Toast.makeText(getContext(), toastMessage, Toast.LENGTH_SHORT).show();
            highlightTicketView(null);
            return false;
        }
        if (ticket >= 1) {
            // Typed values are already in the field, so only button and chip values are written
            // back; writing one re-enters this method through afterTextChanged with the same
            // number.
            if(!isAfterTextChanged) {
                ticketInput.setText(String.valueOf(ticket));
            }
            if (totalCoinText != null) totalCoinText.setText(formatCoin(ticket * costPerTicket));
            Logger.logMessage("ticket:" + ticket);
            Logger.logMessage("mTotalTicket:" + totalTicket);
            // Win chance is the share of the pool. E.g. 3 of 40 gives "7.50%" in grey, while 5 of
            // 40 gives "12.50%", which reaches 10% and turns green.
            double winningPercentage = (double) ticket / (double) totalTicket * 100d;
            if(winningPercentageText != null) {
                winningPercentageText.setText(String.format("%.2f%%", winningPercentage));
                if (winningPercentage >= 10) {
                    winningPercentageText.setTextColor(ResourcesUtil.getColor(R.color.light_green));
                } else {
                    winningPercentageText.setTextColor(ResourcesUtil.getColor(R.color.light_grey4));
                }
            }
        } else if (ticket <= 0) {
            // A typed 0 becomes 1 when at least one ticket is left and one ticket is affordable or
            // payment is on; a button step to 0 leaves the text unchanged. Either way the total
            // shows one ticket's cost.
            if(isAfterTextChanged && ticketLeft >= 1 && (paymentEnabled || costPerTicket <= userCoin)){
                if (totalCoinText != null) {
                    ticketInput.setText(String.valueOf(1));
                }
            }
            if (totalCoinText != null) totalCoinText.setText(formatCoin(costPerTicket));
        }

        // Moves the cursor after the last digit so further typing appends to the number.
        ticketInput.setSelection(ticketInput.getText().length());

        return true;
    }
}
