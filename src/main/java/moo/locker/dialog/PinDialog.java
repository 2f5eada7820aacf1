/*
 * Collects a four-digit PIN from an on-screen keyboard and either creates a lockscreen PIN or
 * checks it against the stored one. onCreate picks the mode: an empty stored PIN means create,
 * otherwise validate. In create mode, the first entry is held in memory and the mode switches to
 * confirm; a matching second entry is saved through SharedBackend and reported with
 * onPinSuccessEnabled. In validate mode, a matching PIN or, where hardware and helper allow, a
 * fingerprint both dismiss the dialog and report onValidateSuccess. Keyboard and text listeners
 * are active only between onResume and onPause.
 */
package moo.locker.dialog;

import android.content.Context;
import android.graphics.PorterDuff;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import common.R;

import moo.locker.backend.SharedBackend;
import moo.locker.common.FingerprintUiHelper;
import moo.locker.core.Logger;
import moo.locker.enums.KeyboardButtonEnum;
import moo.locker.listener.KeyboardButtonClickedListener;
import moo.locker.util.ResourcesUtil;
import moo.locker.util.SharedPreferencesUtil;
import moo.locker.view.KeyboardView;

public class PinDialog extends AppCompatDialogFragment implements KeyboardButtonClickedListener, FingerprintUiHelper.Callback, TextWatcher {

    private TextView mTutorial;
    private EditText mPassword;
    private KeyboardView mKeyboardView;
    private SharedPreferencesUtil mSharedUtil;
    private SharedBackend mSharedBackend;
    private ImageView mFingerprintImageView;
    private TextView mFingerprintTextView;
    /**
     * Assigned only after listening has actually started, so onDestroyView stops only a running
     * helper.
     */
    private FingerprintUiHelper mFingerprintHelper;

    /**
     * Holds CREATE_TYPE, CONFIRM_TYPE or VALIDATE_TYPE. CONFIRM_TYPE is reached only from
     * CREATE_TYPE inside checking.
     */
    private int mType;
    /**
     * The first entry made during creation, compared with the confirming entry.
     */
    private String mTempPass;

    /**
     * Static, so the listener from the latest newInstance call is shared by every instance and is
     * kept when the fragment is recreated.
     */
    private static PinListener mListener;
    private static final int CREATE_TYPE = 0;
    private static final int CONFIRM_TYPE = 1;
    private static final int VALIDATE_TYPE = 2;

