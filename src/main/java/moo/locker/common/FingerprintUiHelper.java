package moo.locker.common;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import common.R;

/**
 * Listens for a fingerprint beside the PIN pad and shows the system's help or error text, or
 * "not recognized", in the given text view. The callback hears a match (onAuthenticated) or a
 * failure the sensor gives up on (onError). Built through FingerprintUiHelperBuilder; API 23 and
 * up.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {

    public interface Callback {
        void onAuthenticated();

        void onError();
    }

    public static class FingerprintUiHelperBuilder {
        private final FingerprintManager mFingerprintManager;

        public FingerprintUiHelperBuilder(FingerprintManager fingerprintManager) {
            mFingerprintManager = fingerprintManager;
        }

        public FingerprintUiHelper build(ImageView icon, TextView errorTextView, Callback callback) {
            return new FingerprintUiHelper(mFingerprintManager, icon, errorTextView, callback);
        }
    }

    private final FingerprintManager mFingerprintManager;
    private final ImageView mIcon;
    private final TextView mErrorTextView;
    private final Callback mCallback;
    private CancellationSignal mCancellationSignal;

    private FingerprintUiHelper(FingerprintManager fingerprintManager, ImageView icon, TextView errorTextView,
                                Callback callback) {
        mFingerprintManager = fingerprintManager;
        mIcon = icon;
        mErrorTextView = errorTextView;
        mCallback = callback;
    }

    /**
     * Needs the USE_FINGERPRINT permission; without it the manager throws SecurityException.
     */
    public boolean isFingerprintAuthAvailable() {
        return mFingerprintManager != null
                && mFingerprintManager.isHardwareDetected()
                && mFingerprintManager.hasEnrolledFingerprints();
    }

    public void startListening() {
        if (!isFingerprintAuthAvailable()) {
            return;
        }
        mCancellationSignal = new CancellationSignal();
        mFingerprintManager.authenticate(null, mCancellationSignal, 0, this, null);
    }

    public void stopListening() {
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        showError(errString);
        mCallback.onError();
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showError(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        showError(mIcon.getResources().getString(R.string.pin_code_fingerprint_not_recognized));
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        mCancellationSignal = null;
        mCallback.onAuthenticated();
    }

    private void showError(CharSequence error) {
        if (mErrorTextView != null && error != null) {
            mErrorTextView.setText(error);
        }
    }
}
