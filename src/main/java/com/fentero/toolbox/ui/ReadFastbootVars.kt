/*
 * Queries a fixed set of fastboot variables and returns name-value pairs in list order.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.UsbFastboot

suspend fun readFastbootVars(session: UsbFastboot.Session): List<Pair<String, String>> {
    val names = listOf("product", "version", "current-slot", "slot-count", "unlocked", "secure", "hw-revision")
    val out = mutableListOf<Pair<String, String>>()
    // A variable whose query throws or whose value is blank is skipped, so the result may be
    // shorter or empty.
    for (n in names) runCatching { session.getVar(n) }.getOrNull()?.takeIf { it.isNotBlank() }?.let { out += n to it }
    return out
}
