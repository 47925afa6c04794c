package com.fentero.toolbox.ui

import android.app.Application

import com.fentero.toolbox.core.UnpackRepo

/** Makes sure the unpack tool is ready to use. */
suspend fun MainViewModel.ensureUnpackTool(): Boolean = UnpackRepo.ensureTool(getApplication<Application>())
