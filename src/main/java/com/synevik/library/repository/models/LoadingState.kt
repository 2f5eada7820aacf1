/*
 * Represents a loading operation's status with an optional tag and message. The constructor is
 * private, so instances come only from the companion factories.
 */
package com.synevik.library.repository.models

data class LoadingState private constructor(
    val status: Status,
    val message: String? = null,
    val tag: String? = null
) {

    enum class Status {
        RUNNING,
        SUCCESS,
        FAILED
    }

    companion object {
        fun success(tag: String?): LoadingState = LoadingState(Status.SUCCESS, tag = tag)

        fun running(tag: String?): LoadingState = LoadingState(Status.RUNNING, tag = tag)

        /**
         * Only failures carry a message.
         */
        fun failed(tag: String?, message:String?): LoadingState = LoadingState(Status.FAILED,message,tag)
    }
}
