/*
 * Holds the volatile output root that OutputStore sets, and the subdirectory getters rebuild from
 * it on every read.
 */
package com.fentero.toolbox.core

/** 输出根目录及其子目录。 */
object Paths {
    @Volatile
    var base: String = "/sdcard/Download/FenteRo"

    val BASE: String get() = base
    val BACKUP_DIR: String get() = "$base/backups"
    val APK_DIR: String get() = "$base/apks"
    val LOG_DIR: String get() = "$base/logs"
}
