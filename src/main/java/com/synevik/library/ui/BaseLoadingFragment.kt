/*
 * Base fragment that inflates the layout passed in, takes its Koin container from SyneVik.koinApp,
 * and lets subclasses lock a list of views while a load runs. After the view is created it calls
 * initViews and then setupListeners, and after the view is destroyed it calls releaseResources, so
 * subclasses set up and tear down once per view.
 */
package com.synevik.library.ui

import android.os.Bundle
import android.view.View

import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

import com.synevik.library.core.SyneVik
import com.synevik.library.repository.models.LoadingState

import org.koin.core.Koin
import org.koin.core.component.KoinComponent

internal abstract class BaseLoadingFragment(@LayoutRes resId: Int) : Fragment(resId), KoinComponent {

    override fun getKoin(): Koin {
        return SyneVik.koinApp.koin
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        setupListeners()
    }

    @CallSuper
    protected open fun applyLoadingState(state: LoadingState) {
        // RUNNING locks the views by disabling them, SUCCESS and FAILED unlock them, and any other
        // status leaves them unchanged.
        when (state.status) {
            LoadingState.Status.RUNNING -> setViewsEnabled(true)
            LoadingState.Status.SUCCESS -> setViewsEnabled(false)
            LoadingState.Status.FAILED -> setViewsEnabled(false)
            else -> {
            }
        }
    }

    protected open fun getLoadingViews(): List<View?> {
        return emptyList()
    }

    /**
     * True disables each listed view; null entries are skipped, and with the default empty list
     * nothing changes.
     */
    protected open fun setViewsEnabled(isLocked: Boolean) {
        getLoadingViews().forEach { it?.isEnabled = !isLocked }
    }

    protected open fun initViews() {

    }

    abstract fun setupListeners()

    abstract fun releaseResources()

    override fun onDestroyView() {
        super.onDestroyView()
        releaseResources()
    }
}
