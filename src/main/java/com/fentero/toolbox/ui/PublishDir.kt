/*
 * Copies a directory's contents into a destination through the root shell.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.Fmt
import com.fentero.toolbox.core.RootShell

import java.io.File

// 把沙盒目录再复制到最终目标目录。成功返回目标目录，失败返回 null。
fun publishDir(destDir: String, srcDir: File): String? {
    val d = Fmt.shellQuote(destDir)
    val s = Fmt.shellQuote(srcDir.absolutePath)
    // The && chain echoes OK only if mkdir and the copy both succeed; the timeout is 30 minutes.
    val r = RootShell.exec(
        "mkdir -p $d && cp -rf $s/. $d/ && echo OK",
        timeoutMs = 1_800_000L
    )
    return if (r.out.contains("OK")) destDir else null
}
