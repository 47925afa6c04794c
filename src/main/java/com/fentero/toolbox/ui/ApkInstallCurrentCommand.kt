package com.fentero.toolbox.ui

import com.fentero.toolbox.core.ApkInspector
import com.fentero.toolbox.core.Fmt
import com.fentero.toolbox.core.RootShell

/** Installs an APK through `pm install -r` as root. */
internal fun apkInstallCurrentCommand(details: ApkInspector.Details): RootShell.Result =
    RootShell.exec("pm install -r ${Fmt.shellQuote(details.file.absolutePath)} 2>&1", timeoutMs = 300_000)
