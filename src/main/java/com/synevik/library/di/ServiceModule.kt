/*
 * Registers Koin singletons for four named SharedPreferences files, for the storage classes built
 * on them, and for a chat state holder. Each storage gets its file by qualifier, so every named()
 * lookup must match a name declared here. Unqualified get() calls are satisfied by definitions in
 * other loaded modules.
 */
package com.synevik.library.di

import android.content.SharedPreferences
import com.synevik.library.data.chat.ChatState
import com.synevik.library.data.chat.ChatStateImpl
import com.synevik.library.data.prefs.domain.DomainStorage
import com.synevik.library.data.prefs.domain.DomainStorageImpl
import com.synevik.library.auth.session.SessionStorage
import com.synevik.library.auth.session.PrefsSessionStorage
import com.synevik.library.data.prefs.settings.AdvancedSettingsRepository
import com.synevik.library.data.prefs.settings.ChatOpenStorage
import com.synevik.library.data.prefs.settings.OptionsStorage
import com.synevik.library.data.prefs.settings.OptionsStorageImpl
import com.synevik.library.data.prefs.user.UserStorage
import com.synevik.library.data.prefs.user.UserStorageImpl
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.qualifier.named

object ServiceModule {

  fun Module.configure() {
    // --------------  Preferences  --------------------------
    single<SharedPreferences>(named("secure")) {
      // Mode 0 is Context.MODE_PRIVATE, which all four preference files use.
      androidContext().getSharedPreferences("hc.sdk.sp", 0)
    }

    single<SharedPreferences>(named("settings")) {
      androidContext().getSharedPreferences("hc.sdk.settings", 0)
    }

    single<SharedPreferences>(named("advanced")) {
      androidContext().getSharedPreferences("hc.sdk.advanced", 0)
    }

    single<SharedPreferences>(named("client")) {
      androidContext().getSharedPreferences("hc.sdk.client", 0)
    }

    // --------------  Repos  --------------------------------
    single<SessionStorage> {
      // Session storage and DomainStorageImpl both get the "secure" file, so their keys sit side
      // by side in one file.
      PrefsSessionStorage(get(named("secure")), get())
    }

    single<DomainStorage> {
      DomainStorageImpl(get(named("secure")))
    }

    single<OptionsStorage> {
      OptionsStorageImpl(
        sp = get(named("settings")),
        gson = get()
      )
    }

    single<UserStorage> {
      UserStorageImpl(
        sp = get(named("client")),
        gson = get()
      )
    }

    single<AdvancedSettingsRepository> {
      // AdvancedSettingsRepository requests receive ChatOpenStorage, backed by the "advanced"
      // file.
      ChatOpenStorage(
        sp = get(named("advanced")),
        gson = get()
      )
    }

    // ----------------- STATE --------------------------------
    single<ChatState> {
      // A single instance means every consumer shares the same chat state while the Koin container
      // lives.
      ChatStateImpl()
    }
  }
}
