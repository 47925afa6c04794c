/*
 * Erases one USB fastboot partition and returns the reply, or the error text instead of throwing.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.UsbFastboot

internal suspend fun usbEraseOutput(session: UsbFastboot.Session, partition: String): String = try {
    session.erase(partition)
} catch (e: Throwable) {
    e.message ?: "擦除失败"
}
