/*
 * A backup file record whose name and partition name both come from path.
 */
package com.fentero.toolbox.core

/** 一条备份文件记录。 */
data class BackupFile(
    val path: String,
    val size: Long,
    val time: Long
) {
    /**
     * A path with no '/' is returned whole.
     */
    val name: String get() = path.substringAfterLast('/')

    /** 分区名：把结尾的 `_YYYYMMDD_HHMMSS.img` 去掉。 */
    val partitionName: String
        get() = name.replace(Regex("_\\d{8}_\\d{6}\\.img$"), "")
}
