/*
 * Closed set of screen states that implement ViewState; only ErrorState carries data, a message,
 * while the rest are singleton objects.
 */
package com.synevik.library.form.state

import com.synevik.library.ui.state.ViewState

sealed class UiState : ViewState {
    object EmptyState : UiState()
    object LoadingState2 : UiState()
    object HiddenState : UiState()
    class ErrorState(val message: String) : UiState()
    object ShownState : UiState()
    object OpenedState : UiState()
    object ClosedState : UiState()
    object CancelledState : UiState()
    object DismissedState : UiState()
    object IdleState : UiState()
    object RetryState : UiState()
}
