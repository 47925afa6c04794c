/*
 * Lists the workshop tools, each with a Chinese display label.
 */
package com.fentero.toolbox.ui.screens

internal enum class WorkshopTool(val label: String) {
    SUPER_UNPACK("超级拆包"),
    SUPER_PACK("超级打包"),
    BOOT("Boot 镜像"),
    SPARSE("稀疏镜像"),
    FLASH_ZIP("刷机包"),
    ARCHIVE("压缩包")
}
