/*
 * Base view model that runs coroutines on the main dispatcher under one supervisor job and shares
 * helpers built on a LibraryFacade. Options are read from the repository once, at construction.
 * onCleared cancels the listed jobs and then the whole scope, so coroutines launched here do not
 * outlive the view model. Subclasses reach the repository through getRepository and build a
 * DeviceWrapper through registerDevice.
 */
package com.synevik.library.ui

import android.content.Context
import android.graphics.Color
import android.util.Log

import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.ViewModel

import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.synevik.library.R
import com.synevik.library.core.models.user.HCUser
import com.synevik.library.core.options.HCOptions
import com.synevik.library.data.LibraryFacade
import com.synevik.library.device.buildDeviceOut
import com.synevik.library.device.refreshDeviceData
import com.synevik.library.model.device.DeviceWrapper
import com.synevik.library.repository.models.local.Device
import com.synevik.library.repository.models.local.DeviceData
import com.synevik.library.ui.chatlist.model.ChatParticipant

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.Dispatchers

internal abstract class BaseViewModel(context: Context, private val repository: LibraryFacade) : ViewModel(), CoroutineScope {

    private var jobs: List<Job> = mutableListOf()

    protected val appContext: Context = context
    private val options: HCOptions = repository.getOptions()

    // one job for the whole scope, so that cancel() in onCleared reaches every launched coroutine
    private val supervisorJob: Job = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = supervisorJob + Dispatchers.Main

    private var supportTeamItem: ChatParticipant? = null

    /**
     * A non-null, non-negative id is looked up in the repository on each call, so 0 goes there.
     * Null or -1 instead returns one support participant that is built on first use and cached for
     * later calls.
     */
    fun getSupportTeam(teamId: Int?): ChatParticipant? {
        if (teamId != null && teamId >= 0) return repository.getChatItem(teamId)

        if (supportTeamItem == null) {
            val teamName = repository.getAppDisplayName()
            supportTeamItem = ChatParticipant().apply {
                // Uses the generic placeholder text when the repository has no app display name,
                // and the formatted team name otherwise.
                name =
                    if (teamName == null) appContext.getString(R.string.hc_support_team_placeholder)
                    else appContext.getString(R.string.hc_support_team, teamName)
                color = Color.parseColor("#f3f3f3")
                avatar = AppCompatResources.getDrawable(appContext, R.drawable.ic_hc_group)
                updateActive(true)
            }
        }
        return supportTeamItem
    }

    fun setChatTag(tag: String) {
        repository.setChatScreen(tag)
        // Every tag except the chat fragment's clears customer data, so only that screen keeps it.
        if (tag != "HcChatFragment")
            repository.clearCustomerData()
    }

    fun getOptions(): HCOptions {
        return options
    }

    protected fun getRepository(): LibraryFacade {
        return repository
    }

    fun isAvailable(): Boolean {
        return repository.hasChats();
    }

    override fun onCleared() {
        super.onCleared()
        jobs.forEach { it.cancel() }
        cancel()
    }

    protected fun registerDevice(user: HCUser?): DeviceWrapper {
        var token = repository.secureRepository.getFirebaseToken()
        // The Firebase instance token is used only when some FirebaseApp is initialized; otherwise
        // the token stays null and becomes an empty string below.
        if (token == null) {
            if (FirebaseApp.getApps(appContext).isNotEmpty()) {
                token = FirebaseInstanceId.getInstance().token
            } else {
                Log.w("FA", "Default FirebaseApp is not initialized")
            }
        }
        if (token == null) token = ""
        if (token.isBlank()) {
            Log.w("HCLog", "Firebase token is blank yet. Try to call updateUser later to enable push notifications")
        }
        val device = Device()
        val data = DeviceData().apply {
            attributes = appContext.refreshDeviceData(token)
        }
        device.data = data
        // A missing user id gives -1 and a missing init model gives entry id 0, so buildDeviceOut
        // always receives numbers.
        val userToken = repository.customerRepository.userId ?: -1

        val entry = repository.secureRepository.getInitModel()
        val deviceCommand = buildDeviceOut(device, user, userToken, entry?.id ?: 0)

        return DeviceWrapper(userToken, deviceCommand)
    }

    companion object

}
