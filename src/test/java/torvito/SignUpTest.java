package torvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.accountkit.AccountKit;
import com.facebook.login.LoginManager;
import com.google.android.material.R.id;
import com.moo.booster.thor.R;
import com.orm.SugarRecord;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

import stubserver.RewardsServer;
import torvito.activity.LoginActivity;
import torvito.activity.PhoneVerificationActivity;
import torvito.activity.ProfileActivity;
import torvito.backend.ProfileBackend;
import torvito.database.MemberTable;
import torvito.util.Utils;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SignUpTest {

    private RewardsServer server;
    private Application app;

    @Before
    public void start() throws Exception {
        server = AppTestSupport.server();
        app = RuntimeEnvironment.getApplication();
        // a device has an Android id (Robolectric's has none)
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d5e6f");
        // the start-up gate was passed on an earlier launch
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Opens the login page, signs in with the phone (PhoneVerificationActivity + SmsSentFragment, the
     * sign-in stand-in sending code 481516) and hands the number back to LoginActivity.
     */
    private LoginActivity signUpByPhone(String countryCode, String number) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppTestSupport.runUntil(() -> login.findViewById(R.id.btn_mobile_number) != null);
        login.findViewById(R.id.btn_mobile_number).performClick();
        Intent request = shadowOf(login).getNextStartedActivity();
        assertEquals(PhoneVerificationActivity.class.getName(), request.getComponent().getClassName());

        AccountKit.setVerificationCode("481516");
        PhoneVerificationActivity phone = Robolectric.buildActivity(PhoneVerificationActivity.class, request).setup().get();
        ((EditText) phone.findViewById(R.id.country_code)).setText(countryCode);
        ((EditText) phone.findViewById(R.id.phoneNumber)).setText(number);
        phone.findViewById(R.id.phoneNumberNextButton).performClick();
        AppTestSupport.runUntil(() -> phone.findViewById(R.id.code_container) != null);
        LinearLayout code = phone.findViewById(R.id.code_container);
        for (int i = 0; i < code.getChildCount(); i++) {
            ((EditText) code.getChildAt(i)).setText(String.valueOf("481516".charAt(i)));
        }
        phone.findViewById(R.id.codeButton).performClick();
        AppTestSupport.runUntil(phone::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(phone).getResultCode());

        shadowOf(login).receiveResult(request, Activity.RESULT_OK, shadowOf(phone).getResultIntent());
        return login;
    }

    /**
     * A new member signs up with the phone: the login finds no member, so LoginActivity
     * registers one with the backend, binds it to the device (MemberTable) and opens the profile.
     */
    @Test
    public void phoneSignUpRegistersMemberAndOpensProfile() throws Exception {
        signUpByPhone("60", "177001234");
        AppTestSupport.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent profile = shadowOf(app).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        RewardsServer.Member member = server.members().get(server.members().size() - 1);
        assertEquals("+60177001234", member.phone);
        assertEquals(Utils.getAndroidId(), member.udid);
        MemberTable bound = SugarRecord.findById(MemberTable.class, 1);
        assertEquals(member.id, bound.getMid());
        assertEquals(Utils.getAndroidId(), bound.getDeviceId());
        assertTrue(ProfileBackend.isLoggedIn());
        Map<String, String> register = AppTestSupport.lastRequest(server, "op", "reg");
        assertEquals("ak", register.get("rt"));
    }

    /** A banned member's sign-in shows the backend's reason; nothing is registered or opened. */
    @Test
    public void bannedMemberIsToldWhy() throws Exception {
        int members = server.members().size();
        LoginActivity login = signUpByPhone("60", "123456789");
        AppTestSupport.runUntil(() -> login.findViewById(id.snackbar_text) != null);

        assertEquals("This account is suspended.", ((TextView) login.findViewById(id.snackbar_text)).getText().toString());
        assertEquals("accountkit", AppTestSupport.lastRequest(server, "op", "cr").get("sty"));
        assertEquals(members, server.members().size());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, SugarRecord.count(MemberTable.class));
    }

    /**
     * One account per device: with another member already bound to this device, a new sign-up is
     * registered by the backend but the app refuses it, says so and logs out.
     */
    @Test
    public void secondMemberOnSameDeviceIsRefused() throws Exception {
        MemberTable earlier = new MemberTable();
        earlier.setMid(7001);
        earlier.setDeviceId(Utils.getAndroidId());
        earlier.save();

        int before = server.requests().size();
        LoginActivity login = signUpByPhone("60", "177005678");
        AppTestSupport.runUntil(() -> AppTestSupport.lastIndex(server, "op", "lo") >= before);

        assertEquals("+60177005678", server.members().get(server.members().size() - 1).phone);

        assertNull(shadowOf(app).getNextStartedActivity());
        TextView snackbar = login.findViewById(id.snackbar_text);
        assertEquals(login.getString(R.string.banned_message), snackbar.getText().toString());
        assertEquals(1, SugarRecord.count(MemberTable.class));
        assertEquals(7001, SugarRecord.findById(MemberTable.class, 1).getMid());
    }

    /**
     * The Facebook route: the sign-in stand-in hands back a token, Facebook's Graph names its
     * account, and LoginActivity registers that new member (id, name, email) and opens the profile.
     */
    @Test
    @Config(shadows = AppTestSupport.ShadowGraphRequest.class)
    public void facebookSignUpRegistersTheGraphAccount() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppTestSupport.runUntil(() -> login.findViewById(R.id.btn_fb) != null);
        AccessToken token = new AccessToken("fb-token-8802", FacebookSdk.getApplicationId(), "100088002",
                null, null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        LoginManager.getInstance().setNextLoginResult(token, "Eve Lim", "eve@example.org");

        login.findViewById(R.id.btn_fb).performClick();
        AppTestSupport.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);

        assertEquals(ProfileActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        RewardsServer.Member member = server.members().get(server.members().size() - 1);
        assertEquals("100088002", member.facebookId);
        assertEquals("Eve Lim", member.name);
        assertEquals("eve@example.org", member.email);
        assertEquals("fb", AppTestSupport.lastRequest(server, "op", "reg").get("rt"));
        assertEquals(member.id, SugarRecord.findById(MemberTable.class, 1).getMid());
    }

    private static void enterInvitationCode(LoginActivity login, String code) {
        login.findViewById(R.id.invite_link).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.editText_invitation)).setText(code);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * An invitation code on the welcome page is checked with the backend: a wrong one is
     * refused with the backend's reason, a member's code is taken and shows who invited.
     */
    @Test
    public void invitationCodeIsCheckedOnTheWelcomePage() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppTestSupport.runUntil(() -> login.findViewById(R.id.invite_link) != null);

        enterInvitationCode(login, "NOPE42");
        AppTestSupport.runUntil(() -> login.findViewById(id.snackbar_text) != null);
        assertEquals("Invitation code NOPE42 is not valid.", ((TextView) login.findViewById(id.snackbar_text)).getText().toString());

        enterInvitationCode(login, "ANN7001");
        TextView referral = login.findViewById(R.id.welcome_message);
        AppTestSupport.runUntil(() -> referral.isShown());
        assertEquals("Invited by Ann Lee", referral.getText().toString());
        assertEquals(login.getString(R.string.welcome_invite_accepted), ((TextView) login.findViewById(R.id.invite_link)).getText().toString());
    }
}
