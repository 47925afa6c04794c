/*
 * Runs one terminal command line in a root shell from termCwd, allowing up to two minutes.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.Fmt
import com.fentero.toolbox.core.RootShell

internal suspend fun MainViewModel.terminalExec(line: String): RootShell.Result {
        // 单行命令在 termCwd 目录下执行
        val script = "cd ${Fmt.shellQuote(termCwd)} 2>/dev/null && ($line)"
        return RootShell.exec(script, timeoutMs = 120_000)
    }
