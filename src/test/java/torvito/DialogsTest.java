package torvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.moo.booster.thor.R;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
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
import torvito.activity.EmbedVideoActivity;
import torvito.activity.LoginActivity;
import torvito.activity.ProfileActivity;
import torvito.activity.WebviewActivity;
import torvito.dialog.DebugDialog;
import torvito.dialog.DialogTemplate;
import torvito.dialog.MooDialog;
import torvito.dialog.PlayDialog;
import torvito.fragment.ProfileRedeemTabFragment;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = ShadowPageWebView.class)
public class DialogsTest {

    @After
    public void settle() throws Exception {
        new PagesTest().settle();
    }

    private static String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * An opened cashout push shows its proof over the hub (MooDialog) with the referral gems
     * (5 a step, 3 steps) and the earnings of the member's profile; a promotion push opens the
     * invite card (PromotionFragment) with the same figures, whose button shares the invite.
     */
    @Test
    public void cashoutAndPromotionPushesShowTheirCards() throws Exception {
        RewardsServer server = AppTestSupport.server();
        RewardsServer.Member member = AppTestSupport.signUp(server, "100088022");
        ProfileActivity hub = Robolectric.buildActivity(ProfileActivity.class, PagesTest.push(new JSONObject()
                .put("cashout_image", server.url() + "/img/proof.png").put("cashout_name", "Ann").put("cashout_coins", "500"))).setup().get();
        AppTestSupport.runUntil(() -> hub.getSupportFragmentManager().findFragmentByTag("cashout_proof_dialog") != null);
        MooDialog proof = (MooDialog) hub.getSupportFragmentManager().findFragmentByTag("cashout_proof_dialog");
        assertEquals("Ann just redeemed 500 coins! Invite friends to earn 15 gems each. You have earned 0 coins so far.",
                text(proof.getDialog(), R.id.content));

        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class, PagesTest.push(new JSONObject().put("promote_type", "invite"))).setup().get();
        WebviewActivity card = PagesTest.next(again, WebviewActivity.class).get();
        assertEquals("Earn 15 gems for every friend. You have earned 0 coins so far.", ((TextView) card.findViewById(R.id.content)).getText().toString());
        card.findViewById(R.id.button).performClick();
        Intent share = shadowOf(card).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(member.inviteCode));
        assertTrue(card.isFinishing());
    }

    /**
     * On the hub, the coin icon opens the debug dialog and the coin count the video; a page
     * out of gems, for a member with too few coins for a draw, offers a video and, with none to be
     * had, the play dialog (PlayDialog), which leads to the blog; a page's dialog (DialogTemplate)
     * shows once for its type and hands its button's callback to the page.
     */
    @Test
    public void hubAndPageDialogs() throws Exception {
        RewardsServer server = AppTestSupport.server();
        // a member who has spent the coins
        AppTestSupport.signUp(server, "100088122").coin = 0;
        ProfileActivity hub = AppTestSupport.openHub();
        hub.findViewById(R.id.coin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(hub.getSupportFragmentManager().findFragmentByTag("profile_tag").getChildFragmentManager().findFragmentByTag("debug") instanceof DebugDialog);
        hub.findViewById(R.id.profile_point).performClick();
        assertEquals(EmbedVideoActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());

        ShadowPageWebView redeem = PagesTest.loaded(AppTestSupport.tab(hub, ProfileRedeemTabFragment.class));
        redeem.call("redeem", "noGem", 0);
        AppTestSupport.runUntil(() -> hub.getSupportFragmentManager().findFragmentByTag("play_dialog") != null);
        PlayDialog play = (PlayDialog) hub.getSupportFragmentManager().findFragmentByTag("play_dialog");
        assertEquals(hub.getString(R.string.play_dialog_content), text(play.getDialog(), R.id.content));
        play.getDialog().findViewById(R.id.learn_button).performClick();
        assertTrue(shadowOf(hub).getNextStartedActivity().getStringExtra("tracking_url").contains("/blog/"));

        String tip = "{\"title\":\"Weekly tip\",\"content\":\"Invite a friend\",\"buttons\":[{\"name\":\"Share\",\"type\":\"share\",\"message\":\"Join me\",\"callback\":\"shared()\"}]}";
        redeem.call("redeem", "showDialog", "weekly_tip", tip);
        shadowOf(Looper.getMainLooper()).idle();
        DialogTemplate template = (DialogTemplate) hub.getSupportFragmentManager().findFragmentByTag("dialog_template");
        assertEquals("Weekly tip", text(template.getDialog(), R.id.title));
        ((ViewGroup) template.getDialog().findViewById(R.id.buttons)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("shared()"), redeem.scripts());
        redeem.call("redeem", "showDialog", "weekly_tip", tip);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(hub.getSupportFragmentManager().findFragmentByTag("dialog_template"));
    }

    /** A page's dialog whose button has no type still hands its callback to the page on a tap */
    @Test
    public void pageDialogButtonWithoutTypeHandsBackItsCallback() throws Exception {
        RewardsServer server = AppTestSupport.server();
        AppTestSupport.signUp(server, "100088123");
        ProfileActivity hub = AppTestSupport.openHub();
        ShadowPageWebView redeem = PagesTest.loaded(AppTestSupport.tab(hub, ProfileRedeemTabFragment.class));
        redeem.call("redeem", "showDialog", "weekly_note", "{\"title\":\"Weekly note\",\"buttons\":[{\"name\":\"OK\",\"callback\":\"seen()\"}]}");
        shadowOf(Looper.getMainLooper()).idle();
        DialogTemplate template = (DialogTemplate) hub.getSupportFragmentManager().findFragmentByTag("dialog_template");
        ((ViewGroup) template.getDialog().findViewById(R.id.buttons)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("seen()"), redeem.scripts());
    }

    /**
     * With a police notice the app opens on its cloaked page (FameIsPoliceFragment), where a
     * video to add must be given as a web address.
     */
    @Test
    public void policeNoticeOpensTheFamePage() throws Exception {
        RewardsServer server = AppTestSupport.server();
        Application app = RuntimeEnvironment.getApplication();
        JsonObject seeded = server.notice("com.moo.cash.dino");
        JsonObject police = seeded.deepCopy();
        police.addProperty("is_police", true);
        server.setNotice("com.moo.cash.dino", police);
        try {
            Robolectric.buildActivity(LoginActivity.class).setup();
            AppTestSupport.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
            WebviewActivity fame = Robolectric.buildActivity(WebviewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            fame.findViewById(R.id.add_video).performClick();
            AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
            add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Input must be valid network url.", PagesTest.snackbar(fame));
            fame.findViewById(R.id.add_video).performClick();
            add = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) add.findViewById(R.id.input)).setText("https://videos.example/v1");
            add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Your video will be added to the list shortly!", PagesTest.snackbar(fame));
        } finally {
            server.setNotice("com.moo.cash.dino", seeded);
        }
    }
}
