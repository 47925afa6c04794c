/*
 * Reads device properties as key-value pairs; any thrown error gives an empty list.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.DeviceRepo

fun readProperties(): List<Pair<String, String>> {
    return try {
        DeviceRepo.properties()
    } catch (t: Throwable) {
        emptyList()
    }
}
