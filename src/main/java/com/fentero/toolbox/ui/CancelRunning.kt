package com.fentero.toolbox.ui

import com.fentero.toolbox.core.ShellOutcome
import com.fentero.toolbox.core.UnpackRepo

/** 取消正在进行的解包 */
internal suspend fun cancelRunning(): ShellOutcome = UnpackRepo.cancel()
