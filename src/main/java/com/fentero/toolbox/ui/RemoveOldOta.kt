package com.fentero.toolbox.ui

import com.fentero.toolbox.core.Fmt
import com.fentero.toolbox.core.RootShell

/** Deletes the previously staged OTA file through the root shell. */
internal suspend fun MainViewModel.removeOldOta(old: String) =
    RootShell.exec("rm -f ${Fmt.shellQuote(old)}", 15_000L)
