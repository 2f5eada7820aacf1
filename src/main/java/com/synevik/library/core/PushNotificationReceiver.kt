/*
 * Turns an incoming broadcast carrying an HCPushDataModel into a per-chat inbox-style
 * notification. onReceive reads the push, reloads the theme from saved options, and on RESULT_OK
 * hands off to handlePush. handlePush appends the described message to a process-wide list for its
 * chat, then draws an avatar, either at once or after an asynchronous image load. Both avatar
 * paths end in showNotification, which builds the notification from the whole list and posts it
 * under the chat id, so each new message replaces that chat's previous notification. The theme
 * field must be set before the builders read it.
 */
package com.synevik.library.core

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.SparseArray

import androidx.core.app.NotificationCompat
import androidx.core.content.res.ResourcesCompat

import coil.Coil
import coil.request.LoadRequestBuilder
import coil.target.Target

import com.tornelin.widget.AvatarDrawable
import com.google.gson.GsonBuilder
import com.synevik.library.R
import com.synevik.library.core.options.HCOptions
import com.synevik.library.core.options.design.HCNotificationsTheme
import com.synevik.library.core.options.design.HCTheme
import com.synevik.library.helpers.describeAttachment
import com.synevik.library.helpers.firstLetter
import com.synevik.library.helpers.color
import com.synevik.library.repository.models.push.HCPushDataModel
import com.synevik.library.ui.screens.main.SyneVikMainActivity
import com.synevik.library.utils.gson.LowercaseEnumTypeAdapterFactory

class PushNotificationReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Shared by every receiver instance, since the companion lives as long as the process. It
         * is keyed by chat id, and each list grows with every push for that chat; nothing in this
         * class removes entries.
         */
        private val groupedMessages = SparseArray<ArrayList<MessageEntry>>()

        /**
         * Returns the live map itself, not a copy, so callers see and can change the accumulated
         * history.
         */
        fun getGroupedMessages(): SparseArray<ArrayList<MessageEntry>> {
            return groupedMessages
        }
    }

    class MessageEntry(
        authorName: String?,
        val text: String?
    )

    /**
     * Holds the default theme until onReceive replaces it with the one loaded from stored options;
     * the notification and avatar builders read this field.
     */
    private var theme: HCTheme = HCTheme.Builder(HCTheme.Type.DEFAULT).build()
    private lateinit var notificationManager: NotificationManager

    override fun onReceive(context: Context, intent: Intent) {
        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Result code of the ordered broadcast so far. A push is shown only when it equals
        // Activity.RESULT_OK; any other code drops it silently.
        val resultCode = getResultCode()
        val pushData = intent.getParcelableExtra<HCPushDataModel>("data")
        if (pushData != null) {
            // Reloaded for each push, so changes to the saved options apply from the next
            // notification on.
            theme = loadTheme(context)
            when (resultCode) {
                Activity.RESULT_OK -> handlePush(context, pushData)
            }
        }
    }

    private fun getNotificationsTheme(): HCNotificationsTheme {
        return theme.notifications
    }

    /**
     * Using the chat id as request code gives each chat its own PendingIntent. FLAG_UPDATE_CURRENT
     * refreshes its extras when the same chat notifies again.
     */
    private fun createContentIntent(context: Context, chatId: Int, isBroadcast: Boolean): PendingIntent {
        return PendingIntent.getActivity(
                context,
                chatId,
                createMainActivityIntent(context, chatId, isBroadcast),
                PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun handlePush(context: Context, pushData: HCPushDataModel) {
        val notificationsTheme = getNotificationsTheme()
        val chatID = pushData.chatId
        val fileType = pushData.fileType
        // Order of choice is channelTitleRes, then channelTitle, then the author's name. For
        // example, with neither theme title set, a push from Ana gets the title Ana.
        val title = when {
            notificationsTheme.channelTitleRes != null -> {
                context.getString(notificationsTheme.channelTitleRes!!)
            }
            notificationsTheme.channelTitle != null -> {
                notificationsTheme.channelTitle
            }
            else -> {
                pushData.authorName
            }
        }
        val pushText = pushData.text
        val description = describeAttachment(context, pushText, fileType)
        // A null description means the push is neither recorded nor shown.
        if (description != null) {
            // Appends to the chat's existing list or starts a new one. The same list object is
            // passed on, so this message is already counted in the notification.
            val groupedMessageList = groupedMessages.get(chatID) ?: arrayListOf()
            groupedMessageList.add(MessageEntry(pushData.authorName, description))
            groupedMessages.put(chatID, groupedMessageList)

            // With an avatar URL the notification is posted later from the image loader's
            // callback. Without one, a letter avatar in the push's color is drawn and shown at
            // once.
            if (pushData.avatar != null) {
                loadAvatarAndNotify(context, pushData, title, description, chatID, groupedMessageList)
            } else {
                val avatarFromText = pushData.authorName.firstLetter()
                val avatarBitmap = createAvatarBitmap(context, Color.parseColor(pushData.color),
                        avatarFromText, null)
                showNotification(context, avatarBitmap, title, description, chatID, pushData.isBroadcast, groupedMessageList, pushData.badge)
            }
        }
    }

    private fun loadAvatarAndNotify(
            context: Context,
            pushData: HCPushDataModel,
            title: String,
            description: String,
            chatID: Int,
            groupedMessageList: ArrayList<MessageEntry>
    ) {
        // Both callbacks post the notification. On failure it gets the letter placeholder alone;
        // on success the loaded image is drawn through the same avatar builder.
        val request = LoadRequestBuilder(context)
                .data(pushData.avatar)
                .target(object : Target {
                    override fun onError(drawable: Drawable?) {
                        val avatarFromText = pushData.authorName.firstLetter()
                        val avatarBitmap = createAvatarBitmap(context, Color.parseColor(pushData.color),
                                avatarFromText, null)
                        showNotification(context, avatarBitmap, title, description, chatID, pushData.isBroadcast, groupedMessageList, pushData.badge)
                    }

                    override fun onSuccess(result: Drawable) {
                        val avatarFromText = pushData.authorName.firstLetter()
                        val avatarBitmap = createAvatarBitmap(context, Color.parseColor(pushData.color),
                                avatarFromText, result)
                        showNotification(context, avatarBitmap, title, description, chatID, pushData.isBroadcast, groupedMessageList, pushData.badge)
                    }
                }).build()
        Coil.imageLoader(request.context).execute(request)
    }

    private fun showNotification(context: Context, avatar: Bitmap?, title: String, body: String, chatID: Int, isBroadcast: Boolean, groupedMessages: ArrayList<MessageEntry>, defaultBadge: Int) {
        val contentIntent = createContentIntent(context, chatID, isBroadcast)
        // The title gets the message count as a prefix; for example, three grouped messages from
        // Ana give (3) Ana.
        val notification = buildNotification(context, body, avatar, contentIntent,
                StringBuilder().append("(").append(groupedMessages.size).append(") ").append(title),
                groupedMessages, defaultBadge).build()

        // Posting under the chat id replaces any earlier notification for that chat instead of
        // adding another one.
        notificationManager.notify(chatID, notification)
    }

    private fun buildInboxStyle(messageEntries: ArrayList<MessageEntry>): NotificationCompat.InboxStyle {
        val inboxStyle = NotificationCompat.InboxStyle()
        // Adds one line per grouped message, in the order the messages were added.
        messageEntries.forEach {
            inboxStyle.addLine(it.text)
        }
        return inboxStyle
    }

    private fun createMainActivityIntent(context: Context, chatId: Int, isBroadcast: Boolean): Intent {
        val notificationIntent = SyneVikMainActivity.createIntent(context)
        notificationIntent.putExtra("id", chatId)
        notificationIntent.putExtra("isBroadcast", isBroadcast)

        // NEW_TASK is required to start an activity from a receiver's context. CLEAR_TOP removes
        // activities above an existing main activity instance.
        var flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        flags = flags or Intent.FLAG_ACTIVITY_NEW_TASK

        notificationIntent.flags = flags
        notificationIntent.action = Intent.ACTION_VIEW
        return notificationIntent
    }

    private fun buildNotification(context: Context, description: String, picture: Bitmap?, intent: PendingIntent, title: StringBuilder, messageEntries: ArrayList<MessageEntry>, defaultBadge: Int): NotificationCompat.Builder {
        val inboxStyle = buildInboxStyle(messageEntries)

        val notificationsTheme = getNotificationsTheme()
        with(inboxStyle) {
            setSummaryText(title)
        }

        // The push's badge value is kept only while no other notification is shown
        val badge = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // activeNotifications exists only from API 23, so older devices always get a badge of
            // 0.
            val isActive = notificationManager.activeNotifications.isNotEmpty()
            if (isActive) 0 else defaultBadge
        } else {
            0
        }

        // An app-wide custom main color takes precedence over the notifications theme color; gray
        // is used when neither is set.
        val color = when {
            theme.usesCustomMainColor() -> context.color(theme.mainColor)
            notificationsTheme.color != null -> notificationsTheme.color!!.toInt()
            else -> Color.GRAY
        }

        return NotificationCompat.Builder(context, "com.synevik.sdk.ANDROID.customer")
                .setContentTitle(title.toString())
                .setContentText(description)
                .setColor(color)
                .setSmallIcon(notificationsTheme.smallIcon)
                .setLargeIcon(picture)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .setStyle(inboxStyle)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
                .setNumber(badge)
                .setGroup("key")
    }

    private fun createAvatarBitmap(context: Context, color: Int, avatarFromText: String, drawable: Drawable?): Bitmap {
        // Draws on a fixed 100 by 100 ARGB bitmap; the letter's text size is a third of that size,
        // about 33 here.
        val px = 100
        val bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)
        val notificationsTheme = getNotificationsTheme()

        AvatarDrawable(AvatarDrawable.Builder().apply {
            setDrawable(drawable)
            setText(avatarFromText)
            setSize(px)

            // Placeholder colors from the theme override the defaults, which are white text on the
            // push's own color as background.
            val textColor = notificationsTheme.avatarTheme?.avatarPlaceholderTextColor?.run {
                context.color(this)
            } ?: Color.WHITE
            setTextColor(textColor)
            setTextSize(getSize() / 3 * 1f)
            setBorderColor(Color.WHITE)

            setBackgroundColor(notificationsTheme.avatarTheme?.avatarPlaceholderBackgroundColor?.run {
                context.color(this)
            } ?: color)

            setBorderWidth(0)
            setVolumetricType(AvatarDrawable.VolumetricType.PLACEHOLDER)
            setTypeface(ResourcesCompat.getFont(context, R.font.avenir_regular))
        }).draw(canvas)
        return bitmap
    }

    /**
     * Reads the options JSON saved under options_data. A missing value, a parse exception or
     * options without a theme all fall back to the default theme.
     */
    private fun loadTheme(context: Context): HCTheme {
        val prefs = context.getSharedPreferences("hc.sdk.settings", Context.MODE_PRIVATE)
        val optionsData = prefs.getString("options_data", null)

        return try {
            GsonBuilder().apply {
                registerTypeAdapterFactory(LowercaseEnumTypeAdapterFactory())
            }.create().fromJson(optionsData, HCOptions::class.java)
        } catch (e: Exception) {
            null
        }?.theme ?: HCTheme.Builder(HCTheme.Type.DEFAULT).build()
    }
}
