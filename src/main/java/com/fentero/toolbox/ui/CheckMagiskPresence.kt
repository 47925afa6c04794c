package com.fentero.toolbox.ui

import com.fentero.toolbox.core.RootShell

// True when one of the root manager CLIs (magisk, ksud, apd) is found on the PATH.
suspend fun MainViewModel.checkMagiskPresence(): Boolean = RootShell.exec("command -v magisk >/dev/null 2>&1 || command -v ksud >/dev/null 2>&1 || command -v apd >/dev/null 2>&1; echo $?", 10_000L).out.trim().endsWith("0")
