/*
 * Downloads a remote module through ModuleStoreRepo, supplying the application context from
 * getApplication().
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.ModuleStoreRepo

suspend fun MainViewModel.downloadRemoteModule(module: ModuleStoreRepo.RemoteModule): ModuleStoreRepo.DownloadResult = ModuleStoreRepo.download(getApplication(), module)
