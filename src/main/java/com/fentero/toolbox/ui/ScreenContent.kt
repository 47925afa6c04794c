/*
 * Turns the current Screen into its composable and wires each screen's navigation callbacks to a
 * shared back stack list, with every screen getting the same MainViewModel. Moving forward appends
 * a Screen to the list and going back removes its last entry, so the last entry is the screen on
 * top. The Terminal entry point clears the list before appending, so Terminal becomes the only
 * entry. The file editor and APK inspector tell the view model to close their state before
 * popping, which ties their back action to that cleanup.
 */
package com.fentero.toolbox.ui

import androidx.compose.runtime.Composable

import com.fentero.toolbox.ui.screens.AboutScreen
import com.fentero.toolbox.ui.screens.ApkInspectorScreen
import com.fentero.toolbox.ui.screens.AppsScreen
import com.fentero.toolbox.ui.screens.BackupsScreen
import com.fentero.toolbox.ui.screens.FileEditorScreen
import com.fentero.toolbox.ui.screens.FileManagerScreen
import com.fentero.toolbox.ui.screens.HomeScreen
import com.fentero.toolbox.ui.screens.ModuleStoreScreen
import com.fentero.toolbox.ui.screens.ModulesScreen
import com.fentero.toolbox.ui.screens.OtaScreen
import com.fentero.toolbox.ui.screens.PartitionDetailScreen
import com.fentero.toolbox.ui.screens.PartitionsScreen
import com.fentero.toolbox.ui.screens.PropertiesScreen
import com.fentero.toolbox.ui.screens.TerminalScreen
import com.fentero.toolbox.ui.screens.ToolsScreen
import com.fentero.toolbox.ui.screens.UnpackScreen
import com.fentero.toolbox.ui.screens.UsbFlashScreen
import com.fentero.toolbox.ui.screens.WorkshopScreen

// Renders the given screen; used as the AnimatedContent body, so the screen comes from the transition state.
@Composable
internal fun ScreenContent(
    screen: Screen,
    vm: MainViewModel,
    backStack: MutableList<Screen>,
) {
    // Each back callback calls removeAt(lastIndex), so it expects the current screen to be the
    // last entry. For example, choosing partition p from [Home, Partitions] gives [Home,
    // Partitions, PartitionDetail(p)], and its onBack returns the list to [Home, Partitions]. Only
    // some branches get an onBack here: Home, Partitions, Apps, Tools and Terminal are given none.
    // Among these, Home, Partitions and Tools still push other screens, while Apps and Terminal
    // receive no navigation callbacks at all. Tools' onOpenTerminal replaces the whole history
    // instead of pushing, so a list such as [Home, Tools] becomes just [Terminal]. For FileEditor
    // and ApkInspector, the view model call runs before the pop, so the screen's state is closed
    // before the list changes.
    when (screen) {
        is Screen.Home -> {
            // Each Home callback pushes exactly one screen and leaves Home beneath it. For
            // example, [Home] becomes [Home, Ota] after onOpenOta, and Ota's onBack brings the
            // list back to [Home].
            HomeScreen(
                vm = vm,
                onOpenPartitions = { backStack += Screen.Partitions },
                onOpenBackups = { backStack += Screen.Backups },
                onOpenModules = { backStack += Screen.Modules },
                onOpenApps = { backStack += Screen.Apps },
                onOpenAbout = { backStack += Screen.About },
                onOpenOta = { backStack += Screen.Ota },
                onOpenWorkshop = { backStack += Screen.Workshop },
                onOpenFileManager = { backStack += Screen.FileManager },
                onOpenModuleStore = { backStack += Screen.ModuleStore },
                onOpenUsbFlash = { backStack += Screen.UsbFlash },
            )
        }
        is Screen.Partitions -> PartitionsScreen(
            vm = vm,
            onSelect = { backStack += Screen.PartitionDetail(it) },
        )
        is Screen.PartitionDetail -> PartitionDetailScreen(
            vm = vm,
            partition = screen.partition,
            onBack = { backStack.removeAt(backStack.lastIndex) },
        )
        is Screen.Apps -> AppsScreen(vm = vm)
        is Screen.Tools -> ToolsScreen(
            vm = vm,
            onOpenProperties = { backStack += Screen.Properties },
            onOpenTerminal = { backStack.clear(); backStack += Screen.Terminal },
            onOpenModules = { backStack += Screen.Modules },
            onOpenBackups = { backStack += Screen.Backups },
            onOpenOta = { backStack += Screen.Ota },
            onOpenUnpack = { backStack += Screen.Unpack },
            onOpenWorkshop = { backStack += Screen.Workshop },
            onOpenFileManager = { backStack += Screen.FileManager },
            onOpenModuleStore = { backStack += Screen.ModuleStore },
            onOpenUsbFlash = { backStack += Screen.UsbFlash },
        )
        is Screen.Terminal -> TerminalScreen(vm = vm)
        is Screen.Backups -> BackupsScreen(
            vm = vm,
            onBack = { backStack.removeAt(backStack.lastIndex) },
        )
        is Screen.Modules -> ModulesScreen(
            vm = vm,
            onBack = { backStack.removeAt(backStack.lastIndex) },
            onOpenModuleStore = { backStack += Screen.ModuleStore },
        )
        is Screen.ModuleStore -> ModuleStoreScreen(
            vm = vm,
            onBack = { backStack.removeAt(backStack.lastIndex) },
        )
        is Screen.UsbFlash -> UsbFlashScreen(
            vm = vm,
            onBack = { backStack.removeAt(backStack.lastIndex) },
        )
        is Screen.Properties -> PropertiesScreen(
            vm = vm,
            onBack = { backStack.removeAt(backStack.lastIndex) },
        )
        is Screen.Ota -> OtaScreen(
            vm = vm,
            onBack = { backStack.removeAt(backStack.lastIndex) },
        )
        is Screen.Unpack -> UnpackScreen(
            vm = vm,
            onBack = { backStack.removeAt(backStack.lastIndex) },
        )
        is Screen.Workshop -> WorkshopScreen(
            vm = vm,
            onBack = { backStack.removeAt(backStack.lastIndex) },
        )
        is Screen.FileManager -> FileManagerScreen(
            vm = vm,
            onBack = { backStack.removeAt(backStack.lastIndex) },
            onOpenEditor = { backStack += Screen.FileEditor },
            onOpenApkInspector = { backStack += Screen.ApkInspector },
        )
        is Screen.FileEditor -> FileEditorScreen(
            vm = vm,
            onBack = { vm.fmCloseEditor(); backStack.removeAt(backStack.lastIndex) },
        )
        is Screen.ApkInspector -> ApkInspectorScreen(
            vm = vm,
            onBack = { vm.apkClose(); backStack.removeAt(backStack.lastIndex) },
        )
        is Screen.About -> AboutScreen(
            vm = vm,
            onBack = { backStack.removeAt(backStack.lastIndex) },
        )
    }
}
