/*
 * One reading of the device built by DeviceRepo.snapshot and refreshed by DeviceRepo.quickRefresh.
 * Sizes are bytes, uptimeMs is milliseconds since boot when the reading was taken.
 */
package com.fentero.toolbox.core

/** 设备信息快照。slot 为 A / B / A-only，securityPatch 为安全补丁日期。 */
data class DeviceSnapshot(
    val brand: String,
    val model: String,
    val device: String,
    val android: String,
    val sdk: Int,
    val abi: String,
    val kernel: String,
    val securityPatch: String,
    val root: RootInfo,
    val selinux: String,
    val slot: String,
    val verifiedBoot: String,
    val crypto: String,
    val marketingName: String,
    val ramTotal: Long,
    val ramAvailable: Long,
    val storageTotal: Long,
    val storageAvailable: Long,
    val battery: Int,
    val charging: Boolean,
    val batteryTemp: Float,
    val chargingType: String,
    val fastCharge: Boolean,
    val chargeWatts: Float,
    val chargeWattsDerived: Boolean,
    val chargeCurrentMa: Int,
    val chargeVoltageV: Float,
    val chargeProtocol: String,
    val uptimeMs: Long,
) {
    val ramUsedRatio: Float get() = ratio(ramTotal - ramAvailable, ramTotal)
    val storageUsed: Long get() = storageTotal - storageAvailable
    val storageUsedRatio: Float get() = ratio(storageUsed, storageTotal)

    private fun ratio(used: Long, total: Long): Float =
        if (total > 0) (used.toFloat() / total).coerceIn(0f, 1f) else 0f
}
