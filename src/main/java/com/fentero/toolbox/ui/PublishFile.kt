/*
 * Copies one file into a directory through the root shell and sets mode 644 on it.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.Fmt
import com.fentero.toolbox.core.RootShell

import java.io.File

// 把沙盒文件再复制到最终目标目录。
// 成功返回最终完整路径，失败返回 null。
fun publishFile(dir: String, name: String, src: File): String? {
    val final = "$dir/$name"
    val d = Fmt.shellQuote(dir)
    val s = Fmt.shellQuote(src.absolutePath)
    val f = Fmt.shellQuote(final)
    // OK is echoed only after mkdir, copy and chmod all succeed, so any failed step returns null;
    // the timeout is 30 minutes.
    val r = RootShell.exec(
        "mkdir -p $d && cp -f $s $f && chmod 644 $f && echo OK",
        timeoutMs = 1_800_000L
    )
    return if (r.out.contains("OK")) final else null
}
