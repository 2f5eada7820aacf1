package torvito.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import torvito.fragment.SmsSentFragment;
import torvito.util.Utils;

import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.PhoneNumber;
import com.moo.booster.thor.R;

/**
 * Phone sign-in, started by LoginActivity for result 1002: the member enters a number, the sign-in
 * service sends a code, SmsSentFragment takes it, and a confirmed code returns RESULT_OK with the
 * number in "phone_number".
 */
public class PhoneVerificationActivity extends AppCompatActivity implements SmsSentFragment.Listener {
    private static final String SMS_TAG = "sms_sent";

    private View phoneEntry;
    private EditText countryCodeText;
    private EditText phoneNumberText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_verification);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.phone_verification_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        phoneEntry = findViewById(R.id.phone_title);
        countryCodeText = findViewById(R.id.country_code);
        phoneNumberText = findViewById(R.id.phoneNumber);
        findViewById(R.id.phoneNumberNextButton).setOnClickListener(v -> onNextClick());

        // After a configuration change the code page is restored without its listener.
        Fragment smsFragment = getSupportFragmentManager().findFragmentByTag(SMS_TAG);
        if (smsFragment instanceof SmsSentFragment) {
            ((SmsSentFragment) smsFragment).setListener(this);
            phoneEntry.setVisibility(View.GONE);
        }
    }

    private void onNextClick() {
        String countryCode = countryCodeText.getText().toString().replaceAll("[^0-9]", "");
        String number = phoneNumberText.getText().toString().replaceAll("[^0-9]", "");
        if (countryCode.isEmpty() || number.length() < 6) {
            Utils.showSnackbarWithColor(getString(R.string.phone_number_invalid), this, R.color.red);
            return;
        }
        sendCode(new PhoneNumber(countryCode, number));
    }

    private void sendCode(PhoneNumber phoneNumber) {
        AccountKit.sendCode(phoneNumber, new AccountKitCallback<PhoneNumber>() {
            @Override
            public void onSuccess(PhoneNumber sentTo) {
                if (!isFinishing()) {
                    showCodePage(sentTo);
                }
            }

            @Override
            public void onError(AccountKitError error) {
                Utils.showSnackbarWithColor(error.getUserFacingMessage(), PhoneVerificationActivity.this, R.color.red);
            }
        });
    }

    private void showCodePage(PhoneNumber phoneNumber) {
        // A resend keeps the page that is already showing.
        if (getSupportFragmentManager().findFragmentByTag(SMS_TAG) != null) {
            return;
        }
        phoneEntry.setVisibility(View.GONE);
        Bundle args = new Bundle();
        args.putString("sms_phone_number", phoneNumber.getRawPhoneNumber());
        SmsSentFragment fragment = SmsSentFragment.newInstance(args);
        fragment.setListener(this);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.placeholder, fragment, SMS_TAG)
                .commitAllowingStateLoss();
    }

    @Override
    public void onCodeEntered(String code) {
        AccountKit.confirmCode(code, new AccountKitCallback<Account>() {
            @Override
            public void onSuccess(Account account) {
                Intent data = new Intent();
                data.putExtra("phone_number", account.getPhoneNumber().getRawPhoneNumber());
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onError(AccountKitError error) {
                Utils.showSnackbarWithColor(getString(R.string.sms_code_invalid), PhoneVerificationActivity.this, R.color.red);
                Fragment smsFragment = getSupportFragmentManager().findFragmentByTag(SMS_TAG);
                if (smsFragment instanceof SmsSentFragment) {
                    ((SmsSentFragment) smsFragment).clearCodeFields();
                }
            }
        });
    }

    @Override
    public void onResendRequested(String phoneNumber) {
        String countryCode = countryCodeText.getText().toString().replaceAll("[^0-9]", "");
        String number = phoneNumberText.getText().toString().replaceAll("[^0-9]", "");
        sendCode(new PhoneNumber(countryCode, number));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
