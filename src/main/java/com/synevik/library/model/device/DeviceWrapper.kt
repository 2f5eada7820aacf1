/*
 * Holds one NDeviceOut, and the constructor's index argument is not stored.
 */
package com.synevik.library.model.device

import com.synevik.library.repository.models.remote.customer.NDeviceOut

internal class DeviceWrapper {
    val device: NDeviceOut

    constructor(index: Int, data: NDeviceOut) {
        this.device = data
    }
}
