/*
 * Queries the module store with the given text and returns its search result.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.ModuleStoreRepo

internal suspend fun searchModuleStore(query: String): ModuleStoreRepo.SearchResult = ModuleStoreRepo.search(query)
