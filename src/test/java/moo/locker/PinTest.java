package moo.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import common.R;

import java.util.List;

import moo.locker.activity.LockScreenActivity;
import moo.locker.backend.SharedBackend;
import moo.locker.core.App;
import moo.locker.database.SharedTable;
import moo.locker.enums.KeyboardButtonEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import torvito.core.MCrypt;

@RunWith(RobolectricTestRunner.class)
public class PinTest {

    /** Enables the lock screen and picks PIN in the security dialog: the PIN dialog's view */
    private static View choosePin(Locker locker, AppCompatActivity host) throws Exception {
        Locker.enableLockscreen(host);
        locker.getSecurityType(host);
        Locker.validateSecurity(host, host.getSupportFragmentManager(), null);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        chooser.getListView().performItemClick(chooser.getListView().getChildAt(1), 1, 1);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LockerTestSupport.runUntil(() -> host.getSupportFragmentManager().findFragmentByTag("pin_dialog") != null);
        return ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag("pin_dialog")).getView();
    }

    private static void type(View keyboardHolder, String digits) {
        for (char c : digits.toCharArray()) {
            keyboardHolder.findViewWithTag(KeyboardButtonEnum.valueOf("BUTTON_" + c)).performClick();
        }
    }

    /**
     * A PIN chosen in Locker's security dialog is stored MCrypt-encrypted in the shared table,
     * and the lock screen's security page refuses another PIN and unlocks with it.
     */
    @Test
    public void pinSetInSecurityDialogGuardsTheLockScreen() throws Exception {
        Locker locker = LockerTestSupport.wiredLocker();
        Application app = RuntimeEnvironment.getApplication();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Locker.enableLockscreen(host);

        // the settings screen shows the current type, then lets the user change it
        assertEquals("None", locker.getSecurityType(host));
        final boolean[] enabled = {false};
        Locker.validateSecurity(host, host.getSupportFragmentManager(), new Locker.OnPinListener() {
            @Override
            public void onValidateSuccess() {
            }

            @Override
            public void onPinSuccessEnabled() {
                enabled[0] = true;
            }
        });
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView types = chooser.getListView();
        types.performItemClick(types.getChildAt(1), 1, 1);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LockerTestSupport.runUntil(() -> host.getSupportFragmentManager().findFragmentByTag("pin_dialog") != null);

        DialogFragment pinDialog = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("pin_dialog");
        assertNotNull(pinDialog);
        View pinView = pinDialog.getView();
        type(pinView, "2580");
        type(pinView, "2580");
        LockerTestSupport.runUntil(() -> enabled[0]);
        assertTrue(enabled[0]);

        List<SharedTable> rows = App.getDaoSession(app).getSharedTableDao().loadAll();
        assertEquals(1, rows.size());
        assertEquals(1, rows.get(0).getLockscreenSecurityType());
        String stored = rows.get(0).getPinPassword();
        assertNotEquals("2580", stored);
        assertEquals(MCrypt.toHex(new MCrypt().encrypt("2580")), stored);
        assertEquals("PIN", locker.getSecurityType(host));

        // the lock screen's third page is now the PIN page
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class,
                new Intent(app, LockScreenActivity.class)).setup().get();
        ViewPager pager = LockerTestSupport.findInWindows(lock, R.id.lockscreen_viewpager);
        pager.setCurrentItem(2);
        LockerTestSupport.runUntil(() -> pager.getCurrentItem() == 2);
        View securityPage = pager.findViewWithTag("lockscreen2");
        TextView tutorial = securityPage.findViewById(R.id.pin_tutorial);

        type(securityPage, "1111");
        assertFalse(lock.isFinishing());
        assertEquals("Wrong PIN, try again", tutorial.getText().toString());

        type(securityPage, "2580");
        assertTrue(lock.isFinishing());
    }

    /** With a PIN set, confirming an offer suggestion for an app not installed asks for the PIN first. */
    @Test
    public void offerSuggestionAsksForThePinBeforeUnlocking() throws Exception {
        LockerTestSupport.wiredLocker();
        Application app = RuntimeEnvironment.getApplication();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Locker.enableLockscreen(host);
        SharedBackend shared = new SharedBackend(app);
        shared.setLockscreenPin("2580");
        shared.setSecurityType(1);

        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class,
                new Intent(app, LockScreenActivity.class)).setup().get();
        lock.searchSuggestionOnClick("http://offer.example", "offer");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ViewPager pager = LockerTestSupport.findInWindows(lock, R.id.lockscreen_viewpager);
        LockerTestSupport.runUntil(() -> pager.getCurrentItem() == 2);
        assertFalse(lock.isFinishing());
        assertEquals(2, pager.getCurrentItem());

        type(pager.findViewWithTag("lockscreen2"), "2580");
        assertTrue(lock.isFinishing());
    }

    /** A confirmation that differs from the first entry stores no PIN and keeps "None". */
    @Test
    public void mismatchedConfirmationStoresNoPin() throws Exception {
        Locker locker = LockerTestSupport.wiredLocker();
        Application app = RuntimeEnvironment.getApplication();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        View pinView = choosePin(locker, host);

        type(pinView, "2580");
        type(pinView, "1470");

        assertEquals("Wrong PIN, try again", ((TextView) pinView.findViewById(R.id.pin_tutorial)).getText().toString());
        SharedTable row = App.getDaoSession(app).getSharedTableDao().loadAll().get(0);
        assertEquals("", row.getPinPassword());
        assertEquals(0, row.getLockscreenSecurityType());
        assertEquals("None", locker.getSecurityType(host));
    }

    /** The PIN keypad still answers after the screen is paused and resumed without being stopped. */
    @Test
    public void keypadAnswersAfterPauseAndResume() throws Exception {
        Locker locker = LockerTestSupport.wiredLocker();
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        AppCompatActivity host = controller.get();
        View pinView = choosePin(locker, host);

        controller.pause().resume();
        type(pinView, "2580");

        assertEquals("Enter the PIN again", ((TextView) pinView.findViewById(R.id.pin_tutorial)).getText().toString());
    }

    /** With a fingerprint enrolled, the PIN checks also listen to the sensor; the right PIN lets the sensor go. */
    @Test
    public void rightPinLetsTheFingerprintSensorGo() throws Exception {
        LockerTestSupport.wiredLocker();
        Application app = RuntimeEnvironment.getApplication();
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Locker.enableLockscreen(host);
        SharedBackend shared = new SharedBackend(app);
        shared.setLockscreenPin("2580");
        shared.setSecurityType(1);

        Locker.validateSecurity(host, host.getSupportFragmentManager(), null);
        LockerTestSupport.runUntil(() -> host.getSupportFragmentManager().findFragmentByTag("pin_dialog") != null);
        View pinView = ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag("pin_dialog")).getView();
        assertEquals(View.VISIBLE, pinView.findViewById(R.id.pin_code_fingerprint_imageview).getVisibility());
        type(pinView, "2580");
        LockerTestSupport.runUntil(() -> host.getSupportFragmentManager().findFragmentByTag("pin_dialog") == null);

        IllegalStateException noRequest = assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);
        assertEquals("No active fingerprint authentication request.", noRequest.getMessage());

        // the lock screen's PIN page listens too, and lets the sensor go when the unlock takes its view down
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class,
                new Intent(app, LockScreenActivity.class)).setup().get();
        ViewPager pager = LockerTestSupport.findInWindows(lock, R.id.lockscreen_viewpager);
        pager.setCurrentItem(2);
        LockerTestSupport.runUntil(() -> pager.getCurrentItem() == 2);
        type(pager.findViewWithTag("lockscreen2"), "2580");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pager.isAttachedToWindow());
        assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);
    }
}
