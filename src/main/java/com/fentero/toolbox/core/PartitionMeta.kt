/*
 * Maps partition names to display names, danger levels, slot letters and usage notes, keyed on the
 * lowercase name with any _a/_b suffix removed by baseName. Partition's computed properties
 * delegate here, so each property read repeats the lookup. Names missing from a table fall back:
 * friendly returns the base name itself, danger returns RISKY, and note returns a generic warning.
 */
package com.fentero.toolbox.core

/** 分区的人话说明、危险等级、槽位信息。 */
object PartitionMeta {

    /**
     * Keys are base names, so a slotted name like "vbmeta_system_a" finds its entry only through
     * baseName.
     */
    private val friendlyNames = mapOf(
        "boot" to "内核 Boot", "init_boot" to "Init Boot", "vendor_boot" to "Vendor Boot",
        "recovery" to "Recovery 恢复模式", "dtbo" to "设备树 DTBO",
        "vbmeta" to "验证启动 VBMeta", "vbmeta_system" to "验证启动 System", "vbmeta_vendor" to "验证启动 Vendor",
        "super" to "动态分区 Super", "system" to "系统 System", "system_ext" to "系统扩展",
        "vendor" to "供应商 Vendor", "product" to "产品 Product", "odm" to "厂商定制 ODM",
        "userdata" to "用户数据 Data", "metadata" to "元数据 Metadata", "cache" to "缓存 Cache",
        "persist" to "传感器持久化", "modem" to "基带 Modem", "modemst1" to "基带备份 1", "modemst2" to "基带备份 2",
        "efs" to "EFS 串号区", "misc" to "启动控制 Misc", "param" to "参数 Param", "logo" to "开机 Logo",
        "frp" to "恢复出厂保护", "xbl" to "引导 XBL", "abl" to "引导 ABL", "tz" to "安全区 TZ",
        "hyp" to "虚拟化 HYP", "devcfg" to "设备配置", "sbl1" to "二级引导 SBL1",
        "rpm" to "资源电源 RPM", "pmic" to "电源管理 PMIC", "keymaster" to "密钥 Keymaster",
        "cmnlib" to "公共库 CMNLIB", "cmnlib64" to "公共库 CMNLIB64", "dsp" to "数字信号 DSP",
        "bluetooth" to "蓝牙固件", "aop" to "常驻处理器 AOP", "qupfw" to "QSEE 固件",
        "multiimgoem" to "多媒体固件", "uefisecapp" to "UEFI 安全应用",
        "apdp" to "调试策略 APDP", "msadp" to "调试策略 MSADP", "devinfo" to "设备信息 Devinfo",
        "sparsecrc" to "稀疏校验", "bk1" to "备份分区 1", "bk2" to "备份分区 2",
    )

    /**
     * Membership here wins over safe in danger, because the when checks critical first.
     */
    private val critical = setOf(
        "xbl", "xbl_config", "abl", "tz", "hyp", "devcfg", "sbl1", "sbl2", "rpm", "pmic", "keymaster",
        "cmnlib", "cmnlib64", "bootloader", "uefisecapp", "apdp", "msadp", "aop", "qupfw", "multiimgoem",
        "devinfo", "frp", "modemst1", "modemst2", "efs", "persist"
    )

    private val safe = setOf("misc", "param", "logo", "cache", "sparsecrc")

    /**
     * Only isCommon reads this set, and cache, misc, param and logo also appear in safe.
     */
    private val common = setOf(
        "boot", "init_boot", "vendor_boot", "recovery", "dtbo", "vbmeta", "vbmeta_system", "vbmeta_vendor",
        "super", "system", "system_ext", "vendor", "product", "odm", "userdata", "cache", "metadata",
        "modem", "misc", "param", "logo"
    )

    /** 去掉 A/B 槽位后缀，得到规范名，用于所有查表。 */
    fun baseName(name: String): String {
        val n = name.lowercase()
        // Length must exceed 2, so a bare "_a" stays as is; "BOOT_A" becomes "boot", and "boot" is
        // unchanged.
        return if (n.length > 2 && (n.endsWith("_a") || n.endsWith("_b"))) n.dropLast(2) else n
    }

    fun friendly(name: String): String = friendlyNames[baseName(name)] ?: baseName(name)

    fun isCommon(name: String): Boolean = baseName(name) in common
    /**
     * Example: "tz_b" becomes "tz" and yields CRITICAL, "cache" yields SAFE, and "boot_a" yields
     * RISKY because boot is in neither set.
     */
    fun danger(name: String): Danger = when (baseName(name)) {
        in critical -> Danger.CRITICAL
        in safe -> Danger.SAFE
        else -> Danger.RISKY
    }

    /**
     * Checks the raw name case-sensitively, so "boot_a" gives A but "BOOT_A" gives null.
     */
    fun slot(name: String): String? = when {
        name.endsWith("_a") -> "A"
        name.endsWith("_b") -> "B"
        else -> null
    }

    /** 用途说明 */
    fun note(name: String): String = when (baseName(name)) {
        "boot", "init_boot" -> "内核与 ramdisk。刷入 Magisk 补丁的 boot 常从这里进行，务必先备份。"
        "recovery" -> "恢复模式镜像。部分设备没有独立 recovery 分区。"
        "dtbo" -> "设备树覆盖，影响屏幕、触摸等硬件描述。"
        "vbmeta" -> "Android 验证启动元数据，刷错可能导致无法开机。"
        "super" -> "动态分区容器，内含 system/vendor/product，通常需要 fastbootd 刷写。"
        "userdata" -> "用户数据，刷写等于恢复出厂并清空内部存储。"
        "metadata" -> "加密元数据，部分设备清空后需要格式化 data。"
        "persist" -> "传感器校准与设备指纹，丢失后可能出现传感器异常。"
        "modem" -> "基带固件，刷错会失去信号。"
        "efs" -> "IMEI 等网络身份信息，极度重要，务必先备份。"
        "xbl", "abl", "tz", "hyp", "sbl1", "devcfg" -> "引导链关键分区。刷错极可能变砖，仅建议在完整救砖方案下操作。"
        else -> "原始块设备，写入前请确认镜像与设备型号完全匹配。"
    }
}
