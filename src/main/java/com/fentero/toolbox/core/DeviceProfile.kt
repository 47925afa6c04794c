/*
 * Holds the hardware and partition traits read from one device and turns the three partition flags
 * into a display label and a suggested flashing route. Both derived texts test the flags in a
 * fixed priority order.
 */
package com.fentero.toolbox.core

/** 探测到的设备硬件画像。 */
data class DeviceProfile(
    val brand: String,
    val model: String,
    val device: String,
    val android: String,
    val sdk: Int,
    val romName: String,
    val manufacturer: String,
    val isAb: Boolean,
    val slotSuffix: String,
    val isVirtualAb: Boolean,
    val isDynamic: Boolean,
    val superSize: Long,
    val byNameDir: String,
    val groupName: String,
    val metadataSlots: Int,
    val platform: String
) {
    /** 分区形态文案。 */
    val dynamicLabel: String get() = when {
        // Order matters here: a profile with both isVirtualAb and isDynamic true gets this first
        // label, never the plain dynamic one.
        isVirtualAb -> "Virtual A/B + 动态分区"
        isDynamic -> "动态分区 Super"
        isAb -> "A/B 分区"
        else -> "A-only / 传统分区"
    }

    /** 该形态的推荐刷写路径。 */
    val recommendedMethod: String get() = when {
        isDynamic -> "刷写 super.img / 卡刷包"
        isAb -> "按槽位刷写 boot 等分区"
        else -> "卡刷包 / dd 写入"
    }
}
