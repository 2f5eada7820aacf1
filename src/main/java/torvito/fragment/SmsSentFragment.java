/*
 * Shows the phone number an SMS code was sent to, six one-character entry fields and a button that
 * submits the joined code. The submit button is enabled only while every field has text, and
 * typing a character moves focus to the next field. A 60-second countdown runs on the resend
 * button's label. Both buttons report to a Listener that must be set through setListener; without
 * it, clicks do nothing. clearCodeFields resets the fields for another attempt and needs the view
 * to exist.
 */
package torvito.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import moo.locker.util.ResourcesUtil;
import torvito.util.Utils;

import com.moo.booster.thor.R;

import java.util.Locale;
import java.util.Objects;

public class SmsSentFragment extends Fragment {
    private CountDownTimer resendTimer = null;
    /**
     * Holds only the six inflated EditTexts; every loop over it casts each child to EditText.
     */
    private LinearLayout codeContainer;
    private Listener listener;

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sms_sent, container, false);

        // A missing argument gives null, which leaves the phone number text empty.
        final String phoneNumber = getArguments() != null ? getArguments().getString("sms_phone_number") : null;

        ((TextView) view.findViewById(R.id.phone_number)).setText(phoneNumber);
        final Button codeButton = view.findViewById(R.id.codeButton);
        final Button resendButton = view.findViewById(R.id.resendButton);
        codeContainer = view.findViewById(R.id.code_container);
        // One weighted params object is shared by all six fields, so they split the row equally,
        // with a 2dp margin on each side.
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        int padding = Utils.dpToPx(2);
        layoutParams.setMargins(padding, padding, padding, padding);
        for (int i = 0; i < 6; i++) {
            // Inflated without a parent, so the layout params must be set explicitly on the next
            // line.
            final EditText codeField = (EditText) getLayoutInflater().inflate(R.layout.layout_sms_code_edittext, null);
            codeField.setLayoutParams(layoutParams);
            codeField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Moves focus right once this field has text; the last field may find no view
                    // to the right, hence the null check.
                    if (codeField.getText().length() > 0) {
                        View next = codeField.focusSearch(View.FOCUS_RIGHT);
                        if (next != null) {
                            next.requestFocus();
                        }
                    }
                    // Counts non-empty fields; for example, five filled out of six keeps the
                    // button disabled.
                    int filledFields = 0;
                    for (int j = 0; j < codeContainer.getChildCount(); j++) {
                        EditText editText = (EditText) codeContainer.getChildAt(j);
                        String value = editText.getText().toString();
                        if (!value.equals("")) {
                            filledFields++;
                        }
                    }
                    // Runs on deletions too, so clearing any field disables the button again.
                    codeButton.setEnabled(filledFields == codeContainer.getChildCount());
                }
            });
            codeContainer.addView(codeField);
        }

        // Starts disabled because all fields are empty.
        codeButton.setEnabled(false);
        codeButton.setOnClickListener(v -> {
            if (listener != null) {
                // Joins fields left to right, for example "1","2","3","4","5","6" into "123456";
                // all the text in a field is appended.
                StringBuilder code = new StringBuilder();
                for (int j = 0; j < codeContainer.getChildCount(); j++) {
                    EditText editText = (EditText) codeContainer.getChildAt(j);
                    code.append(editText.getText().toString());
                }
                if (getActivity() != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        // Throws if the view is already gone when the button is clicked.
                        inputMethodManager.hideSoftInputFromWindow(Objects.requireNonNull(getView()).getWindowToken(), 0);
                    }
                }
                listener.onCodeEntered(code.toString());
            }
        });

        resendButton.setOnClickListener(v -> {
            if (listener != null) {
                // Reads the number from the arguments again, so it may be null, as on display.
                listener.onResendRequested(getArguments() != null ? getArguments().getString("sms_phone_number") : null);
            }
        });

        // Counts down 60 seconds and ticks once per second.
        resendTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The seconds are truncated; for example, 44,900 ms left shows "… in 44s".
                String message = String.format(Locale.US, "%s in %ds", ResourcesUtil.getString(R.string.sms_resend), (int) (millisUntilFinished / 1000));
                resendButton.setText(message);
            }

            @Override
            public void onFinish() {
                resendButton.setEnabled(true);
                resendButton.setText(ResourcesUtil.getString(R.string.sms_resend));
            }
        }.start();

        return view;
    }

    /**
     * Clearing fires each field's afterTextChanged, which disables the code button; empty fields
     * cause no focus jump, so focus ends on the first field.
     */
    public void clearCodeFields() {
        for (int i = 0; i < codeContainer.getChildCount(); i++) {
            EditText editText = (EditText) codeContainer.getChildAt(i);
            editText.getText().clear();
            if (i == 0) editText.requestFocus();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops further onTick and onFinish calls after the fragment is destroyed.
        if (resendTimer != null) {
            resendTimer.cancel();
        }
    }

    public static SmsSentFragment newInstance(Bundle args) {
        if (args == null) {
            args = new Bundle();
        }
        SmsSentFragment fragment = new SmsSentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onCodeEntered(String code);

        void onResendRequested(String phoneNumber);
    }
}
