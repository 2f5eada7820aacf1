package torvito.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import torvito.core.App;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.moo.booster.thor.R;

import moo.locker.Locker;

/**
 * Settings opened from the profile menu: the lock screen switch (pref "setting_enable_lockscreen",
 * which ProfileActivity reads), the lock screen security type, which the Locker module's dialogs
 * set, the privacy policy and logout. Logout is done by ProfileFragment on the local broadcast
 * "setting_activit_logout".
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, Locker.PermissionListener, Locker.OnPinListener {
    private SharedPreferencesUtil prefs;
    private SwitchCompat lockscreenSwitch;
    private View securityContainer;
    private TextView securityDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.settings);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        prefs = new SharedPreferencesUtil(this);

        lockscreenSwitch = findViewById(R.id.setting_lockscreen_switch);
        securityContainer = findViewById(R.id.setting_security_type);
        securityDesc = findViewById(R.id.setting_security_type_desc);

        // The lock screen rows show only where ProfileActivity would run the lock screen.
        if (!Utils.isLockscreenAvailable(getApplicationContext())) {
            findViewById(R.id.setting_lockscreen).setVisibility(View.GONE);
        }

        lockscreenSwitch.setChecked(prefs.getBoolean("setting_enable_lockscreen", false));
        lockscreenSwitch.setOnCheckedChangeListener(this);
        findViewById(R.id.setting_lockscreen_enable_container).setOnClickListener(this);
        securityContainer.setOnClickListener(this);
        findViewById(R.id.settings_privacy_policy).setOnClickListener(this);
        findViewById(R.id.settings_logout).setOnClickListener(this);

        ((TextView) findViewById(R.id.setting_about_version)).setText(Utils.getVersionNameAndCode());
    }

    @Override
    protected void onResume() {
        super.onResume();
        showSecurityType();
    }

    private void showSecurityType() {
        securityContainer.setEnabled(lockscreenSwitch.isChecked());
        securityDesc.setText(App.getLocker().getSecurityType(this));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.setting_lockscreen_enable_container) {
            lockscreenSwitch.toggle();
        } else if (id == R.id.setting_security_type) {
            Locker.validateSecurity(this, getSupportFragmentManager(), this);
        } else if (id == R.id.settings_privacy_policy) {
            Utils.openPrivacyPolicy();
        } else if (id == R.id.settings_logout) {
            new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog))
                    .setTitle(R.string.logout_title)
                    .setMessage(R.string.logout_message)
                    .setPositiveButton(R.string.logout, (dialog, which) -> {
                        LocalBroadcastManager.getInstance(getApplicationContext())
                                .sendBroadcast(new Intent("setting_activit_logout"));
                        finish();
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        prefs.putBoolean("setting_enable_lockscreen", isChecked);
        if (isChecked) {
            // The Locker's permission dialog and chain end in onPermissionSuccess or
            // onPermissionError below.
            Locker.openPermissionDialog(this, false);
        } else {
            Locker.stopLockscreen(this);
        }
        showSecurityType();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Locker.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Locker.activityResult(requestCode, resultCode, data, this);
    }

    @Override
    public void onPermissionSuccess() {
        prefs.putBoolean("setting_enable_lockscreen", true);
    }

    @Override
    public void onPermissionError() {
        prefs.putBoolean("setting_enable_lockscreen", false);
        // Turned off without running onCheckedChanged again.
        lockscreenSwitch.setOnCheckedChangeListener(null);
        lockscreenSwitch.setChecked(false);
        lockscreenSwitch.setOnCheckedChangeListener(this);
        showSecurityType();
    }

    @Override
    public void onPermissionDestroy() {
        onPermissionError();
    }

    @Override
    public void onValidateSuccess() {
        showSecurityType();
    }

    @Override
    public void onPinSuccessEnabled() {
        showSecurityType();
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
