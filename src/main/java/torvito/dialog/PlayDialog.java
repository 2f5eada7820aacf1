/*
 * Shows a dialog that either promotes the reward offer or, in video mode, invites the user to
 * watch a video to earn gems. newInstance stores an argument bundle, and onCreateView reads the
 * play_dialog_is_video flag from it to choose the title, text and buttons, taking the video counts
 * from cached notice data. Click listeners are attached in onStart and onResume and detached in
 * onPause, so taps act only while the dialog is in the foreground. The get button starts the video
 * activity or opens a URL, depending on the mode, and then dismisses the dialog; the learn button
 * opens a blog page in a webview and leaves the dialog open.
 */
package torvito.dialog;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import torvito.activity.PassiveVideoActivity;
import torvito.activity.WebviewActivity;
import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.common.Update;
import torvito.core.App;
import torvito.core.Config;
import moo.locker.util.ResourcesUtil;
import moo.locker.util.ScreenSizeUtil;

import com.moo.booster.thor.R;

public class PlayDialog extends AppCompatDialogFragment implements View.OnClickListener {
    private Button learnButton;
    private Button getButton;
    private ImageView closeButton;
    /**
     * Set from the arguments in onCreateView; onClick reads it to decide what the get button
     * launches.
     */
    private boolean videoMode;

    /**
     * A null bundle is replaced with an empty one, so getArguments is non-null later; the only key
     * read from it is play_dialog_is_video.
     */
    public static PlayDialog newInstance(Bundle bundle) {
        PlayDialog f = new PlayDialog();
        if (bundle == null) {
            bundle = new Bundle();
        }
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;
            case R.id.get_button:
                // getContext returns null once the fragment is detached; in that case nothing is
                // launched, but dismiss below still closes the dialog.
                if (getContext() != null) {
                    if (videoMode) {
                        Intent intent = new Intent(getContext(), PassiveVideoActivity.class);
                        // NEW_TASK lets the start succeed when the context is not an Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                    } else {
                        Update.openUrl(getContext(), "http://rewards.example/");
                    }
                }
                dismiss();
                break;
            case R.id.learn_button:
                // Unlike the get button, this branch does not dismiss, so the dialog is still
                // there when the user returns from the blog.
                Intent intent = new Intent(getActivity(), WebviewActivity.class);
                intent.putExtra("webview.type.page", "other_page");
                intent.putExtra("tracking_url", "http://www.rewardsblog.example/blog/how-to-earn-money-playing-games/");
                intent.putExtra("webview.title", ResourcesUtil.getString(R.string.blog));
                startActivity(intent);
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_play, container);
        closeButton = v.findViewById(R.id.close);
        learnButton = v.findViewById(R.id.learn_button);
        getButton = v.findViewById(R.id.get_button);
        // Defaults to the promotional mode when the arguments lack the flag.
        videoMode = false;
        if (getArguments() != null && getArguments().containsKey("play_dialog_is_video")) {
            videoMode = getArguments().getBoolean("play_dialog_is_video");
        }
        TextView titleText = v.findViewById(R.id.title);
        TextView contentText = v.findViewById(R.id.content);
        TableLayout contentList = v.findViewById(R.id.content_list);
        NoticeResponse noticeCached = NoticeBackend.loadCachedUpdate();
        // Builds other than the UploadHub one switch to the mooapps title and text; the video
        // branch below can override both again.
        if (!Config.isUploadHubBuild) {
            titleText.setText(ResourcesUtil.getString(R.string.daily_gem_dialog_title_mooapps));
            contentText.setText(ResourcesUtil.getString(R.string.daily_gem_dialog_content_mooapps));
        }
        // Video mode falls back to the promotional layout when there is no cached notice, because
        // the gem figures come only from that cache.
        if (videoMode && noticeCached != null) {
            ImageView image = v.findViewById(R.id.image);
            App.getPicasso().load(R.drawable.img_dialogue_nogem).into(image);
            titleText.setText(ResourcesUtil.getString(R.string.video_dialog_title));
            // The second value is how many videos fit in the limit, using integer division: limit
            // 50 and per_gem 5 give 10, and limit 52 also gives 10.
            contentText.setText(String.format(ResourcesUtil.getString(R.string.video_dialog_content),
                    noticeCached.video.per_gem, noticeCached.video.limit / noticeCached.video.per_gem));
            contentList.setVisibility(View.GONE);
            learnButton.setVisibility(View.GONE);
            getButton.setText(ResourcesUtil.getString(R.string.watch));
        }
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching here stops taps from firing while the dialog is paused; onResume attaches the
        // listeners again.
        learnButton.setOnClickListener(null);
        getButton.setOnClickListener(null);
        closeButton.setOnClickListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        learnButton.setOnClickListener(this);
        getButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        learnButton.setOnClickListener(this);
        getButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        // The width is 80% of the screen: on a 1080 px wide screen, 1080 - 216 = 864 px. The
        // height wraps the content.
        final Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ScreenSizeUtil.width() - (int) (ScreenSizeUtil.width() * 0.2);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
    }
}
