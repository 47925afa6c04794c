/*
 * Sends a USB fastboot reboot to the target and returns the reply, or the error text instead of
 * throwing.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.UsbFastboot

internal suspend fun usbRebootOutput(session: UsbFastboot.Session, target: String): String = try {
    session.reboot(target)
} catch (e: Throwable) {
    e.message ?: "重启命令失败"
}
