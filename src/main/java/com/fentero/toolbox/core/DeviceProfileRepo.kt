/*
 * Builds a DeviceProfile by running one shell script that prints each value as a KEY:value line,
 * parsing those lines into a map, and deriving every field from that map. Values missing from the
 * output fall back to android.os.Build where Build offers one. detect is a suspend function that
 * moves to the IO dispatcher and passes a 25 second timeout to the shell call. The private helpers
 * reduce raw ROM and maker strings to a fixed set of labels.
 */
package com.fentero.toolbox.core

import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 采集设备硬件画像：一次 shell 拉全部 prop + 分区信息。 */
object DeviceProfileRepo {

    suspend fun detect(): DeviceProfile = withContext(Dispatchers.IO) {
        // Several keys join two props, so whichever one is set fills the value. SUPER and
        // SUPERSIZE are printed only when a super block device exists, and a failed blockdev
        // prints 0.
        val result = RootShell.exec(
            """
            echo "MANU:${'$'}(getprop ro.product.manufacturer)"
            echo "BRAND:${'$'}(getprop ro.product.brand)"
            echo "MODEL:${'$'}(getprop ro.product.model)"
            echo "DEVICE:${'$'}(getprop ro.product.device)"
            echo "REL:${'$'}(getprop ro.build.version.release)"
            echo "SDK:${'$'}(getprop ro.build.version.sdk)"
            echo "PLATFORM:${'$'}(getprop ro.board.platform)${'$'}(getprop ro.hardware)"
            echo "SLOT:${'$'}(getprop ro.boot.slot_suffix)"
            echo "AB:${'$'}(getprop ro.build.ab_update)"
            echo "VAB:${'$'}(getprop ro.virtual_ab.enabled)${'$'}(getprop ro.boot.virtual_ab)"
            echo "MIUI:${'$'}(getprop ro.miui.ui.version.name)${'$'}(getprop ro.mi.os.version.name)"
            echo "OPLUS:${'$'}(getprop ro.build.version.oplusrom)${'$'}(getprop ro.build.version.opporom)"
            echo "VIVO:${'$'}(getprop ro.vivo.os.version)${'$'}(getprop ro.vivo.rom.version)"
            echo "MAGIC:${'$'}(getprop ro.build.version.magic)"
            echo "EMUI:${'$'}(getprop ro.build.version.emui)"
            echo "FLYME:${'$'}(getprop ro.flyme.version)${'$'}(getprop ro.flyme.published)"
            echo "ONEUI:${'$'}(getprop ro.build.version.oneui)"
            echo "LINEAGE:${'$'}(getprop ro.lineage.version)${'$'}(getprop ro.modversion)"
            echo "ID:${'$'}(getprop ro.build.display.id)"
            if [ -d /dev/block/by-name ]; then echo "BYNAME:/dev/block/by-name"; fi
            if [ -d /dev/block/bootdevice/by-name ]; then echo "BYNAME2:/dev/block/bootdevice/by-name"; fi
            p=""
            if [ -b /dev/block/by-name/super ]; then p=/dev/block/by-name/super;
            elif [ -b /dev/block/bootdevice/by-name/super ]; then p=/dev/block/bootdevice/by-name/super; fi
            if [ -n "${'$'}p" ]; then
              echo "SUPER:${'$'}p"
              echo "SUPERSIZE:${'$'}(blockdev --getsize64 "${'$'}p" 2>/dev/null || echo 0)"
            fi
            """.trimIndent(), timeoutMs = 25_000L
        )
        // Each line is split at its first colon only, so values that contain colons stay whole.
        // Lines with no key (i <= 0) are dropped, and a repeated key keeps its last value; for
        // example "SUPER:/dev/block/by-name/super" stores the path under SUPER.
        val v = HashMap<String, String>()
        result.out.lineSequence().forEach { line ->
            val i = line.indexOf(':'); if (i > 0) v[line.substring(0, i)] = line.substring(i + 1).trim()
        }
        val brand = v["BRAND"].orEmpty().ifBlank { Build.BRAND.orEmpty() }
        val manu = v["MANU"].orEmpty().ifBlank { Build.MANUFACTURER.orEmpty() }
        val model = v["MODEL"].orEmpty().ifBlank { Build.MODEL.orEmpty() }
        val device = v["DEVICE"].orEmpty().ifBlank { Build.DEVICE.orEmpty() }
        val slot = v["SLOT"].orEmpty()
        // A/B holds if the prop reads true, ignoring case, or if any slot suffix is set; an empty
        // AB with SLOT "_a" still gives true.
        val isAb = v["AB"].equals("true", true) || slot.isNotBlank()
        // This uses contains rather than equals because VAB joins two props, so a value such as
        // "truetrue" still counts.
        val isVab = v["VAB"].orEmpty().contains("true", true)
        val superPath = v["SUPER"].orEmpty()
        // A missing or non-numeric size becomes 0.
        val superSize = v["SUPERSIZE"]?.toLongOrNull() ?: 0L
        // Takes the first by-name directory that was found, and falls back to the plain path even
        // when neither exists.
        val byname = v["BYNAME"].orEmpty().ifBlank { v["BYNAME2"].orEmpty() }.ifBlank { "/dev/block/by-name" }
        val platform = v["PLATFORM"].orEmpty()
        val romName = detectRom(v)
        // This is a case-insensitive substring test on the joined platform and hardware string.
        // For example, "taro" picks the first group name, while a string containing none of the
        // fragments gets "main".
        val group = if (platform.contains("qcom", true) || platform.contains("msm", true)
            || platform.contains("sm", true) || platform.contains("waipio", true)
            || platform.contains("taro", true)) "qti_dynamic_partitions" else "main"

        // isDynamic depends only on whether a super device was found. metadataSlots is 3 for
        // virtual A/B, 2 for A/B and 1 otherwise.
        DeviceProfile(
            brand = brand, model = model, device = device,
            android = v["REL"].orEmpty().ifBlank { Build.VERSION.RELEASE.orEmpty() },
            sdk = v["SDK"]?.toIntOrNull() ?: Build.VERSION.SDK_INT,
            romName = romName,
            manufacturer = normalizeManufacturer(manu.ifBlank { brand }),
            isAb = isAb, slotSuffix = slot,
            isVirtualAb = isVab,
            isDynamic = superPath.isNotBlank(), superSize = superSize,
            byNameDir = byname, groupName = group,
            metadataSlots = if (isVab) 3 else if (isAb) 2 else 1,
            platform = platform
        )
    }

