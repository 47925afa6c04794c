/*
 * Installs a downloaded module by passing only its zip file's absolute path to ModuleRepo.install.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.ModuleRepo
import com.fentero.toolbox.core.ModuleStoreRepo
import com.fentero.toolbox.core.ShellOutcome

suspend fun MainViewModel.installDownloadedModule(downloaded: ModuleStoreRepo.DownloadResult): ShellOutcome = ModuleRepo.install(downloaded.zip!!.absolutePath)
