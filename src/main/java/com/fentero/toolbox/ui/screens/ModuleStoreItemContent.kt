/*
 * Adds one lazy-list row per remote module, each drawn as a glass card whose content gets the
 * module and the single confirm state shared by all cards.
 */
package com.fentero.toolbox.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import com.fentero.toolbox.core.ModuleStoreRepo
import com.fentero.toolbox.ui.GlassCard

// One glass card per remote module in the store list.
fun LazyListScope.ModuleStoreItemContent(
    items: List<ModuleStoreRepo.RemoteModule>,
    confirm: MutableState<ModuleStoreRepo.RemoteModule?>
) {
    // No key is given, so rows are tracked by position in the list.
    items(items) { m ->
        GlassCard(padding = 14) { ModuleCardContent(m, confirm) }
    }
}
