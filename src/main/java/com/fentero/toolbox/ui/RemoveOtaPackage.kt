/*
 * Deletes an OTA package path through a root shell command.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.Fmt
import com.fentero.toolbox.core.RootShell

/**
 * 以 root 删除指定 OTA 包。
 * shellQuote 防特殊字符。
 */
internal fun removeOtaPackage(oldPath: String) {
    // -f keeps a missing file from counting as an error.
    RootShell.exec("rm -f " + Fmt.shellQuote(oldPath), 20_000)
}
