/*
 * Result listener whose success and error hooks default to no-ops.
 */
package com.synevik.library.core

abstract class Callback<T> {

    open fun onSuccess(result: T) {}
    open fun onError(message: String) {}

}
