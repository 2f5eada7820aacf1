package com.synevik.library.chat.fragment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import com.synevik.library.helpers.ContextUtils
import com.synevik.library.utils.views.toolbar.HCToolbarView
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class ChatFragment {
    // Callback that ignores the value it receives
    private object ChatActivityIntListener : (Int) -> Unit {
        override operator fun invoke(p1: Int) { }
    }

    /**
     * Hides the keyboard for the toolbar's context before showing the chat actions for fragment.
     */
    private class ChatActivityToolbarInvoker(
        private val toolbarView: HCToolbarView,
        private val fragment: ChatFragment
    ) : Function0<Unit> {
        override fun invoke() {
            ContextUtils.hideKeyboard(toolbarView.context)
            showChatActionsOf(fragment)
        }
    }

    /**
     * Hides the keyboard, then notifies the fragment's listener that the chat was opened. It
     * returns null, and notifies no one, when the fragment has no listener.
     */
    private class ChatActivityToolbarCallbackInvoker(
        private val toolbarView: HCToolbarView,
        private val fragment: ChatFragment
    ) : () -> Unit? {
        override fun invoke() : Unit? {
            ContextUtils.hideKeyboard(toolbarView.context)
            return fragment.getListenerOf()?.onChatOpened()
        }
    }

    /**
     * Each call goes through ownerProducer's ViewModelStore. Repeated calls for the same owner and
     * qualifier therefore return the stored ChatPresenter instead of creating a new one.
     */
    private class ChatActivityViewModelLazy(
        private val ownerProducer: ViewModelStoreOwner,
        private val qualifier: Qualifier?,
        private val parameters: ParametersDefinition?
    ) : Function0<ViewModel> {
        override fun invoke() : ViewModel {
            return ownerProducer.getViewModel(ChatPresenter::class, qualifier, parameters)
        }
    }
}
