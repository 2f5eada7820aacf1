package com.synevik.library

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.synevik.library.chat.actions.ChatMessage
import com.synevik.library.chat.actions.MessageType
import com.synevik.library.chat.adapter.MessageListAdapter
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
import org.robolectric.shadows.ShadowToast
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.synevik.library.ui.screens.chat.adapter.holders.ImageMessageViewHolder
import com.synevik.library.utils.views.messages.MessageVideoView
import java.io.File
import java.net.URL
import org.robolectric.android.controller.ActivityController
import android.app.NotificationManager
import io.noties.markwon.core.spans.EmphasisSpan
import io.noties.markwon.core.spans.StrongEmphasisSpan
import android.text.Spanned
import android.text.style.ClickableSpan
import android.net.Uri
import com.google.firebase.messaging.RemoteMessage
import com.synevik.library.core.Callback
import com.synevik.library.core.options.HCOptions
import com.synevik.library.core.options.HCPreChatForm
import com.synevik.library.form.field.FormField
import stubserver.ChatServer
import com.galrovan.library.api.VideoService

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
        VideoService.endpointOverride = server.url() + "oembed"
        // As at app start: the library's own init provider, from the manifest, sets it up.
        Robolectric.setupContentProvider(SyneVikInitProvider::class.java, "com.moo.booster.thor.synevikinitprovider")
    }

    @After
    fun stopServer() {
        AppModules.serverUrl = null
        VideoService.endpointOverride = null
        server.stop()
        resetLibrary()
    }

    companion object {
        /**
         * The library lives in a static object, and the next test brings a new Application: the
         * library is set up anew there, as in a new process.
         */
        @JvmStatic
        fun resetLibrary() {
            val koinApp = SyneVik::class.java.getDeclaredField("koinApp").apply { isAccessible = true }
            (koinApp.get(null) as org.koin.core.KoinApplication?)?.close()
            for (field in listOf("router", "koinApp")) {
                SyneVik::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
            }
        }
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            assertTrue("timed out waiting for $what; server saw ${server.requests()}", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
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

    @Test
    fun eachShowChatScreenCallerHearsTheChatOpen() {
        initializeAsTheApp()
        val heard = mutableListOf<String>()
        for (caller in listOf("first", "second")) {
            SyneVik.showChatScreen(null, object : Callback<Any?>() {
                override fun onSuccess(result: Any?) { heard += caller }
            })
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf("first", "second"), heard)
    }

    /** The chat screen as SyneVik.showChatScreen opens it, with its ChatFragment */
    private fun openChatScreen(): ChatFragment {
        SyneVik.showChatScreen(context)
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        screen = Robolectric.buildActivity(SyneVikMainActivity::class.java, started).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return screen.get().supportFragmentManager.findFragmentByTag("HcChatFragment") as ChatFragment
    }

    private lateinit var screen: ActivityController<SyneVikMainActivity>

    /** The texts that the view and its children show */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The view measured and laid out on a phone's screen, so that lists bind their rows */
    private fun laidOut(view: View): View {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        view.layout(0, 0, 1080, view.measuredHeight)
        return view
    }

    private fun shown(chat: ChatFragment, id: Int): List<String> = texts(laidOut(chat.requireView().findViewById(id)))

    /** Types the text into the chat's input field and sends it with the send button */
    private fun send(chat: ChatFragment, text: String) {
        chat.requireView().findViewById<EditText>(R.id.edtMsg).setText(text)
        sendButton(chat).performClick()
        waitFor("the message on the server") { server.chatIds().any { id -> server.messages(id).any { it.endsWith(": $text") } } }
        settle()
    }

    /**
     * Lets the server's answer to the customer's last message reach the screen before the agent
     * writes (LiveData delivers only the last of two quick posts).
     */
    private fun settle() {
        val end = System.currentTimeMillis() + 500
        waitFor("the screen to settle") { System.currentTimeMillis() > end }
    }

    private fun sendButton(chat: ChatFragment): View =
        listOf(R.id.btnSendIcon, R.id.btnSendText).map { chat.requireView().findViewById<View>(it) }.first { it.visibility == View.VISIBLE }

    /** The views of the type under the root */
    private inline fun <reified T : View> views(root: View): List<T> = allViews(root).filterIsInstance<T>()

    private fun allViews(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { allViews(root.getChildAt(it)) } else emptyList()

    /** Clicks the shown view (or its clickable parent) whose text is the text */
    private fun click(root: View, text: String) {
        views<TextView>(laidOut(root)).filter { it.isShown && it.text.toString() == text }
            .firstNotNullOf { generateSequence<View>(it) { view -> view.parent as? View }.firstOrNull { view -> view.isClickable } }
            .performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialog(): View = org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView

    /** Opens the chat screen with [form], brings the team online and sends "Hello": the pre-chat form shows */
    private fun openPreChatForm(form: HCPreChatForm): Pair<ChatFragment, View> {
        SyneVik.showChatScreen(context, HCOptions.Builder().setPreChatForm(form).build())
        shadowOf(Looper.getMainLooper()).idle()
        val activity = Robolectric.buildActivity(SyneVikMainActivity::class.java,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup().get()
        val chat = activity.supportFragmentManager.findFragmentByTag("HcChatFragment") as ChatFragment
        // the team comes online while the chat screen listens
        waitFor("the team's socket") { server.subscriptions().any { it.endsWith("team_online.changed") } }
        server.setAgentOnline(11, true)
        waitFor("the team online") { SyneVik.koinApp.koin.get<LibraryFacade>().isTeamOnline() }

        chat.requireView().findViewById<EditText>(R.id.edtMsg).setText("Hello")
        sendButton(chat).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return chat to chat.childFragmentManager.findFragmentByTag("HCPreChatFragment")!!.requireView()
    }

    /** A first message from the customer opens a new chat; returns its id */
    private fun startChat(chat: ChatFragment, text: String): Int {
        send(chat, text)
        waitFor("the new chat") { server.chatIds().isNotEmpty() && server.messages(server.chatIds().last()).isNotEmpty() }
        val chatId = server.chatIds().last()
        waitFor("the chat's socket") { server.subscriptions().any { it.startsWith("message[") } && "typingInsight[YOUR_SYNEVIK_ORGANIZATION][$chatId]" in server.subscriptions() }
        return chatId
    }

    @Test
    fun customerSendsTextMessagesInANewChat() {
        initializeAsTheApp()
        val chat = openChatScreen()

        chat.requireView().findViewById<EditText>(R.id.edtMsg).setText("   ")
        assertTrue("a blank message can't be sent", !sendButton(chat).isEnabled)

        val chatId = startChat(chat, "Hi, my coins are missing")
        send(chat, "It was yesterday")
        waitFor("the second message") { server.messages(chatId).size == 2 }
        assertEquals(listOf("customer: Hi, my coins are missing", "customer: It was yesterday"), server.messages(chatId))
        assertTrue(shown(chat, R.id.messages_list).containsAll(listOf("Hi, my coins are missing", "It was yesterday")))
    }

    @Test
    fun agentAnswersTypesAndGoesOnlineOverTheSocket() {
        initializeAsTheApp()
        val chat = openChatScreen()
        val chatId = startChat(chat, "Hello?")

        server.setAgentOnline(11, false)
        waitFor("the team offline") { "offline" in shown(chat, R.id.toolbar_view) }
        server.setAgentOnline(11, true)
        waitFor("the team online") { "online" in shown(chat, R.id.toolbar_view) }
        server.type(chatId, "Let me check")
        waitFor("the typing status") { shown(chat, R.id.toolbar_view).any { it.contains("typing") } }
        server.answer(chatId, "Found them")
        waitFor("the answer") { "Found them" in shown(chat, R.id.messages_list) }
        server.answer(chatId, "They are back")
        waitFor("the second answer") { "They are back" in shown(chat, R.id.messages_list) }
        assertTrue(shown(chat, R.id.toolbar_view).contains("Ann Lee"))
    }

    @Test
    fun preChatFormAsksForItsRequiredFieldsAndTheWelcomeFormWaitsForTheAgent() {
        initializeAsTheApp()
        val form = HCPreChatForm.Builder()
            .withField(FormField("Name", "name", true, android.text.InputType.TYPE_CLASS_TEXT, null))
            .withField(FormField("Email", "email", true, android.text.InputType.TYPE_CLASS_TEXT, ".+@.+"))
            .build()
        val (chat, preChat) = openPreChatForm(form)
        val (name, email) = views<EditText>(laidOut(preChat))
        name.setText("Bo Lin")
        click(preChat, "Start chat")
        assertTrue(context.getString(R.string.hc_pre_chat_error_required, "Email") in views<TextView>(ShadowToast.getLatestToast().view!!).map { it.text.toString() })
        assertTrue(server.chatIds().isEmpty())

        email.setText("bo@example.org")
        click(preChat, "Start chat")
        waitFor("the chat") { server.chatIds().isNotEmpty() }
        val chatId = server.chatIds()[0]
        assertEquals(listOf("customer: Hello"), server.messages(chatId))
        assertEquals("Bo Lin", server.chat(chatId).getAsJsonObject("customer").get("name").asString)
        waitFor("the welcome form") { chat.childFragmentManager.findFragmentByTag("HCWelcomeFormFragment") != null }
        send(chat, "Are you there?")
        waitFor("the second message") { server.messages(chatId).size == 2 }

        server.answer(chatId, "Hi Bo")
        waitFor("the welcome form to go") { chat.childFragmentManager.findFragmentByTag("HCWelcomeFormFragment") == null }
        server.answer(chatId, "How can I help?")
        waitFor("the answers") { shown(chat, R.id.messages_list).containsAll(listOf("Hi Bo", "How can I help?")) }
    }

    /** The pre-chat form's department picker, as in a release build (agent logging off) */
    @Test
    fun preChatFormLetsTheCustomerPickADepartment() {
        initializeAsTheApp()
        val form = HCPreChatForm.Builder()
            .withField(FormField("Name", "name", true, android.text.InputType.TYPE_CLASS_TEXT, null))
            .build()
        val (_, preChat) = openPreChatForm(form)
        waitFor("the departments") { "GET /new-api/application/2/departments" in server.requests() }
        settle()
        click(preChat, context.getString(R.string.hc_department_picker_hint))
        click(dialog(), "Billing")
        views<EditText>(laidOut(preChat)).single().setText("Bo Lin")
        click(preChat, "Start chat")
        waitFor("the chat") { server.chatIds().isNotEmpty() }
    }

    /** Once the chat's messages are in, its loading indicator is hidden */
    @Test
    fun theChatsLoadingIndicatorGoesWhenItsMessagesAreIn() {
        initializeAsTheApp()
        val chat = openChatScreen()
        startChat(chat, "Hi")
        val placeholder = chat.requireView().findViewById<View>(R.id.place_holder)
        assertEquals(View.GONE, placeholder.findViewById<View>(R.id.progress_indicator).visibility)
    }

    @Test
    fun messagesShowMarkdownLinksAndEmoji() {
        initializeAsTheApp()
        val chat = openChatScreen()
        val chatId = startChat(chat, "**Coins** _missing_ :smile: see https://example.org/coins")
        server.answer(chatId, "Fixed :wink:")
        waitFor("the answer") { "Fixed \uD83D\uDE09" in shown(chat, R.id.messages_list) }

        val own = views<TextView>(laidOut(chat.requireView().findViewById(R.id.messages_list))).first { it.text.startsWith("Coins") }
        val text = own.text as Spanned
        assertEquals("Coins missing \uD83D\uDE04 see https://example.org/coins", text.toString())
        assertEquals(1, text.getSpans(0, 5, StrongEmphasisSpan::class.java).size)
        assertEquals(1, text.getSpans(6, 13, EmphasisSpan::class.java).size)
        text.getSpans(text.indexOf("https"), text.length, ClickableSpan::class.java).single().onClick(own)
        assertEquals("https://example.org/coins", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
    }

    @Test
    fun aMessageOlderThanTheNewestTakesItsPlaceByTime() {
        initializeAsTheApp()
        val chat = openChatScreen()
        startChat(chat, "Hello")
        val adapter = chat.requireView().findViewById<RecyclerView>(R.id.messages_list).adapter as MessageListAdapter
        adapter.addOrUpdateMessage(ChatMessage().apply { id = 999; text = "Earlier"; type = MessageType.TEXT_AGENT; timestamp = 1L })
        assertTrue("the older message is not shown as the newest", adapter.getFirstMessageId() != 999)
    }

    @Test
    fun customerRatesTheChatAndEndsItFromItsMenu() {
        initializeAsTheApp()
        val chat = openChatScreen()
        val chatId = startChat(chat, "Thanks!")
        server.answer(chatId, "You're welcome")
        server.askForRating(chatId)
        waitFor("the rating") { context.getString(R.string.hc_tech_chat_rated_great) in shown(chat, R.id.hc_additional_widgets_container) }
        click(chat.requireView(), context.getString(R.string.hc_tech_chat_rated_great))
        waitFor("the rating on the server") { server.chat(chatId).has("rating") }
        assertEquals(3, server.chat(chatId).get("rating").asInt)

        views<View>(laidOut(chat.requireView().findViewById(R.id.toolbar_view))).first { it.contentDescription == "More" }.performClick()
        click(dialog(), context.getString(R.string.hc_menu_end_chat))
        click(dialog(), context.getString(R.string.hc_end_chat_dialog_ok))
        waitFor("the chat to close") { !chat.requireView().findViewById<View>(R.id.edtMsg).isShown }
        assertEquals(5, server.chat(chatId).get("status").asInt)
    }

    /** The host's calls (ProfileFragment: updateUser, the unread count), events, closeChat and logout */
    @Test
    fun hostCallsReachTheChatService() {
        initializeAsTheApp()
        var user: HCUser? = null
        SyneVik.updateUser(HCUser.Builder().withUserId("7001").withName("Ann Lee").build(), object : Callback<HCUser>() {
            override fun onSuccess(result: HCUser) { user = result }
        })
        waitFor("the user") { user != null }
        val chat = openChatScreen()
        val chatId = startChat(chat, "Any news?")
        screen.pause()
        server.answer(chatId, "Yes")
        server.answer(chatId, "Your coins are back")
        var unread = -1
        SyneVik.getUnreadMessagesCount(object : Callback<Int>() {
            override fun onSuccess(result: Int) { unread = result }
        })
        waitFor("the unread count") { unread >= 0 }
        assertEquals(1, unread)

        var tracked: String? = null
        SyneVik.trackEvent("coins_checked", null, null, object : Callback<Any?>() {
            override fun onSuccess(result: Any?) { tracked = "sent" }
            override fun onError(message: String) { tracked = message }
        })
        waitFor("the event") { tracked != null }
        assertEquals("event coins_checked", server.tracked().single())

        screen.resume()
        shadowOf(Looper.getMainLooper()).idle()
        SyneVik.closeChat()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("the chat screen closes", screen.get().isFinishing)

        var loggedOut = false
        SyneVik.logout(object : Callback<Any?>() {
            override fun onSuccess(result: Any?) { loggedOut = true }
        })
        waitFor("the logout") { loggedOut }
        assertTrue("DELETE /new-api/customer/auth" in server.requests())
    }

    @Test
    fun pushNotifiesAndItsTapOpensTheChat() {
        initializeAsTheApp()
        val chatId = startChat(openChatScreen(), "Where are my coins?")
        screen.pause().stop().destroy()
        server.answer(chatId, "Found them :smile:")

        SyneVik.showNotification(RemoteMessage.Builder("synevik").addData("chatId", "$chatId")
            .addData("authorName", "Ann Lee").addData("text", "Found them :smile:").build())
        shadowOf(Looper.getMainLooper()).idle()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("Found them \uD83D\uDE04", shadowOf(notification).contentText)

        val tap = shadowOf(notification.contentIntent).savedIntent
        val chat = Robolectric.buildActivity(SyneVikMainActivity::class.java, tap).setup().get()
            .supportFragmentManager.findFragmentByTag("HcChatFragment") as ChatFragment
        waitFor("the chat's messages") { shown(chat, R.id.messages_list).containsAll(listOf("Where are my coins?", "Found them \uD83D\uDE04")) }
        send(chat, "Thanks")
        waitFor("the reply") { server.messages(chatId).last() == "customer: Thanks" }
    }

    @Test
    fun broadcastReportsItsOpeningItsLinkClickAndTheReply() {
        initializeAsTheApp()
        var user: HCUser? = null
        SyneVik.updateUser(HCUser.Builder().withUserId("7001").withName("Ann Lee").build(), object : Callback<HCUser>() {
            override fun onSuccess(result: HCUser) { user = result }
        })
        waitFor("the user") { user != null }
        val broadcastChat = server.sendBroadcast(server.customerIds()[0], "Double coins today: https://example.org/offer")

        SyneVik.showNotification(RemoteMessage.Builder("synevik").addData("chatId", "$broadcastChat").addData("isBroadcast", "true")
            .addData("authorName", "Ann Lee").addData("text", "Double coins today").build())
        shadowOf(Looper.getMainLooper()).idle()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val tap = shadowOf(shadowOf(manager).allNotifications.single().contentIntent).savedIntent
        val chat = Robolectric.buildActivity(SyneVikMainActivity::class.java, tap).setup().get()
            .supportFragmentManager.findFragmentByTag("HcChatFragment") as ChatFragment
        waitFor("the broadcast opened") { "opened manual 1" in server.tracked() }

        val message = views<TextView>(laidOut(chat.requireView().findViewById(R.id.messages_list))).first { it.text.startsWith("Double") }
        val link = (message.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single() }
        link.onClick(message)
        waitFor("the link's click") { "clicked manual 1" in server.tracked() }

        send(chat, "Count me in")
        waitFor("the reply") { "replied manual 1" in server.tracked() }
        assertEquals(listOf("agent: Double coins today: https://example.org/offer", "customer: Count me in"),
            server.messages(server.chatIds().last()))
    }

    @Test
    fun imagesGoUpAndComeDownAsAttachments() {
        initializeAsTheApp()
        val chat = openChatScreen()
        val chatId = startChat(chat, "Here is my proof")
        val proof = File(context.cacheDir, "proof.png")
        proof.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // the picker's result, as the photo picker hands it back
        chat.onActivityResult(233, Activity.RESULT_OK, Intent().putStringArrayListExtra("SELECTED_PHOTOS", arrayListOf(proof.path)))
        waitFor("the upload and its message") { server.messages(chatId).size == 2 }
        assertEquals("customer: proof.png", server.messages(chatId)[1])
        val uploaded = server.chat(chatId).getAsJsonObject("lastMessage").getAsJsonObject("file").get("cdn_name").asString
        assertTrue(proof.readBytes().contentEquals(URL(uploaded).readBytes()))
        // a picture shared from another app comes as a content uri, with no file behind it
        val shared = Uri.parse("content://com.example.gallery/photos/7")
        shadowOf(context.contentResolver).registerInputStream(shared, proof.inputStream())
        SyneVik.koinApp.koin.get<LibraryFacade>().messagesSender.sendUri(chatId, shared)
        waitFor("the shared picture") { server.messages(chatId).size == 3 }
        val sharedUpload = server.chat(chatId).getAsJsonObject("lastMessage").getAsJsonObject("file").get("cdn_name").asString
        assertTrue(proof.readBytes().contentEquals(URL(sharedUpload).readBytes()))

        settle()
        server.answer(chatId, "Thanks, here is your receipt")
        waitFor("the answer") { "Thanks, here is your receipt" in shown(chat, R.id.messages_list) }
        server.answerWithImage(chatId, "receipt.png")
        val list = chat.requireView().findViewById<RecyclerView>(R.id.messages_list)
        waitFor("the agent's image") { laidOut(list).let { list.findViewHolderForAdapterPosition(0) is ImageMessageViewHolder } }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        click(dialog(), context.getString(R.string.hc_share))
        val downloads = shadowOf(context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(server.chat(chatId).getAsJsonObject("lastMessage").getAsJsonObject("file").get("cdn_name").asString,
            shadowOf(downloads.getRequest(downloads.requestCount - 1L)).uri.toString())

        // video links: their previews show the videos' titles (oEmbed); one that the host doesn't hold shows 404
        server.answer(chatId, "https://www.youtube.com/watch?v=c0insBack1")
        waitFor("the first video's title") { "Where your coins go" in shown(chat, R.id.messages_list) }
        server.answer(chatId, "https://vimeo.com/7600101")
        waitFor("the second video's title") { "Cashing out in three steps" in shown(chat, R.id.messages_list) }
        server.answer(chatId, "https://www.dailymotion.com/video/x0gone")
        val unknown = { views<MessageVideoView>(laidOut(list).let { list.findViewHolderForAdapterPosition(0)!!.itemView }).single() }
        waitFor("the not-found preview") { unknown().findViewById<ImageView>(R.id.hc_image).drawable is BitmapDrawable }
        assertEquals("", unknown().findViewById<TextView>(R.id.hc_text_url_preview_title).text.toString())
        // a rebound row looks its video up anew
        waitFor("the first video's title") { "Where your coins go" in shown(chat, R.id.messages_list) }
        click(list, "Where your coins go")
        assertTrue(texts(dialog()).containsAll(listOf("Where your coins go", "YouTube")))
    }
}
