/*
 * Shows a screen with three buttons, each opening a system or vendor settings screen, and a
 * toolbar "done" item that starts the lockscreen and closes this activity. onCreate inflates the
 * layout and looks up the buttons. onResume attaches this activity as their click listener and
 * onPause detaches it, so onClick only runs while the screen is in the foreground. Every launch is
 * wrapped in a try block, so a missing target screen does not crash the activity.
 */
package moo.locker.activity;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import common.R;

import moo.locker.receiver.LockscreenReceiver;
import moo.locker.util.ResourcesUtil;
import moo.locker.util.Utils;

public class PermissionActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Kept as fields so onPause and onResume can detach and re-attach the click listener without
	 * looking the views up again.
	 */
	private Button mStep1Button;
	private Button mStep2Button;
	private Button mStep3Button;

	@Override
	public void onClick(View v) {

		// Opens a security-center permission screen by explicit package and class, passing this
		// app's id as "extra_pkgname"; any exception is caught and only its stack trace is
		// printed.
		if (v.getId() == R.id.step1_button) {

			final Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR_PRIVATE");
			try {
				intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.SettingsAcitivty");
				intent.putExtra("extra_pkgname", Utils.getAppId(getApplicationContext()));
				startActivity(intent);
			}
			catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		else if (v.getId() == R.id.step2_button) {

			// The launch goes through the application context, not the activity, which is why
			// FLAG_ACTIVITY_NEW_TASK is set; only ActivityNotFoundException is caught here.
			try {
				Intent zIntent = new Intent("miui.intent.action.APP_PERM_EDITOR_PRIVATE");
				ComponentName componentName = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
				zIntent.setComponent(componentName);
				zIntent.putExtra("extra_pkgname", Utils.getAppId());
				zIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplicationContext().startActivity(zIntent);
			}
			catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
		else if (v.getId() == R.id.step3_button) {

			// Opens the system screen for setting a new screen-lock password; if no activity
			// handles it, the tap silently does nothing.
			try {
				startActivity(new Intent("android.app.action.SET_NEW_PASSWORD"));
			}
			catch (ActivityNotFoundException e) {

			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_permission_xiaomi);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// ResourcesUtil is initialised with this activity before the title and colour lookups on
		// the next lines use it.
		ResourcesUtil.init(this);
		toolbar.setTitle(ResourcesUtil.getString(R.string.xiaomi_permission_toolbar_title));
		toolbar.setTitleTextColor(ResourcesUtil.getColor(R.color.primary));
		setSupportActionBar(toolbar);

		// Listeners are not attached here; onResume does that, and it always runs after onCreate.
		mStep1Button = (Button) findViewById(R.id.step1_button);
		mStep2Button = (Button) findViewById(R.id.step2_button);
		mStep3Button = (Button) findViewById(R.id.step3_button);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_permission, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The "done" item starts the lockscreen and finishes this activity; any other item is
		// passed to the default handling.
		if (item.getItemId() == R.id.menu_permission_done) {

			LockscreenReceiver.startLockscreen(this);

			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {

		super.onPause();

		// Listeners are detached while paused, so taps made then are ignored until onResume
		// attaches them again.
		mStep1Button.setOnClickListener(null);
		mStep2Button.setOnClickListener(null);
		mStep3Button.setOnClickListener(null);
	}

	@Override
	protected void onResume() {

		super.onResume();

		// Re-attaches this activity as the single listener that onClick dispatches on by view id.
		mStep1Button.setOnClickListener(this);
		mStep2Button.setOnClickListener(this);
		mStep3Button.setOnClickListener(this);

	}
}
