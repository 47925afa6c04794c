/*
 * Detects the device profile, returning null if detection throws, so callers must handle a missing
 * profile.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.DeviceProfile
import com.fentero.toolbox.core.DeviceProfileRepo

suspend fun readDeviceProfile(): DeviceProfile? {
    return try {
        DeviceProfileRepo.detect()
    } catch (t: Throwable) {
        null
    }
}
