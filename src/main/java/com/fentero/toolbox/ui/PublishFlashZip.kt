package com.fentero.toolbox.ui

import com.fentero.toolbox.core.Paths
import java.io.File

/**
 * 把生成的刷机包以「大肥鱼工具箱_<时间>.zip」发布到 flashable 目录。
 */
internal suspend fun MainViewModel.publishFlashZip(zip: File, stamp: String): String? =
    publishFile("${Paths.BASE}/flashable", "\u5927\u80a5\u9c7c\u5de5\u5177\u7bb1_$stamp.zip", zip)
