/*
 * Copies a selected file to a cache file through the root shell and reports whether the copy
 * worked.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.FileManagerRepo
import com.fentero.toolbox.core.Fmt
import com.fentero.toolbox.core.RootShell
import java.io.File

fun fmExtractSelectedCopied(item: FileManagerRepo.FileItem, cached: File): Boolean =
    RootShell.exec("cp -f ${Fmt.shellQuote(item.path)} ${Fmt.shellQuote(cached.absolutePath)} && echo OK", 600_000)
        .out.contains("OK")
