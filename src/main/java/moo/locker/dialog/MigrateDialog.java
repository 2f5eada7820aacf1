/*
 * Shows a no-title upgrade prompt that cannot be cancelled by back or outside touches, and
 * forwards its close, cancel and upgrade buttons to a MigrateListener. The boolean read from the
 * arguments in onCreate decides in onCreateDialog whether the window gets the lockscreen window
 * type. Views are bound in onCreateView, and click handlers are attached in onResume and removed
 * in onPause, so the buttons respond only while the fragment is resumed. setSecondaryDialog
 * rewrites the already-bound views for a follow-up prompt with an inline contact link, so its text
 * changes take effect only after onCreateView has run.
 */
package moo.locker.dialog;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import common.R;

import moo.locker.util.ResourcesUtil;
import moo.locker.util.ScreenSizeUtil;
import moo.locker.util.Utils;

public class MigrateDialog extends AppCompatDialogFragment implements View.OnClickListener {

    private MigrateListener mListener;
    private ImageView mClose;
    private Button mUpgrade;
    private Button mCancel;
    private TextView mContent;
    /**
     * True when the arguments carry DIALOG_TYPE set to true; the window then keeps its default
     * type instead of the lockscreen type.
     */
    private boolean mIsProfile;

    /**
     * Key of the boolean argument read in onCreate; if it is absent, the value is false.
     */
    public static String DIALOG_TYPE = "dialog_type";

    /**
     * args may be null, and onCreate then leaves mIsProfile false; the theme is Material light
     * from Lollipop on and the device default light theme below it.
     */
    public static MigrateDialog newInstance(MigrateListener listener, @Nullable Bundle args) {

        MigrateDialog dialog = new MigrateDialog();
        dialog.setListener(listener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.setStyle(AppCompatDialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        } else {
            dialog.setStyle(AppCompatDialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        }
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onClick(View view) {
        // Routes by view id. The close button reports onDismiss(false), while the contact link in
        // setSecondaryDialog reports true. No handler dismisses the dialog itself, so closing it
        // is left to the listener.
        int id = view.getId();
        if (id == R.id.close) {
            mListener.onDismiss(false);
        } else if (id == R.id.cancel) {
            mListener.onCancel();
        } else if (id == R.id.upgrade) {
            mListener.onUpgrade();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            mIsProfile = arguments.getBoolean(DIALOG_TYPE, false);
        }
        // onCreateView reads strings through ResourcesUtil and onResume reads the screen width
        // through ScreenSizeUtil, so both must be initialised before those callbacks.
        if (getContext() != null) {
            ResourcesUtil.init(getContext());
            ScreenSizeUtil.init(getContext());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Both the dialog and the fragment are marked non-cancelable, so the back key and touches
        // outside the dialog cannot close it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            //allow the lockscreen window layout parameters which shows the dialog on top of the activity
            if (!mIsProfile) {
                // The profile variant skips this and keeps the default dialog window type.
                window.setType(Utils.getLockscreenWindowFlag());
            }
            window.addFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // requestFeature has to run before the window's content is set, which is why it is
                // called here rather than in onCreateView.
                window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            }
        }
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_migrate, container);
        mClose = view.findViewById(R.id.close);
        mUpgrade = view.findViewById(R.id.upgrade);
        mCancel = view.findViewById(R.id.cancel);
        mContent = view.findViewById(R.id.migrate_content);

        if (getContext() != null) {
            // Inserts the upper-cased app name into the format string, then collapses every
            // doubled plus sign, so "A++" becomes "A+".
            mContent.setText(String.format(ResourcesUtil.getString(R.string.migrate_dialog_content), Utils.getAppName(getContext()).toUpperCase()).replace("++", "+"));
        }
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                // With a transparent window background, only the inflated layout's own background
                // is drawn.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Skipped when no listener was set, for example when newInstance received null.
        if (mListener != null) {
            mListener.onDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Handlers are detached while paused so that clicks cannot reach the listener; onResume
        // attaches them again.
        if (mClose != null) {
            mClose.setOnClickListener(null);
        }
        if (mUpgrade != null) {
            mUpgrade.setOnClickListener(null);
        }
        if (mCancel != null) {
            mCancel.setOnClickListener(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mClose != null) {
            mClose.setOnClickListener(this);
        }
        if (mUpgrade != null) {
            mUpgrade.setOnClickListener(this);
        }
        if (mCancel != null) {
            mCancel.setOnClickListener(this);
        }
        //set width for dialog
        Window window = getDialog().getWindow();
        if (window != null) {
            // The portrait lock is applied to the host activity, not only to the dialog, and
            // nothing in this class resets it.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            WindowManager.LayoutParams wl = window.getAttributes();
            // The width is the screen width minus 20 percent: for a width of 1080, 1080 - (int)
            // 216.0 = 864.
            wl.width = ScreenSizeUtil.width() - (int) (ScreenSizeUtil.width() * 0.2);
            wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(wl);
        }
    }

    public void setListener(MigrateListener listener) {
        mListener = listener;
    }

    /**
     * Always replaces the listener. The content text changes only if the view exists. If isLast is
     * true, the cancel button is hidden; otherwise it is shown as a no-thanks option.
     */
    public void setSecondaryDialog(boolean isLast, String message, final MigrateListener listener) {
        mListener = listener;
        if (mContent != null && getContext() != null) {
            // The leading space separates the link from the message, and because the span starts
            // at index 1, the space itself is not clickable. Every capital U in the contact text
            // is lower-cased.
            String link = " " + ResourcesUtil.getString(R.string.contact_us).replace("U", "u");
            SpannableString linkText = new SpannableString(link);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // mListener is read at click time, so a later setListener call changes who
                    // receives this event.
                    mListener.onDismiss(true);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // The link keeps the colour set below but is drawn without an underline.
                    ds.setUnderlineText(false);
                }
            };
            linkText.setSpan(clickableSpan, 1, link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mContent.setText(message.replace("++", "+") + " ");
            mContent.append(linkText);
            mContent.setMovementMethod(LinkMovementMethod.getInstance());
            mContent.setLinkTextColor(ResourcesUtil.getColor(R.color.primary));
        }

        if (mCancel != null && !isLast) {
            mCancel.setVisibility(View.VISIBLE);
            mCancel.setText(ResourcesUtil.getString(R.string.no_thanks));
        } else if (mCancel != null) {
            mCancel.setVisibility(View.GONE);
        }

        if (mUpgrade != null) {
            mUpgrade.setText(ResourcesUtil.getString(R.string.upgrade));
        }
    }

    /**
     * onDismiss carries true only from the contact link and false only from the close button.
     */
    public interface MigrateListener {
        void onDestroy();

        void onCancel();

        void onUpgrade();

        void onDismiss(boolean sdkCheckedInContact);
    }
}
