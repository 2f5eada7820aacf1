/*
 * Shows the lock screen's unlock area, which is a plain layout for security type 0 or a PIN pad
 * with optional fingerprint for type 1, and reports success through SecurityListener. Key presses
 * from KeyboardView edit the PIN field, and the TextWatcher checks the entry once four characters
 * are in. Fingerprint listening starts only when initLayoutForFingerprint is called and stops on
 * detach. setListener must be called before any unlock attempt, because both success paths call
 * mListener directly.
 */
package moo.locker.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import common.R;

import moo.locker.backend.SharedBackend;
import moo.locker.common.FingerprintUiHelper;
import moo.locker.enums.KeyboardButtonEnum;
import moo.locker.listener.KeyboardButtonClickedListener;
import moo.locker.util.ResourcesUtil;
import moo.locker.util.SharedPreferencesUtil;

/***
 * Lock screen security view: PIN keyboard and fingerprint.
 */
public class SecurityView extends RelativeLayout implements KeyboardButtonClickedListener,
        FingerprintUiHelper.Callback, TextWatcher {

    private SecurityListener mListener;

    private EditText mPassword;
    private TextView mTutorial;
    private ImageView mFingerprintImageView;
    private SharedPreferencesUtil mSharedUtil;
    private TextView mFingerprintTextView;
    private FingerprintUiHelper mFingerprintHelper;
    private final SharedBackend mSharedBackend;

    public SecurityView(Context context) {
        this(context, null);
    }

    public SecurityView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SecurityView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mSharedUtil = new SharedPreferencesUtil(context);
        mSharedBackend = new SharedBackend(context);

        // Any other type adds no view at all, which leaves every PIN field null so
        // initLayoutForFingerprint returns early.
        int lockType = mSharedBackend.getSecurityType();
        // 0: no lock, 1: PIN
        switch(lockType){
            case 0:
                initDefaultView();
                break;
            case 1:
                initPinView();
                break;
        }
    }

    private void initDefaultView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_lockscreen_default, this, false);
        addView(view);
    }

    private void initPinView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_pin_lockscreen, this, false);

        // Init tutorial view.
        mTutorial = (TextView) view.findViewById(R.id.pin_tutorial);
        mTutorial.setText(ResourcesUtil.getText(R.string.pin_code_validate));

        // Init keyboard
        KeyboardView keyboard = (KeyboardView) view.findViewById(R.id.pin_keyboard);
        keyboard.setKeyboardButtonClickedListener(this);

        // Init pin view.
        mPassword = (EditText) view.findViewById(R.id.pin_password);

        // Set default color;
        mPassword.getBackground().setColorFilter(ResourcesUtil.getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        // A null key listener stops the soft keyboard from typing into the field, so only
        // onKeyboardClick edits it.
        mPassword.setKeyListener(null);

        // Add listener
        mPassword.addTextChangedListener(this);

        mFingerprintImageView = (ImageView) view.findViewById(R.id.pin_code_fingerprint_imageview);
        mFingerprintTextView = (TextView) view.findViewById(R.id.pin_code_fingerprint_textview);
        addView(view);
    }

    @Override
    public void onKeyboardClick(KeyboardButtonEnum b) {
        // -1 is the backspace key
        if (b.getButtonValue() == -1) {
            int length = mPassword.getText().length();
            if (length > 0) {
                // Removes the last character whatever the cursor position, so "123" becomes "12";
                // an empty field is left alone.
                mPassword.getText().delete(length - 1, length);
            }
        } else {
            // Digits are inserted at the cursor, and each insert fires afterTextChanged.
            mPassword.getText().insert(mPassword.getSelectionStart(), String.valueOf(b.getButtonValue()));
        }
    }

    private void checking(String pin) {
        String storedPin = mSharedBackend.getLockscreenPin();
        // Clearing here re-enters afterTextChanged with length 0, which triggers nothing. A null
        // or empty stored PIN never matches, so any entry then shows the incorrect message.
        mPassword.setText("");
        if (storedPin != null && !storedPin.isEmpty()) {
            if (storedPin.equals(pin)) {
                mListener.onValidateSuccess();
                return;
            }
        }
        mTutorial.setText(ResourcesUtil.getText(R.string.pin_code_incorrect));
        mTutorial.setTextColor(ResourcesUtil.getColor(R.color.red));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The first digit of a new try resets the prompt to the validate text in white, replacing
        // an earlier red error.
        if (mPassword.length() == 1) {
            mTutorial.setText(ResourcesUtil.getText(R.string.pin_code_validate));
            mTutorial.setTextColor(ResourcesUtil.getColor(R.color.white));
        }
        // Four characters trigger a check; for example, pressing 1, 2, 3, 4 calls
        // checking("1234").
        if (mPassword.length() == 4 && !mPassword.getText().toString().isEmpty()) {
            checking(mPassword.getText().toString());
        }
    }

    public void setListener(SecurityListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onAuthenticated() {
        // Fingerprint success unlocks the same way as a correct PIN.
        mListener.onValidateSuccess();
    }

    @Override
    public void onError() {

    }

    @Override
    public void onRippleAnimationEnd() {

    }

    /**
     * Does nothing unless the PIN view was built. On M and above, icon and text show and listening
     * starts only when the hardware is detected and the helper reports authentication available; a
     * SecurityException or an older API hides them.
     */
    public void initLayoutForFingerprint() {
        if (mFingerprintImageView == null || mFingerprintTextView == null) return;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE);
            FingerprintUiHelper fingerprintUiHelper = new FingerprintUiHelper.FingerprintUiHelperBuilder(fingerprintManager).
                    build(mFingerprintImageView, mFingerprintTextView, this);
            try {
                if (fingerprintManager != null && fingerprintManager.isHardwareDetected() && fingerprintUiHelper != null && fingerprintUiHelper.isFingerprintAuthAvailable()) {
                    mFingerprintImageView.setVisibility(View.VISIBLE);
                    mFingerprintTextView.setVisibility(View.VISIBLE);
                    fingerprintUiHelper.startListening();
                    // Kept so onDetachedFromWindow can stop listening.
                    mFingerprintHelper = fingerprintUiHelper;
                } else {
                    mFingerprintImageView.setVisibility(View.GONE);
                    mFingerprintTextView.setVisibility(View.GONE);
                }
            } catch (SecurityException e) {
                mFingerprintImageView.setVisibility(View.GONE);
                mFingerprintTextView.setVisibility(View.GONE);
            }
        } else {
            mFingerprintImageView.setVisibility(View.GONE);
            mFingerprintTextView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The sensor listens from the PIN page's selection on; it is let go with the lock screen.
        if (mFingerprintHelper != null) {
            mFingerprintHelper.stopListening();
        }
        super.onDetachedFromWindow();
    }

    public interface SecurityListener {
        void onValidateSuccess();
    }
}
