/*
 * Lists the app's navigable destinations as a closed set, so a `when` over Screen must handle
 * every case. All are singletons except PartitionDetail, which carries its Partition and compares
 * by value.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.Partition

// — Screen model —
sealed interface Screen {
    data object Home : Screen
    data object Workshop : Screen
    data object Modules : Screen
    data object ModuleStore : Screen
    data object ApkInspector : Screen
    data object Tools : Screen
    data object Apps : Screen
    data object Unpack : Screen
    data object Partitions : Screen
    data class PartitionDetail(val partition: Partition) : Screen
    data object Ota : Screen
    data object Properties : Screen
    data object Backups : Screen
    data object FileManager : Screen
    data object FileEditor : Screen
    data object UsbFlash : Screen
    data object Terminal : Screen
    data object About : Screen
}
