/*
 * Asks RootShell for root access, passing 90000L, and returns whether root was granted.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.RootShell

internal suspend fun requestRootGranted(): Boolean {
    return RootShell.request(90000L)
}
