/*
 * Shows a promotion screen chosen by the "promotion_type" argument: contact_us, invite, no_earn,
 * double_coin or rate, with any other value shown as rate. bindPromotion sets the image, texts and
 * the tags of the main and secondary buttons. onClick acts on the clicked view's id and then its
 * tag. Click listeners are attached only between onResume and onPause. Declining the rate
 * promotion rebinds the screen as contact_us in place. Every other click finishes the hosting
 * activity.
 */
package torvito.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import torvito.activity.WebviewActivity;
import torvito.backend.ProfileBackend;
import torvito.backend.model.ProfileResponse;
import torvito.core.App;
import moo.locker.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.moo.booster.thor.R;

public class PromotionFragment extends Fragment implements View.OnClickListener {

    private ImageView imageView;
    private TextView titleText;
    private TextView contentText;
    private Button actionButton;
    private View closeButton;
    private TextView secondaryButton;

    /**
     * Read from the arguments in onCreate with "" as default, which bindPromotion treats as rate.
     */
    private String promotionType;
    private SharedPreferencesUtil prefs;

    /**
     * Loaded once in onCreate and may be null, in which case the invite text is not filled and the
     * share call receives null.
     */
    private ProfileResponse profileResponse;

    public static PromotionFragment newInstance(Bundle bundle) {

        if(bundle == null)
            bundle = new Bundle();

        PromotionFragment fragment = new PromotionFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if(bundle != null) {

            promotionType = bundle.getString("promotion_type", "");
        }

        profileResponse = ProfileBackend.loadProfile();

        prefs = new SharedPreferencesUtil(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_promotion, container, false);

        imageView = layout.findViewById(R.id.image);
        titleText = layout.findViewById(R.id.title);
        contentText = layout.findViewById(R.id.content);
        secondaryButton = layout.findViewById(R.id.content_2);
        actionButton = layout.findViewById(R.id.button);
        closeButton = layout.findViewById(R.id.close);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Screens 800 pixels tall or less get a fixed 210 by 350 dp image; taller screens let the
        // image size itself.
        if(metrics.heightPixels <= 800) {

            imageView.getLayoutParams().width = Utils.dpToPx(210);
            imageView.getLayoutParams().height = Utils.dpToPx(350);
        }
        else {

            imageView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            imageView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        bindPromotion();

        return layout;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Listeners are set here and removed in onPause, so clicks are ignored while the fragment
        // is not resumed.
        secondaryButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    @Override
    public void onPause() {

        super.onPause();

        secondaryButton.setOnClickListener(null);
        actionButton.setOnClickListener(null);
        closeButton.setOnClickListener(null);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    private void bindPromotion() {

        int promotionLayout;

        // Maps the type string to a case number; unknown types stay at -1 and fall to the default
        // rate branch.
        int x = -1;
        switch (promotionType) {

            case "contact_us":

                x = 0;
                break;
            case "invite":

                x = 1;
                break;

            case "no_earn":

                x = 2;
                break;

            case "double_coin":

                x = 3;
                break;

            case "rate":

                x = 4;
                break;
        }

        switch (x) {

            case 0:

                promotionLayout = R.drawable.fsp_rate2;

                App.getPicasso().load(promotionLayout).into(imageView);

                titleText.setText(R.string.promotion_contact_title);
                contentText.setText(R.string.promotion_contact_content);
                secondaryButton.setText(R.string.no_thanks);
                secondaryButton.setTag("contact_us");
                actionButton.setText(R.string.contact_us);
                actionButton.setTag("contact_us");

                break;

            // Invite, no_earn and double_coin share the invite image, title and secondary "invite"
            // button, differing only in content text and main button.
            case 1:
            case 2:
            case 3:

                promotionLayout = R.drawable.fsp_invite;

                App.getPicasso().load(promotionLayout).into(imageView);

                titleText.setText(R.string.promotion_invite_title);

                if(promotionType.equalsIgnoreCase("invite")) {

                    if(profileResponse != null) {

                        // The first value is referral_gem times referral_gem_steps, so 5 and 4
                        // give 20; the second is lifetime_earned.
                        contentText.setText(String.format(ResourcesUtil.getString(R.string.promotion_invite_content), profileResponse.profile.referral_gem * profileResponse.profile.referral_gem_steps, profileResponse.profile.lifetime_earned));
                    }
                    actionButton.setText(R.string.notification_invite);
                    actionButton.setTag("invite");
                }
                else {

                    if(promotionType.equalsIgnoreCase("no_earn")) {

                        contentText.setText(R.string.promotion_invite_no_earn_content);
                    }
                    else if(promotionType.equalsIgnoreCase("double_coin")) {

                        contentText.setText(R.string.promotion_invite_double_coin_content);
                    }

                    actionButton.setText(R.string.contact_us);
                    actionButton.setTag("contact_us");
                }

                secondaryButton.setText(R.string.promotion_invite_content_2);
                secondaryButton.setTag("invite");

                // Written each time one of these three types is bound, as the current time in
                // seconds.
                prefs.putInt("pref_promotion_invite_timestamp", Utils.getCurrentTimeSeconds());

                break;

            case 4:
            default:

                promotionLayout = R.drawable.fsp_rate1;

                App.getPicasso().load(promotionLayout).into(imageView);

                titleText.setText(String.format(ResourcesUtil.getString(R.string.promotion_rate_title), Utils.getAppName()));
                contentText.setText(R.string.promotion_rate_content);
                secondaryButton.setText(R.string.no_thanks);
                secondaryButton.setTag("rate");
                actionButton.setText(R.string.promotion_rate_button);
                actionButton.setTag("rate");

                break;
        }
    }

    @Override
    public void onClick(View v) {

        boolean closeFragment = false;

        // Tags set in bindPromotion decide the action, so the same button id can rate, contact or
        // invite.
        switch (v.getId()) {

            case R.id.content_2:

                switch (v.getTag().toString()) {

                    case "rate":

                        // The rate screen's secondary button switches to the contact promotion
                        // without closing anything.
                        promotionType = "contact_us";
                        bindPromotion();

                        break;

                    case "contact_us":

                        closeFragment = true;
                        break;

                    case "invite":

                        // The invite screen's secondary button opens the FAQ page in
                        // WebviewActivity, then closes.
                        Intent intent = new Intent(getContext(), WebviewActivity.class);
                        intent.putExtra("webview.type.page", "faq.page");
                        startActivity(intent);

                        closeFragment = true;
                        break;
                }

                break;
            case R.id.button:

                switch (v.getTag().toString()) {

                    case "rate":

                        closeFragment = true;

                        Utils.openMarket(getContext(), Utils.getPackageName());

                        break;

                    case "contact_us":

                        Utils.openSupportChat(getContext());

                        closeFragment = true;

                        break;

                    case "invite":

                        closeFragment = true;

                        Utils.shareInvite(getContext(), profileResponse);

                        break;
                }

                break;
            case R.id.close:

                closeFragment = true;

                break;
        }

        // Closing finishes the whole hosting activity rather than removing only this fragment.
        if(closeFragment) {
            getActivity().finish();
        }
    }
}
