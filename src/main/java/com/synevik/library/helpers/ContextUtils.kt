/*
 * Context extension helpers used across the SDK: unit conversion, locale lookup, notification
 * channels and display, SDK event and state broadcasts, dial and email intents, clipboard, toasts
 * and window tweaks. Push payloads become an HCPushDataModel and travel as an ordered broadcast
 * whose final receiver is a new PushNotificationReceiver. hideNotification cancels system
 * notifications and prunes the grouped messages that receiver exposes. The activity-bound helpers
 * first resolve an activity and do nothing when none is found.
 */
package com.synevik.library.helpers

import android.annotation.TargetApi
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.firebase.messaging.RemoteMessage
import com.synevik.library.core.SyneVik
import com.synevik.library.core.PushNotificationReceiver
import com.synevik.library.core.options.design.HCSystemAlertsTheme
import com.synevik.library.repository.models.push.HCPushDataModel
import com.synevik.library.utils.views.toast.ThemedToast
import kotlin.jvm.JvmOverloads

/**
 * Integer math truncates: 10 dp at 480 dpi gives 10 * 480 / 160 = 30 px, and 1 dp at 120 dpi gives
 * 0.
 */
internal fun Context.convertDpToPixel(dp: Int): Int {
    val densityDpi = this.resources.displayMetrics.densityDpi
    return dp * densityDpi / 160
}

internal fun Context.getLocale(): String {
    val configuration = this.resources.configuration
    // Android N and later expose a locale list, and only its first entry is used here; older
    // versions have a single locale.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        configuration.locales[0].toString()
    else
        configuration.locale.toString()
}

internal fun Context.color(@ColorRes colorRes: Int): Int = ContextCompat.getColor(this, colorRes)

@TargetApi(Build.VERSION_CODES.O)
fun Context.checkAndCreateNotificationChannel(channelId: String, @StringRes nameRes: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationChannel = notificationManager.notificationChannels
            .find { it.id == channelId }
        // A channel is created only when none with this id exists, so the settings below apply on
        // first creation and later calls leave an existing channel untouched.
        if (notificationChannel == null) {
            val channelName = getString(nameRes)
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    enableLights(true)
                    enableVibration(true)
                    // A null sound makes the channel silent despite its high importance.
                    setSound(null, null)
                    setShowBadge(true)
                    lightColor = Color.GRAY
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                }
            )
        }
    }
}

internal fun Context?.sendEventBroadcast(
    eventType: SyneVik.Event,
    screen: SyneVik.Screen? = null,
    data: HashMap<String, String>? = null
) {
    // A null context makes the call a silent no-op.
    if (this == null) return
    Intent("HC_EVENTS").also { intent ->
        intent.putExtra("HC_EVENT_TYPE", eventType)
        // Screen and data extras are added only when given, so receivers must treat them as
        // optional.
        screen?.let { intent.putExtra("HC_SCREEN_TYPE", screen) }
        data?.let { intent.putExtra("HC_EVENT_DATA", data) }
        sendBroadcast(intent)
    }
}

internal fun Context?.sendStateBroadcast(state: SyneVik.State) {
    if (this == null) return
    Intent("HC_STATE").also { intent ->
        intent.putExtra("HC_STATE_TYPE", state)
        sendBroadcast(intent)
    }
}

@JvmOverloads
fun Context.copyToClipboard(text: String, onCopied: (() -> Unit)? = null) {
    (getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)?.let { clipboard ->
        val clip = ClipData.newPlainText("HCMessageText", text)
        clipboard.setPrimaryClip(clip)
        // The callback runs only when the clipboard service was obtained and the clip was set.
        onCopied?.invoke()
    }
}

fun Context.getAppInfoMap(): Map<String, String> {
    val pInfo = packageManager.getPackageInfo(applicationContext.packageName, 0)
    return mapOf(
        "version_code" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pInfo.longVersionCode.toString()
        } else {
            @Suppress("DEPRECATION")
            pInfo.versionCode.toString()
        },
        "version_name" to pInfo.versionName,
        "package_name" to applicationContext.packageName,
        "version_android" to "${Build.VERSION.RELEASE} (SDK: ${Build.VERSION.SDK_INT})",
        "phone" to "${Build.MANUFACTURER} ${Build.MODEL}"
    )
}

internal fun Context.convertDpToPx(dp: Float): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp,
        resources.displayMetrics
    )
}

internal fun Context.makeCall(phoneNumber: String?) {
    Intent().apply {
        action = Intent.ACTION_DIAL
        data = Uri.parse("tel: $phoneNumber")
        startActivity(this)
    }
}

internal fun Context.email(email: String?, subject: String? = null, text: String? = null) {
    val encodedAddress = Uri.encode(email)
    var fullUrl = "mailto:$encodedAddress"
    // appendChar starts as '?' and becomes '&' after a subject. A subject 'Hi' with body 'Yo'
    // gives mailto:addr?subject=Hi&body=Yo, and a body alone gives mailto:addr?body=Yo.
    var appendChar = '?'

    subject?.let {
        fullUrl += "${appendChar}subject=${Uri.encode(subject)}"
        appendChar = '&'
    }

    text?.let {
        fullUrl += "${appendChar}body=${Uri.encode(text)}"
    }

    startActivity(
        Intent(
            Intent.ACTION_SENDTO,
            Uri.parse(fullUrl)
        )
    )
}

