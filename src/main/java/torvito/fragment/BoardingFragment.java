/*
 * Shows one onboarding page, chosen by an integer page index passed in the arguments. onCreate
 * reads the index, onCreateView binds the views and tags the root view with the index, and
 * onViewCreated fills the background colour, image and texts. Page 0 is green with the third
 * onboarding assets; page 1 is blue with the fourth and also shows the sub layout. Any other index
 * keeps the layout's defaults with the sub layout hidden.
 */
package torvito.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import torvito.core.App;
import moo.locker.util.ResourcesUtil;

import com.moo.booster.thor.R;

public class BoardingFragment extends Fragment {
    /**
     * Defaults to 0 when the arguments lack the key, and stays 0 when there are no arguments at
     * all.
     */
    private int page;
    private View container;
    private ImageView mainImage;
    private TextView titleText;
    private TextView descriptionText;
    private View subLayout;
    private View referralLayout;
    private ImageView referralAvatar;
    private ProgressBar referralAvatarProgress;

    /**
     * Use this factory so that onCreate finds the page index in the arguments.
     */
    public static BoardingFragment newInstance(int page) {
        BoardingFragment fragment = new BoardingFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            page = bundle.getInt("page", 0);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_onboarding, container, false);
        this.container = v.findViewById(R.id.container);
        mainImage = v.findViewById(R.id.main_image);
        titleText = v.findViewById(R.id.title);
        descriptionText = v.findViewById(R.id.description);
        subLayout = v.findViewById(R.id.sub);
        referralLayout = v.findViewById(R.id.referral_layout);
        referralAvatar = v.findViewById(R.id.referral_avatar);
        referralAvatarProgress = v.findViewById(R.id.referral_avatar_progress);
        // The tag lets code that holds only this view read which page it shows.
        v.setTag(page);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hidden first so that only page 1 shows it; any other index leaves it hidden.
        subLayout.setVisibility(View.GONE);
        switch (page) {
            case 0:
                container.setBackgroundColor(ResourcesUtil.getColor(R.color.green));
                // Picasso loads the drawable into the image view; page 1 below does the same with
                // its own image.
                App.getPicasso().load(R.drawable.img_onboard_3).into(mainImage);
                titleText.setText(R.string.on_boarding_3_title);
                descriptionText.setText(R.string.on_boarding_3_description);
                break;
            case 1:
                container.setBackgroundColor(ResourcesUtil.getColor(R.color.blue));
                App.getPicasso().load(R.drawable.img_onboard_4).into(mainImage);
                titleText.setText(R.string.on_boarding_4_title);
                descriptionText.setText(R.string.on_boarding_4_description);
                subLayout.setVisibility(View.VISIBLE);
                break;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
