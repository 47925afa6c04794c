package com.fentero.toolbox.core

/** 一个可识别的闪存分区。 */
data class Partition(
    val name: String,   // 分区名，可带 A/B 槽位后缀，如 boot_a
    val path: String,
    val size: Long
) {
    /** 友好中文名 */
    val friendly: String get() = PartitionMeta.friendly(name)

    /** 危险等级 */
    val danger: Danger get() = PartitionMeta.danger(name)

    /** A/B 槽位（无则 null） */
    val slot: String? get() = PartitionMeta.slot(name)

    /** 用途与风险说明 */
    val note: String get() = PartitionMeta.note(name)
}
