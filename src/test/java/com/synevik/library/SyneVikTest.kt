package com.synevik.library

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.synevik.library.chat.fragment.ChatFragment
import com.synevik.library.core.SyneVik
import com.synevik.library.core.SyneVikInitProvider
import com.synevik.library.core.models.user.HCUser
import com.synevik.library.core.SyneVikSession
import com.synevik.library.data.LibraryFacade
import com.synevik.library.di.AppModules
import com.synevik.library.ui.screens.main.SyneVikMainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.Shadows.shadowOf
import stubserver.ChatServer

/**
 * The chat library as the app starts it: SyneVik.initialize with the app's arguments, against the
 * chat-server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
// The app (torvito.core.App) initializes the library in its onCreate: the server is set before the
// Application is created.
@LazyApplication(LazyLoad.ON)
class SyneVikTest {

    private lateinit var server: ChatServer
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        // an earlier test class's Application (torvito.core.App) may have set the library up already
        resetLibrary()
        server = ChatServer.start()
        AppModules.serverUrl = server.url()
        // As at app start: the library's own init provider, from the manifest, sets it up.
        Robolectric.setupContentProvider(SyneVikInitProvider::class.java, "com.moo.booster.thor.synevikinitprovider")
    }

    @After
    fun stopServer() {
        AppModules.serverUrl = null
        server.stop()
        resetLibrary()
    }

    /**
     * The library lives in a static object, and the next test brings a new Application: the
     * library is set up anew there, as in a new process.
     */
    private fun resetLibrary() {
        val koinApp = SyneVik::class.java.getDeclaredField("koinApp").apply { isAccessible = true }
        (koinApp.get(null) as org.koin.core.KoinApplication?)?.close()
        for (field in listOf("router", "koinApp")) {
            SyneVik::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            assertTrue("timed out waiting for $what; server saw ${server.requests()}", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * The app's own call: torvito.core.App.onCreate (the Application started in startServer)
     * initializes the library with its organization, app id, secret and options.
     */
    private fun initializeAsTheApp() {
        waitFor("the session to come up") { SyneVik.state == SyneVik.State.READY }
    }

    @Test
    fun initializeWithTheAppsArgumentsSetsTheLibraryUp() {
        initializeAsTheApp()

        val koin = SyneVik.koinApp.koin
        assertNotNull(koin.get<LibraryFacade>())
        assertNotNull(koin.get<SyneVikSession>())
        assertTrue("application settings fetched", "GET /api/v2/applications/2" in server.requests())

        val settings = context.getSharedPreferences("hc.sdk.settings", Context.MODE_PRIVATE).getString("options_data", null)
        assertTrue(settings.orEmpty().contains("\"Docs\""))

        // The profile screen then hands the signed-in member to the library.
        var updated: HCUser? = null
        SyneVik.updateUser(HCUser.Builder().withUserId("42").withName("Ann Lee").withEmail("ann@example.org").build(),
            object : com.synevik.library.core.Callback<HCUser>() {
                override fun onSuccess(result: HCUser) {
                    updated = result
                }
            })
        waitFor("the device registration") { updated != null }
        assertEquals("Ann Lee", SyneVik.user?.name)
        assertEquals(1, server.customerCount())
        assertEquals(1, server.deviceCount())
    }

    @Test
    fun showChatScreenOpensTheChatWithItsInputField() {
        initializeAsTheApp()

        SyneVik.showChatScreen(context)
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(SyneVikMainActivity::class.java.name, started.component?.className)

        val controller = org.robolectric.Robolectric.buildActivity(SyneVikMainActivity::class.java, started).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val chat = controller.get().supportFragmentManager.findFragmentByTag("HcChatFragment")
        assertTrue(chat is ChatFragment)
        val input = chat!!.requireView().findViewById<EditText>(R.id.edtMsg)
        assertTrue(input.isShown)
    }

    /** The chat screen as SyneVik.showChatScreen opens it, with its ChatFragment */
    private fun openChatScreen(): ChatFragment {
        SyneVik.showChatScreen(context)
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val activity = Robolectric.buildActivity(SyneVikMainActivity::class.java, started).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentByTag("HcChatFragment") as ChatFragment
    }

    /** The texts that the view and its children show */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun shown(chat: ChatFragment, id: Int): List<String> {
        val view = chat.requireView().findViewById<View>(id)
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
        return texts(view)
    }

    /** Types the text into the chat's input field and sends it with the send button */
    private fun send(chat: ChatFragment, text: String) {
        chat.requireView().findViewById<EditText>(R.id.edtMsg).setText(text)
        sendButton(chat).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun sendButton(chat: ChatFragment): View =
        listOf(R.id.btnSendIcon, R.id.btnSendText).map { chat.requireView().findViewById<View>(it) }.first { it.visibility == View.VISIBLE }

    @Test
    fun customerAndAgentExchangeMessagesInANewChat() {
        initializeAsTheApp()
        val chat = openChatScreen()

        // a blank message can't be sent
        chat.requireView().findViewById<EditText>(R.id.edtMsg).setText("   ")
        assertTrue(!sendButton(chat).isEnabled)

        send(chat, "Hi, my coins are missing")
        waitFor("the new chat") { server.chatIds().size == 1 }
        val chatId = server.chatIds()[0]
        waitFor("the chat to open on the screen") { "POST /new-api/customer/chat" in server.requests() }
        send(chat, "It was yesterday")
        waitFor("the second message") { server.messages(chatId).size == 2 }

        // the agent: online, typing, two answers, over the socket
        waitFor("the chat's socket") { server.subscriptions().any { it.startsWith("message[") } }
        server.type(chatId, "Let me check")
        waitFor("the typing status") { shown(chat, R.id.toolbar_view).any { it.contains("typing") } }
        server.answer(chatId, "Found them")
        waitFor("the answer") { "Found them" in shown(chat, R.id.messages_list) }
        server.answer(chatId, "They are back")
        waitFor("the second answer") { "They are back" in shown(chat, R.id.messages_list) }
        assertEquals(listOf("customer: Hi, my coins are missing", "customer: It was yesterday",
            "agent: Found them", "agent: They are back"), server.messages(chatId))
        assertTrue(shown(chat, R.id.messages_list).containsAll(listOf("Hi, my coins are missing", "It was yesterday")))
        assertTrue(shown(chat, R.id.toolbar_view).contains("Ann Lee"))
    }
}
