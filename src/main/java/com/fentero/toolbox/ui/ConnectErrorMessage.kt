package com.fentero.toolbox.ui

import com.fentero.toolbox.core.UsbFastboot

// Opens the session; null on success, otherwise the error message.
suspend fun connectErrorMessage(session: UsbFastboot.Session): String? =
    runCatching<String?> { session.open(); null }.getOrElse { it.message ?: "连接失败" }
