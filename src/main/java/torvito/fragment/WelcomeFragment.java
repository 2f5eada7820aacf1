package torvito.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import torvito.backend.NoticeBackend;
import torvito.backend.model.InviteResponse;
import torvito.backend.model.NoticeResponse;

import com.moo.booster.thor.R;

/**
 * The login page, last in the onboarding pager: Facebook or phone sign-in, and an invitation code
 * link while the notice allows invites. The host activity implements Listener.
 */
public class WelcomeFragment extends Fragment implements View.OnClickListener {
    private int page;
    private Listener listener;
    private View referralLayout;
    private TextView referralMessage;
    private TextView inviteLink;
    // True until an invitation code is accepted; afterwards the link only leads back to the tour.
    private boolean inviteActive = true;

    public interface Listener {
        void onMobileNumberClick();

        void onFacebookClick();

        void onInviteLinkClick(boolean isActive);
    }

    /**
     * Like BoardingFragment, the index is kept in the arguments and tags the page's view, which
     * LoginPageTransformer reads.
     */
    public static WelcomeFragment newInstance(int page) {
        WelcomeFragment fragment = new WelcomeFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            listener = (Listener) context;
        }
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
        View v = inflater.inflate(R.layout.fragment_welcome, container, false);
        referralLayout = v.findViewById(R.id.referral_layout);
        referralMessage = v.findViewById(R.id.welcome_message);
        inviteLink = v.findViewById(R.id.invite_link);
        v.findViewById(R.id.btn_fb).setOnClickListener(this);
        v.findViewById(R.id.btn_mobile_number).setOnClickListener(this);
        inviteLink.setOnClickListener(this);

        NoticeResponse notice = NoticeBackend.loadCachedUpdate();
        inviteLink.setVisibility(notice != null && notice.allow_invite ? View.VISIBLE : View.GONE);

        v.setTag(page);
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.btn_fb) {
            listener.onFacebookClick();
        } else if (id == R.id.btn_mobile_number) {
            listener.onMobileNumberClick();
        } else if (id == R.id.invite_link) {
            listener.onInviteLinkClick(inviteActive);
        }
    }

    /**
     * After an accepted invitation code the link says so, and no longer asks for a code.
     */
    public void showInviteLinkText() {
        inviteActive = false;
        if (inviteLink != null) {
            inviteLink.setText(R.string.welcome_invite_accepted);
            inviteLink.setVisibility(View.VISIBLE);
        }
    }

    public void showReferral(InviteResponse response) {
        if (referralLayout == null) {
            return;
        }
        if (response.message != null && !response.message.isEmpty()) {
            referralMessage.setText(response.message);
        } else {
            referralMessage.setText(R.string.welcome_invitation_received);
        }
        referralLayout.setVisibility(View.VISIBLE);
    }
}
