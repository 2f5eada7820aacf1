/*
 * Applies a parallax effect to login pager pages and slides a shared login button depending on
 * which page is in view. Each page's tag must be an Integer, and it selects which child views are
 * moved.
 */
package torvito.animation;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.moo.booster.thor.R;

public class LoginPageTransformer implements ViewPager.PageTransformer {

    private final View loginButton;

    public LoginPageTransformer(View parentView) {
        loginButton = parentView.findViewById(R.id.redirect_login_button);
    }

    public void hideLoginButton() {
        if (loginButton != null) loginButton.setVisibility(View.GONE);
    }

    @Override
    public void transformPage(@NonNull View page, float position) {
        int pageWidth = page.getWidth();
        // Unboxing the tag throws if a page has no tag set.
        int tag = (int) page.getTag();

        if (position < -1) { // [-Infinity,-1)
            page.setAlpha(1);
        } else if (position <= 1) { // [-1,1]
            page.findViewById(R.id.container).setTranslationX((-position * (pageWidth / 2)));
            page.findViewById(R.id.main_image).setTranslationX((float) (pageWidth * 1.5 * position));

            if (tag == 2) {
                View layout = page.findViewById(R.id.referral_layout);
                if (layout.getVisibility() == View.VISIBLE) {
                    layout.setTranslationX((float) (pageWidth * 1.5 * position));
                }
                page.findViewById(R.id.sub_btn_container).setTranslationX((float) (pageWidth * 1.3 * position));
                // The button sits a quarter of the page height lower when this page is centred,
                // and returns to its resting place as the page reaches position 1.
                loginButton.setTranslationY((1 - position) * (page.getHeight() / 4));
            } else if (tag == 0) {
                // Page 0 puts the button back at its resting position.
                loginButton.setTranslationY(0);
            } else {
                page.findViewById(R.id.message).setTranslationX((float) (pageWidth * 1.3 * position));
            }
        } else { // (1,+Infinity]
            page.setAlpha(1);
        }
    }
}
