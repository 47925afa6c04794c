/*
 * Asks the root shell for access and returns its boolean answer.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.RootShell
import kotlinx.coroutines.CoroutineScope

/** Requests root access; the long timeout leaves time for a permission prompt. */
internal class InitGrantRequest : suspend (CoroutineScope) -> Boolean {
    /**
     * 90,000 ms gives a minute and a half.
     */
    override suspend fun invoke(scope: CoroutineScope) = RootShell.request(timeoutMs = 90_000)
}
