/*
 * Pairs a tab label and icon with the Screen it opens.
 */
package com.fentero.toolbox.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class Tab(val label: String, val icon: ImageVector, val screen: Screen)
