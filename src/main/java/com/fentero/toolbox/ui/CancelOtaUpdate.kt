package com.fentero.toolbox.ui

import com.fentero.toolbox.core.OtaRepo
import com.fentero.toolbox.core.ShellOutcome

/** 取消指定更新程序正在进行的 OTA */
internal suspend fun cancelOtaUpdate(updater: String): ShellOutcome = OtaRepo.cancel(updater)
