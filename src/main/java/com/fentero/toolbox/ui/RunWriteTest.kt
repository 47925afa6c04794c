/*
 * Checks that an output directory is usable by creating it, then writing and deleting a probe
 * file.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.Fmt
import com.fentero.toolbox.core.RootShell

/**
 * The && chain stops at the first failing step, so OK is echoed only when every step passes.
 */
internal suspend fun runWriteTest(path: String): RootShell.Result =
    RootShell.exec(
        "mkdir -p ${Fmt.shellQuote(path)} && touch ${Fmt.shellQuote("$path/.fentero_test")} && " +
            "rm -f ${Fmt.shellQuote("$path/.fentero_test")} && echo OK", 20_000L
    )
