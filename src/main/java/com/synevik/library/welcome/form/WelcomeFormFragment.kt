/*
 * Fragment that inflates the welcome form layout and, once its view exists, themes the
 * HCWaitingView in it with the theme from the view model's options. It obtains the view model
 * through Koin on first access.
 */
package com.synevik.library.welcome.form

import android.content.Context
import android.os.Bundle
import android.view.View
import com.synevik.library.R
import com.synevik.library.ui.BaseLoadingFragment
import com.synevik.library.utils.views.waiting_view.HCWaitingView
import kotlin.LazyThreadSafetyMode
import org.koin.androidx.viewmodel.ext.android.getViewModel

internal class WelcomeFormFragment : BaseLoadingFragment(R.layout.fragment_hc_welcome_form) {
    interface FormCallbacks
    companion object WelcomeFormCompanion

    /**
     * LazyThreadSafetyMode.NONE skips locking, so first access must stay on one thread, as in
     * onViewCreated.
     */
    private val viewModel: WelcomeFormViewModel by lazy(LazyThreadSafetyMode.NONE) { getViewModel() }

    override fun setupListeners() {
    }

    override fun releaseResources() {
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FormCallbacks) {
            val callbacks: FormCallbacks = context
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<HCWaitingView>(R.id.hc_welcome_form)
            .setTheme(viewModel.getOptions().theme)
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
