package torvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import com.galrovan.library.api.VideoService;
import com.synevik.library.SyneVikTest;
import com.synevik.library.core.SyneVik;
import com.synevik.library.di.AppModules;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import stubserver.ChatServer;
import torvito.activity.ProfileActivity;
import torvito.backend.LoginBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.LoginResponse;
import torvito.util.Utils;

/** The app's support entry opens the chat for a member whose profile says synevik. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = AppTestSupport.ShadowWebViewNoState.class)
public class SupportChatTest {

    private ChatServer chat;

    @After
    public void stop() {
        AppModules.setServerUrl(null);
        VideoService.setEndpointOverride(null);
        chat.stop();
        SyneVikTest.resetLibrary();
    }

    @Test
    public void supportOpensTheChatWhenTheProfileSaysSynevik() throws Exception {
        AppTestSupport.server();
        SyneVikTest.resetLibrary();
        chat = ChatServer.start();
        AppModules.setServerUrl(chat.url());
        VideoService.setEndpointOverride(chat.url() + "oembed");
        Application app = RuntimeEnvironment.getApplication();
        Bundle ann = new Bundle();
        ann.putString("from", "facebook");
        ann.putString("id", "100077001");
        ann.putString("access_token", "token-ann");
        assertTrue(((LoginResponse) new LoginBackend().loginOrRegister(ann).getPayload()).success);
        ProfileBackend.setLoggedIn(true);

        // the profile (synevik: true) hands the member to the chat library
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        AppTestSupport.runUntil(() -> chat.deviceCount() == 1 && SyneVik.getUser() != null);
        assertEquals("Ann Lee", SyneVik.getUser().getName());

        Utils.openSupportChat(profile);
        String chatScreen = "com.synevik.library.ui.screens.main.SyneVikMainActivity";
        List<String> started = new ArrayList<>();
        AppTestSupport.runUntil(() -> {
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                started.add(intent.getComponent() == null ? intent.toString() : intent.getComponent().getClassName());
            }
            return started.contains(chatScreen);
        });
        assertTrue("the chat screen opens: " + started, started.contains(chatScreen));
    }
}
