/*
 * Maps the app's own role names to Material Rounded icon vectors, so screens refer to a role
 * rather than to a specific glyph, and the whole set keeps one rounded style. Every entry is a
 * plain stored val, so all of them are evaluated together the first time any member of Ico is
 * read. After that, each keeps the same ImageVector instance. Several roles share one glyph, so
 * changing one mapping does not change its twin.
 */
package com.fentero.toolbox.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Android
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Article
import androidx.compose.material.icons.rounded.Backup
import androidx.compose.material.icons.rounded.BatteryFull
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.Build
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.CleaningServices
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.DeveloperMode
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Extension
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Inventory2
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.Memory
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.NetworkCheck
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material.icons.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material.icons.rounded.Straighten
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material.icons.rounded.Upload
import androidx.compose.material.icons.rounded.Usb
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material.icons.rounded.Wifi

// ============ 图标集合（统一 Rounded） ============
object Ico {
    /**
     * Each type is inferred from its Icons.Rounded property, so swapping an entry to a value that
     * is not a vector would change that member's type for every caller.
     */
    val home = Icons.Rounded.Home
    val storage = Icons.Rounded.Storage
    val apps = Icons.Rounded.Apps
    val build = Icons.Rounded.Build
    /**
     * The terminal role is drawn with the Code glyph, not a glyph of its own name.
     */
    val terminal = Icons.Rounded.Code
    val settings = Icons.Rounded.Settings
    val refresh = Icons.Rounded.Refresh
    val back = Icons.Rounded.ArrowBack
    val power = Icons.Rounded.PowerSettingsNew
    val restart = Icons.Rounded.RestartAlt
    val update = Icons.Rounded.SystemUpdate
    /**
     * ota repeats update's SystemUpdate glyph, so both names resolve to the same vector; pointing
     * one elsewhere leaves the other unchanged.
     */
    val ota = Icons.Rounded.SystemUpdate
    val bolt = Icons.Rounded.Bolt
    val palette = Icons.Rounded.Palette
    val lightMode = Icons.Rounded.LightMode
    val darkMode = Icons.Rounded.DarkMode
    val warning = Icons.Rounded.Warning
    /**
     * error uses the ErrorOutline variant within the Rounded family.
     */
    val error = Icons.Rounded.ErrorOutline
    val shield = Icons.Rounded.Shield
    val memory = Icons.Rounded.Memory
    /**
     * battery always shows the full-battery glyph, a fixed icon that carries no charge level.
     */
    val battery = Icons.Rounded.BatteryFull
    val tune = Icons.Rounded.Tune
    val article = Icons.Rounded.Article
    val bug = Icons.Rounded.BugReport
    val copy = Icons.Rounded.ContentCopy
    val add = Icons.Rounded.Add
    val search = Icons.Rounded.Search
    val delete = Icons.Rounded.Delete
    val upload = Icons.Rounded.Upload
    val download = Icons.Rounded.Download
    val folder = Icons.Rounded.Folder
    val more = Icons.Rounded.MoreVert
    val block = Icons.Rounded.Block
    /**
     * lock and unlock use the closed and open padlock glyphs.
     */
    val lock = Icons.Rounded.Lock
    val unlock = Icons.Rounded.LockOpen
    val info = Icons.Rounded.Info
    val backup = Icons.Rounded.Backup
    val restore = Icons.Rounded.Restore
    val clean = Icons.Rounded.CleaningServices
    val speed = Icons.Rounded.Speed
    val developer = Icons.Rounded.DeveloperMode
    val network = Icons.Rounded.NetworkCheck
    /**
     * size is drawn with the Straighten (ruler) glyph.
     */
    val size = Icons.Rounded.Straighten
    val extension = Icons.Rounded.Extension
    /**
     * module uses the Inventory2 glyph, while extension just above uses Extension, so the two are
     * separate icons.
     */
    val module = Icons.Rounded.Inventory2
    val wifi = Icons.Rounded.Wifi
    val usb = Icons.Rounded.Usb
    val android = Icons.Rounded.Android
    /**
     * check is the circled check mark, not a bare tick.
     */
    val check = Icons.Rounded.CheckCircle
    val chevron = Icons.Rounded.ChevronRight
    val save = Icons.Rounded.Save
    /**
     * deleteAll is the same Delete glyph as delete, so the two actions look identical unless the
     * surrounding UI tells them apart.
     */
    val deleteAll = Icons.Rounded.Delete
    val retry = Icons.Rounded.Replay
    val layers = Icons.Rounded.Layers
    val logcat = Icons.Rounded.ReceiptLong
}