    /** 探测 ROM。 */
    private fun detectRom(v: Map<String, String>): String {
        val miui = v["MIUI"].orEmpty(); val oplus = v["OPLUS"].orEmpty()
        val vivo = v["VIVO"].orEmpty(); val magic = v["MAGIC"].orEmpty()
        val emui = v["EMUI"].orEmpty(); val flyme = v["FLYME"].orEmpty()
        val oneui = v["ONEUI"].orEmpty(); val lineage = v["LINEAGE"].orEmpty()
        val id = v["ID"].orEmpty()
        // Branches run top to bottom and the first match wins. The OS test comes before the plain
        // non-blank test on the same key, so "OS1.0" takes the first label rather than the second.
        return when {
            miui.contains("OS", true) || id.contains("HyperOS", true) -> "HyperOS"
            miui.isNotBlank() -> "MIUI"
            oplus.isNotBlank() -> "ColorOS / realme UI"
            vivo.isNotBlank() -> "OriginOS"
            magic.isNotBlank() -> "MagicOS"
            emui.isNotBlank() -> "EMUI / HarmonyOS"
            // The display id serves as a second source for ROMs whose own prop may be empty.
            flyme.isNotBlank() || id.contains("Flyme", true) -> "Flyme"
            oneui.isNotBlank() -> "One UI"
            lineage.isNotBlank() || id.contains("Lineage", true) -> "类原生 / AOSP"
            else -> "AOSP / 类原生"
        }
    }

    /** 厂商归一化。 */
    private fun normalizeManufacturer(raw: String): String {
        val r = raw.lowercase()
        // Matching uses lowercase substrings in a fixed order, so sub-brand names fold into their
        // parent label; "Redmi" yields the first label. Unmatched input is returned as given, or
        // "Unknown" when it is blank.
        return when {
            r.contains("xiaomi") || r.contains("redmi") || r.contains("poco") -> "Xiaomi"
            r.contains("oppo") -> "OPPO"
            r.contains("oneplus") -> "OnePlus"
            r.contains("realme") -> "realme"
            r.contains("vivo") || r.contains("iqoo") -> "vivo"
            r.contains("honor") -> "HONOR"
            r.contains("huawei") -> "Huawei"
            r.contains("meizu") -> "Meizu"
            r.contains("samsung") -> "Samsung"
            r.contains("google") -> "Google"
            else -> raw.ifBlank { "Unknown" }
        }
    }
}
