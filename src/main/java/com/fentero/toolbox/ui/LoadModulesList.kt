/*
 * Lists modules via ModuleRepo.list; any thrown failure yields an empty list instead.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.ModuleInfo
import com.fentero.toolbox.core.ModuleRepo

suspend fun MainViewModel.loadModulesList(): List<ModuleInfo> = try { ModuleRepo.list() } catch (_: Throwable) { emptyList() }
