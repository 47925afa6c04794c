/*
 * Flashes an image over USB fastboot and returns null on success or the error message on failure.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.UsbFastboot
import java.io.File

internal suspend fun usbFlashResult(
    session: UsbFastboot.Session,
    partition: String,
    image: File,
    model: MainViewModel
): String? = try {
    session.flash(partition, image) { frac ->
        model.handler.post {
            model.usbProgress = frac
            model.op = model.op?.copy(progress = frac, detail = "已传输 ${(frac * 100).toInt()}%")
        }
    }
    null
} catch (e: Throwable) {
    e.message ?: "刷写失败"
}
