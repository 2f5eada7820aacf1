package com.synevik.library.di

import com.synevik.library.data.shared.SharedComponent
import org.koin.core.module.Module

/**
 * Declares all single objects.
 */
internal val SingletonModule: Module.() -> Unit = {
    single { SharedComponent() }
}
