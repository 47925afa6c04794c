/*
 * Runs a root shell copy of a file item to a local path and reports the result as a boolean.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.FileManagerRepo
import com.fentero.toolbox.core.Fmt
import com.fentero.toolbox.core.RootShell
import java.io.File
import kotlinx.coroutines.CoroutineScope

/** Copies the tapped APK to `dest` with a root `cp`. Returns true only when
 *  the shell reports success. */
internal class FmOpenApkCopy(private val item: FileManagerRepo.FileItem, private val dest: File) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        // Quoting keeps paths with spaces or shell characters as single arguments.
        val src = Fmt.shellQuote(item.path)
        val dst = Fmt.shellQuote(dest.absolutePath)
        // The && means OK is echoed only after cp exits zero, and the timeout is 120 seconds.
        return RootShell.exec("cp -f $src $dst && echo OK", timeoutMs = 120_000).out.contains("OK")
    }
}
