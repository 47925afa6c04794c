/*
 * Changes the terminal directory by running cd from termCwd and printing the resulting path with
 * pwd, or cd's error.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.Fmt
import com.fentero.toolbox.core.RootShell

internal suspend fun MainViewModel.terminalCd(arg: String): RootShell.Result {
        // 在当前目录上下文里 cd 到 arg，再打印新目录
        return RootShell.exec(
            "cd ${Fmt.shellQuote(termCwd)} 2>/dev/null; cd $arg 2>&1 && pwd",
            timeoutMs = 15_000
        )
    }
