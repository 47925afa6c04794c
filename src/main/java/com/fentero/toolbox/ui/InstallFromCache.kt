/*
 * Installs a module from a cached file by handing its absolute path to ModuleRepo.install.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.ModuleRepo
import com.fentero.toolbox.core.ShellOutcome

import java.io.File

suspend fun MainViewModel.installFromCache(cache: File): ShellOutcome = ModuleRepo.install(cache.absolutePath)
