/*
 * Lists apps via appRepo; any Throwable makes it return an empty list.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.AppEntry

suspend fun MainViewModel.loadAppsList(): List<AppEntry> = try { appRepo.list() } catch (_: Throwable) { emptyList() }
