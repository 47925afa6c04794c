/*
 * Fetches OTA status, returning null whenever the lookup throws.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.OtaRepo

suspend fun fetchOtaStatus(): OtaRepo.OtaStatus? {
    return try {
        OtaRepo.status()
    } catch (t: Throwable) {
        null
    }
}