    public static PinDialog newInstance(@Nullable Bundle args, PinListener listener) {
        PinDialog pinDialog = new PinDialog();
        // A null args is replaced by an empty bundle, so the fragment always gets arguments.
        if (args == null) {
            args = new Bundle();
        }
        mListener = listener;
        pinDialog.setArguments(args);
        return pinDialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(AppCompatDialogFragment.STYLE_NO_TITLE, getTheme());
        mSharedUtil = new SharedPreferencesUtil(getContext());
        mSharedBackend = new SharedBackend(getContext());
        // An empty stored PIN means none exists yet, so the user creates one; otherwise the entry
        // is checked against the stored PIN.
        if (this.mSharedBackend.getLockscreenPin().isEmpty()) {
            mType = CREATE_TYPE;
        } else {
            mType = VALIDATE_TYPE;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_pin, container, false);
        this.mTutorial = view.findViewById(R.id.pin_tutorial);
        this.mKeyboardView = view.findViewById(R.id.pin_keyboard);
        this.mPassword = view.findViewById(R.id.pin_password);
        this.mPassword.getBackground().setColorFilter(ResourcesUtil.getColor(R.color.primary), PorterDuff.Mode.SRC_IN);
        // With no key listener, keys cannot type into the field, so digits arrive only through
        // onKeyboardClick.
        this.mPassword.setKeyListener(null);
        // The fingerprint views are looked up only in validate mode, which is also the only mode
        // that calls initLayoutForFingerprint.
        if (mType == VALIDATE_TYPE) {
            mFingerprintImageView = view.findViewById(R.id.pin_code_fingerprint_imageview);
            mFingerprintTextView = view.findViewById(R.id.pin_code_fingerprint_textview);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onCreate sets only create or validate mode, so confirm mode cannot be current when the
        // view is first set up.
        switch (mType) {
            case CREATE_TYPE:
                this.mTutorial.setText(R.string.pin_code_create);
                break;
            case VALIDATE_TYPE:
                this.mTutorial.setText(R.string.pin_code_validate);
                initLayoutForFingerprint();
                break;
        }
    }

    @Override
    public void onKeyboardClick(KeyboardButtonEnum button) {
        // A button value of -1 deletes the last character; on an empty field it does nothing.
        if (button.getButtonValue() == -1) {
            int length = mPassword.getText().length();
            if (length > 0) {
                mPassword.getText().delete(length - 1, length);
            }
            return;
        }
        if (mPassword != null && mPassword.getText() != null) {
            // Each digit is inserted at the cursor, and the insert triggers afterTextChanged,
            // which checks the PIN once four characters are present.
            this.mPassword.getText().insert(this.mPassword.getSelectionStart(), String.valueOf(button.getButtonValue()));
        }
    }

    @Override
    public void onDestroyView() {
        // The sensor listens from onViewCreated on; it is let go with the view.
        if (mFingerprintHelper != null) {
            mFingerprintHelper.stopListening();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detached while paused so that keys and text changes are ignored until onResume attaches
        // them again.
        this.mKeyboardView.setKeyboardButtonClickedListener(null);
        this.mPassword.removeTextChangedListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.mKeyboardView.setKeyboardButtonClickedListener(this);
        this.mPassword.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The first digit of a new attempt restores the black prompt, because a wrong PIN turned
        // it red. Create mode never shows the red error, so it needs no reset.
        if (this.mType == CONFIRM_TYPE && this.mPassword.length() == 1) {
            this.mTutorial.setText(ResourcesUtil.getText(R.string.pin_code_confirm));
            mTutorial.setTextColor(ResourcesUtil.getColor(R.color.text_black));
        } else {
            if (this.mType == VALIDATE_TYPE && this.mPassword.length() == 1) {
                this.mTutorial.setText(ResourcesUtil.getText(R.string.pin_code_validate));
                mTutorial.setTextColor(ResourcesUtil.getColor(R.color.text_black));
            }
        }
        // Exactly four characters trigger the check. Clearing the field inside checking calls this
        // method again with length 0, which does nothing.
        if (mPassword.length() == 4 && !mPassword.getText().toString().isEmpty()) {
            checking(mPassword.getText().toString());
        }
    }

    /**
     * Trace: in create mode, 1234 is stored and the mode becomes confirm. Entering 1234 again
     * saves it, dismisses the dialog and calls onPinSuccessEnabled. Entering 1243 instead shows
     * the red error and clears the field; the mode stays confirm and the first entry is kept.
     */
    private void checking(String pinCode) {
        switch (this.mType) {
            case CREATE_TYPE:
                this.mTempPass = pinCode;
                this.mTutorial.setText(ResourcesUtil.getText(R.string.pin_code_confirm));
                this.mPassword.setText("");
                this.mType = CONFIRM_TYPE;
                break;
            case CONFIRM_TYPE:
                if (this.mTempPass.equals(pinCode)) {
                    this.mSharedBackend = new SharedBackend(getContext());
                    this.mSharedBackend.setLockscreenPin(pinCode);
                    dismiss();
                    Logger.e("PinDialog:mListener:" + (mListener == null ? false : true));
                    if (mListener != null) {
                        mListener.onPinSuccessEnabled();
                    }
                } else {
                    this.mTutorial.setText(ResourcesUtil.getText(R.string.pin_code_incorrect));
                    mTutorial.setTextColor(ResourcesUtil.getColor(R.color.red));
                    this.mPassword.setText("");
                }
                break;
            case VALIDATE_TYPE:
                this.mSharedBackend = new SharedBackend(getContext());
                // The stored PIN is read afresh for each attempt, and an empty stored PIN rejects
                // every entry.
                if (this.mSharedBackend.getLockscreenPin().isEmpty() || !this.mSharedBackend.getLockscreenPin().equals(pinCode)) {
                    this.mTutorial.setText(ResourcesUtil.getText(R.string.pin_code_incorrect));
                    mTutorial.setTextColor(ResourcesUtil.getColor(R.color.red));
                    this.mPassword.setText("");
                    return;
                }

                // The dialog is dismissed before the listener is called, in both success paths.
                dismiss();
                if (mListener != null) {
                    mListener.onValidateSuccess();
                }
                break;
        }
    }

    /**
     * onPinSuccessEnabled follows creating a PIN; onValidateSuccess follows a correct PIN or
     * fingerprint.
     */
    public interface PinListener {
        void onPinSuccessEnabled();

        void onValidateSuccess();
    }

    private void initLayoutForFingerprint() {
        // FingerprintManager requires API 23. On older devices, without hardware, when the helper
        // reports fingerprint auth unavailable, or if the checks throw SecurityException, both
        // fingerprint views are hidden and only PIN entry remains.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager manager = (FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE);
            FingerprintUiHelper helper = new FingerprintUiHelper.FingerprintUiHelperBuilder(manager).build(mFingerprintImageView, mFingerprintTextView, this);
            try {
                if (manager != null && manager.isHardwareDetected() && (helper != null && helper.isFingerprintAuthAvailable())) {
                    mFingerprintImageView.setVisibility(View.VISIBLE);
                    mFingerprintTextView.setVisibility(View.VISIBLE);
                    helper.startListening();
                    mFingerprintHelper = helper;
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
    public void onRippleAnimationEnd() {
    }

    @Override
    public void onAuthenticated() {
        dismiss();
        if (mListener != null) {
            mListener.onValidateSuccess();
        }
    }

    @Override
    public void onError() {
    }

}
