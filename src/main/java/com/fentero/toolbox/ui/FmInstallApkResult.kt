/*
 * Installs the selected APK as root with pm install -r, returning stdout and stderr merged.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.FileManagerRepo
import com.fentero.toolbox.core.Fmt
import com.fentero.toolbox.core.RootShell

fun fmInstallApkResult(item: FileManagerRepo.FileItem): RootShell.Result =
    RootShell.exec("pm install -r ${Fmt.shellQuote(item.path)} 2>&1", 300_000)
