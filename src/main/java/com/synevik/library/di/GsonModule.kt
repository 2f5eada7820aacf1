/*
 * Registers a Koin factory, so each lookup builds a new SocketRepository.
 */
package com.synevik.library.di

import com.synevik.library.socket.SocketRepository
import org.koin.core.module.Module

object GsonModule {

  fun Module.configure() {
    factory {
      SocketRepository(get())
    }
  }
}
