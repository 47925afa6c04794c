/*
 * Runs MainActivity under Compose and checks two UI rules through AppDriver. The flash
 * confirmation stays disabled until the partition name is typed in full. System back from the file
 * editor or the APK inspector clears the view model state each one holds. DeviceStandIn.setUp runs
 * in the constructor, before the compose rule starts the activity.
 */
package com.fentero.toolbox.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import com.fentero.toolbox.DeviceStandIn
import com.fentero.toolbox.MainActivity
import java.io.File
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Rules of the app's UI that the jobs rest on, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class UiRulesTest {
    /**
     * Runs at construction, before JUnit applies the rule that launches the activity.
     */
    init { DeviceStandIn.setUp() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * AppDriver wraps the rule; tap, expect, settle, files, openFile, systemBack and vm below come
     * from it.
     */
    private val app = AppDriver(compose)

    @Test
    fun flashConfirmStaysDisabledUntilThePartitionNameIsTyped() = with(app) {
        settle()
        // The first listed partition; its name is the text that must be typed to confirm.
        val part = vm.partitions.first().name
        tap("分区"); tap(part); tap("刷入镜像")
        // The document picker answers with an image file.
        val picked = File("/sdcard/nav_${System.nanoTime()}.img").apply { writeBytes(ByteArray(16)); deleteOnExit() }
        // Answers the picker activity that the flash button started with the picked file's Uri, as
        // if the user had chosen it.
        compose.runOnUiThread {
            val shadow = shadowOf(compose.activity)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        val confirm = compose.onNode(hasText("开始刷写") and hasClickAction())
        confirm.assertIsNotEnabled()
        // Every character but the last: a prefix of the name must not enable the button.
        compose.onNode(hasSetTextAction()).performTextInput(part.dropLast(1))
        confirm.assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput(part.takeLast(1))
        confirm.assertIsEnabled()
        tap("取消")
        // Cancel must lead back to a screen showing the partition's name.
        expect(part)
    }

    @Test
    fun systemBackFromEditorAndInspectorClosesTheirState() = with(app) {
        settle()
        val (txt, apk) = files()
        tap("文件管理")
        openFile(txt); expect(txt)
        // Waits for the editor to finish loading before pressing back.
        compose.waitUntil(20_000) { !vm.fmEditorLoading }
        systemBack(); expect("文件管理")
        assertNull(vm.fmEditorPath)
        openFile(apk)
        compose.waitUntil(20_000) { vm.apkDetails != null }
        systemBack(); expect("文件管理")
        assertNull(vm.apkDetails)
    }
}
