/*
 * Draws the UnpackRepo part at a lazy-list index as an UnpackPartRow that is checked when its name
 * is in the view model's unpack selection, and toggles that name when tapped. Because the check
 * uses the name, parts that share a name always show the same checked state.
 */
package com.fentero.toolbox.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.fentero.toolbox.core.UnpackRepo
import com.fentero.toolbox.ui.MainViewModel

internal class UnpackItemContent(
    private val items: List<UnpackRepo.Part>,
    private val vm: MainViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        UnpackPartRow(
            part = p,
            checked = p.name in vm.unpackSelected,
            onToggle = { vm.toggleUnpackPart(p.name) }
        )
    }
}