internal fun Context.showNotification(message: RemoteMessage) {
    // Remote messages are wrapped in the SDK's push model and shown through the same path.
    HCPushDataModel(message).let { data -> showNotification(data) }
}

internal fun Context.showNotification(message: HCPushDataModel) {
    Intent("com.synevik.sdk.ANDROID.customer")
        .apply { putExtra("data", message) }
        .also {
            // As an ordered broadcast with a result receiver, the PushNotificationReceiver
            // instance gets the intent last, after any other receivers of this action, starting
            // from result code RESULT_OK.
            sendOrderedBroadcast(
                it,
                null,
                PushNotificationReceiver(),
                null,
                Activity.RESULT_OK,
                null,
                null
            )
        }
}

internal fun Context.hideNotification(id: Int?, hideGroup: Boolean) {
    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // A null id cancels every notification of the app instead of one.
    id?.let { notificationId ->
        manager.cancel(notificationId)
    } ?: manager.cancelAll()
    // hideGroup clears all grouped messages; otherwise only the entry for the given id is removed,
    // and nothing is removed when id is null.
    when {
        hideGroup -> PushNotificationReceiver.getGroupedMessages().clear()
        id != null -> PushNotificationReceiver.getGroupedMessages().delete(id)
    }
}

internal fun Context.getConnectivityManager(): ConnectivityManager =
    getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

internal fun Context.hasNetworkConnection(): Boolean {
    val activeNetworkInfo = getConnectivityManager().activeNetworkInfo
    // Returns false when there is no active network or it is not connected.
    return activeNetworkInfo != null && activeNetworkInfo.isConnected
}

fun Context.toast(
    text: String? = null,
    @StringRes textRes: Int? = null,
    duration: Int = Toast.LENGTH_LONG,
    @ColorInt backgroundColor: Int? = null,
    @ColorInt textColor: Int? = null
) {
    // A string resource wins over the text argument when both are given.
    val toastText: String? = textRes?.let { this.getString(it) } ?: text

    ThemedToast(this).let {
        it.applyTheme(ThemedToast.ToastTheme(backgroundColor, textColor))
        it.setText(toastText)
        it.setDuration(duration)
        it.show()
    }
}

internal fun Context.checkPermissions(vararg permission: String): Boolean {
    // Stops at the first permission not granted; an empty list returns true.
    permission.forEach {
        if (ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED)
            return false
    }
    return true
}

/**
 * Does nothing when no activity is resolved or no view currently has focus.
 */
internal fun Context.hideKeyboard() {
    (this as? AppCompatActivity
        ?: (this as? Fragment)?.activity)
        ?.let { activity ->
            activity.currentFocus
                ?.let { focusView ->
                    (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                        .hideSoftInputFromWindow(focusView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                }
        }
}

internal fun Context.setSystemBarLight() {
    (this as? AppCompatActivity
        ?: (this as? Fragment)?.activity)
        ?.let { activity ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Reads the content view's current flags and ORs in the light status bar flag,
                // keeping the other flags set. This needs Android M, so older versions are left
                // unchanged.
                var flags: Int = activity.findViewById<View>(android.R.id.content).systemUiVisibility
                flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                activity.findViewById<View>(android.R.id.content).systemUiVisibility = flags
            }
        }
}

internal fun Context.setStatusBarColor(@ColorInt color: Int) {
    (this as? AppCompatActivity
        ?: (this as? Fragment)?.activity)
        ?.let { activity ->
            if (activity.window?.decorView != null)
                // The status bar color is set only when a decor view exists and the device runs
                // Lollipop or later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    activity.window?.statusBarColor = color
        }
}

internal fun Context.hideNotifications() {
    // A null id with hideGroup cancels all notifications and clears all grouped messages.
    hideNotification(null, true)
}

internal fun Context?.isContextAlive() : Boolean {
    // Null is not alive and an Application always is; activities count as alive until destroyed,
    // and any other context is treated as alive.
    return when (this) {
        null -> false
        is Application -> true
        is FragmentActivity -> !this.isDestroyed
        is Activity -> !this.isDestroyed
        else -> true
    }
}

internal fun Context.toast(
    text: String? = null,
    @StringRes textRes: Int? = null,
    duration: Int = Toast.LENGTH_LONG,
    systemAlertsTheme: HCSystemAlertsTheme?
) {
    // Theme colors are resource ids resolved through color() before they reach the main toast; a
    // null theme or missing entry leaves that color null.
    toast(
        text = text,
        textRes = textRes,
        duration = duration,
        backgroundColor = systemAlertsTheme?.toastsBackgroundColor?.let { this.color(it) },
        textColor = systemAlertsTheme?.toastsTextColor?.toInt()?.let { this.color(it) }
    )
}
