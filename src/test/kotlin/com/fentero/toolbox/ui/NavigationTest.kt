package com.fentero.toolbox.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.lifecycle.ViewModelProvider
import com.fentero.toolbox.DeviceStandIn
import com.fentero.toolbox.MainActivity
import com.fentero.toolbox.ModuleStoreStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Drives MainActivity as a user does; shared by NavigationTest and UiRulesTest. */
class AppDriver(val compose: AndroidComposeTestRule<*, MainActivity>) {
    val vm get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    /** Waits until the app has settled: root granted, device and partitions read, no operation showing. */
    fun settle() = compose.waitUntil(60_000) { vm.root?.granted == true && vm.device != null && vm.partitions.isNotEmpty() && vm.op == null }

    /** A screen's title: text that is no tile's or tab's (some share the title's words). */
    fun shown(title: String) = compose.onAllNodes(hasText(title) and !hasClickAction()).fetchSemanticsNodes().isNotEmpty()
    fun expect(title: String) = compose.waitUntil(20_000) { shown(title) }

    private fun button(text: String) = hasText(text) and hasClickAction() and !hasSetTextAction()
    fun tap(text: String) {
        val node = compose.onAllNodes(button(text)).onFirst()
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** The header's back button, or the system back where a screen has none. */
    fun back() {
        val button = compose.onAllNodesWithContentDescription("返回")
        if (button.fetchSemanticsNodes().isNotEmpty()) button.onFirst().performClick() else systemBack()
    }
    fun systemBack() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    /** Taps a file of the file manager's current folder, found through its filter field. */
    fun openFile(name: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(name)
        compose.waitUntil(20_000) { compose.onAllNodes(button(name)).fetchSemanticsNodes().isNotEmpty() }
        tap(name)
    }

    /** A text file and an APK (a copy of the stand-in's Notes app) under /sdcard. */
    fun files(): Pair<String, String> {
        val stem = "nav_${System.nanoTime()}"
        File("/sdcard/$stem.txt").apply { writeText("hello"); deleteOnExit() }
        File("/data/app/com.example.notes-1/base.apk").copyTo(File("/sdcard/$stem.apk")).deleteOnExit()
        return "$stem.txt" to "$stem.apk"
    }
}

/** Reaches every screen of Screen.kt through the app's own navigation and goes back with the app's back (issue 10). */
@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    init {
        DeviceStandIn.setUp()
        System.setProperty("fentero.store.api", "http://127.0.0.1:${ModuleStoreStandIn.port}")
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(compose)

    @Test
    fun everyScreenIsReachedAndLeftByTheAppsNavigation() = with(app) {
        settle()
        val (txt, apk) = files()
        val part = vm.partitions.first().name
        val home = "大肥鱼工具箱"
        // The Modules header's second button opens the store (its icons carry no description).
        val storeButton = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
        // Each entry navigates and gives the title that must then show.
        val ways: List<() -> String> = listOf(
            { home },
            { tap("分区管理"); "分区管理" }, { back(); home },
            { tap("备份仓库"); "备份仓库" }, { back(); home },
            { tap("应用管理"); "应用管理" }, { back(); home },
            { tap("OTA 升级"); "OTA 升级" }, { back(); home },
            { tap("镜像工坊"); "镜像工坊" }, { back(); home },
            { tap("模块仓库"); "模块仓库" }, { back(); home },
            { tap("USB 刷机"); "USB 刷机" }, { back(); home },
            { tap("设置"); "设置" }, { back(); home },
            { tap("模块管理"); "Magisk 模块" },
            { compose.onAllNodes(storeButton)[1].performClick(); "模块仓库" }, { back(); "Magisk 模块" }, { back(); home },
            { tap("文件管理"); "文件管理" },
            { openFile(txt); txt }, { back(); "文件管理" },
            { openFile(apk); compose.waitUntil(20_000) { vm.apkDetails != null }; vm.apkDetails!!.label }, { back(); "文件管理" },
            { back(); home },
            { tap("分区"); "分区管理" }, { tap(part); part }, { back(); "分区管理" },
            { tap("应用"); "应用管理" },
            { tap("工具"); "工具" },
            { tap("系统属性"); "系统属性" }, { back(); "工具" },
            { tap("拆包工具"); "拆包工具" }, { back(); "工具" },
            { tap("终端"); "终端" },
            { tap("首页"); home },
        )
        ways.forEachIndexed { i, way ->
            val title = way()
            runCatching { expect(title) }.onFailure { throw AssertionError("step $i: title \"$title\" not shown", it) }
        }
    }
}
