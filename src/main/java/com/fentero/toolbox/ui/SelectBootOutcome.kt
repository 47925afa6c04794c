package com.fentero.toolbox.ui

import android.app.Application

import com.fentero.toolbox.core.BootRepo

import java.io.File

/** Unpacks the picked boot image, appending each log line to [bootLog] (capped at 200 entries). */
internal suspend fun MainViewModel.selectBootOutcome(dest: File, displayName: String) =
    BootRepo.unpack(getApplication<Application>(), dest, displayName) { line ->
        handler.post { if (bootLog.size >= 200) bootLog.removeAt(0); bootLog.add(line) }
    }
