/*
 * Draws the SuperImage part at a lazy-list index as a PartRow showing its name and size, checked
 * when its name is in the view model's super selection, and toggles that name when tapped. Because
 * the check uses the name, parts that share a name always show the same checked state.
 */
package com.fentero.toolbox.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.fentero.toolbox.core.SuperImage
import com.fentero.toolbox.ui.MainViewModel

internal class SuperItemContent(
    private val items: List<SuperImage.Part>,
    private val vm: MainViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        PartRow(
            name = p.name,
            size = p.size,
            checked = p.name in vm.superSelected,
            onToggle = { vm.toggleSuperPart(p.name) }
        )
    }
}
