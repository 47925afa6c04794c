package com.fentero.toolbox.ui

import com.fentero.toolbox.core.ApkInspector
import com.fentero.toolbox.core.Fmt
import com.fentero.toolbox.core.RootShell

/** Устанавливает APK через `pm install -r` от root. */
internal fun apkInstallCurrentCommand(details: ApkInspector.Details): RootShell.Result =
    RootShell.exec("pm install -r ${Fmt.shellQuote(details.file.absolutePath)} 2>&1", timeoutMs = 300_000)
