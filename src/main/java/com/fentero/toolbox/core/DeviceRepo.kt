/*
 * Builds a DeviceSnapshot of identity, OS, memory, storage and battery/charging state, and lists
 * system properties. snapshot reads platform APIs first, then, only when root.granted, runs one
 * shell script whose KEY:value output lines fill a map that later steps read to refine the
 * security labels, marketing name, current, voltage, wattage and charge type. quickRefresh takes a
 * snapshot built earlier and re-reads only the broadcast, BatteryManager, memory and storage
 * values, falling back to that base snapshot's fields where a live reading is missing, so a full
 * snapshot must exist first. properties runs getprop through RootShell and parses its output into
 * sorted pairs. The object keeps no mutable state between calls.
 */
package com.fentero.toolbox.core

import android.app.ActivityManager
import android.content.Context
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import android.content.Intent
import java.util.Locale

object DeviceRepo {
    fun snapshot(context: Context, root: RootInfo): DeviceSnapshot {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // getMemoryInfo fills this MemoryInfo in place; totalMem and availMem are read from it
        // when the snapshot is built.
        val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        // Storage figures describe the filesystem holding the data directory.
        val stat = StatFs(Environment.getDataDirectory().absolutePath)

        val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // Capacity percent; it is clamped to 0..100 only when the snapshot is returned.
        val battery = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        val bi = runCatching {
            // Registering a null receiver for the sticky battery intent returns the last broadcast
            // without subscribing; an exception leaves bi null, and every extra below then
            // defaults to 0.
            context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }.getOrNull()
        val plugged = bi?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
        val status = bi?.getIntExtra(BatteryManager.EXTRA_STATUS, 0) ?: 0
        val voltageMv = bi?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) ?: 0
        // The temperature extra is in tenths of a degree Celsius, so 312 becomes 31.2; with no
        // broadcast it is 0.
        val temp = (bi?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0) / 10f
        // Int.MIN_VALUE marks a failed read, so later code can tell it apart from a real zero or
        // negative current.
        val currentMicroAmp = runCatching {
            bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
        }.getOrDefault(Int.MIN_VALUE)
        // A full battery on a charger still counts as charging, as does any plug type or
        // BatteryManager.isCharging returning true.
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL ||
            plugged != 0 ||
            runCatching { bm.isCharging }.getOrDefault(false)

        // Root-extended info: SELinux / slot / boot state / encryption / marketing name / charging.
        // Each output line is tagged as KEY:value.
        var slotSuffix = "-"
        // The dash is the placeholder kept when root is absent or a probe prints an empty value.
        var selinuxState = "-"
        var bootState = "-"
        var encryptionState = "-"
        // Starts as the platform security patch string and is overwritten by the PATCH line when
        // root output has a non-empty one.
        var securityPatch = Build.VERSION.SECURITY_PATCH ?: "-"
        var kernel: String = System.getProperty("os.version") ?: "-"
        val extra = mutableMapOf<String, String>()
        if (root.granted) {
            val cmd =
                "echo \"SELINUX:\$(getenforce 2>/dev/null)\"\n" +
                "echo \"SLOT:\$(getprop ro.boot.slot_suffix 2>/dev/null)\"\n" +
                "echo \"BOOT:\$(getprop ro.boot.verifiedbootstate 2>/dev/null)\"\n" +
                "echo \"CRYPTO:\$(getprop ro.crypto.state 2>/dev/null)\"\n" +
                "echo \"PATCH:\$(getprop ro.build.version.security_patch 2>/dev/null)\"\n" +
                "echo \"KERNEL:\$(uname -r 2>/dev/null)\"\n" +
                "echo \"MARKET:\$(getprop ro.product.marketname 2>/dev/null)\"\n" +
                "echo \"MARKET_ODM:\$(getprop ro.product.odm.marketname 2>/dev/null)\"\n" +
                "echo \"MARKET_VENDOR:\$(getprop ro.product.vendor.marketname 2>/dev/null)\"\n" +
                "echo \"MARKET_SYSTEM:\$(getprop ro.product.system.marketname 2>/dev/null)\"\n" +
                "echo \"MARKET_CONFIG:\$(getprop ro.config.marketing_name 2>/dev/null)\"\n" +
                "echo \"MARKET_OPLUS:\$(getprop ro.vendor.oplus.market.name 2>/dev/null)\"\n" +
                "echo \"MARKET_VIVO:\$(getprop ro.vivo.market.name 2>/dev/null)\"\n" +
                "echo \"MARKET_DISPLAY:\$(getprop ro.product.displayname 2>/dev/null)\"\n" +
                "echo \"BAT_STATUS:\$(cat /sys/class/power_supply/battery/status 2>/dev/null)\"\n" +
                "echo \"BAT_CHARGE_TYPE:\$(cat /sys/class/power_supply/battery/charge_type 2>/dev/null)\"\n" +
                "echo \"BAT_CURRENT:\$(cat /sys/class/power_supply/battery/current_now 2>/dev/null)\"\n" +
                "echo \"BAT_VOLTAGE:\$(cat /sys/class/power_supply/battery/voltage_now 2>/dev/null)\"\n" +
                "echo \"BAT_POWER:\$(cat /sys/class/power_supply/battery/power_now 2>/dev/null)\"\n" +
                "echo \"USB_ONLINE:\$(cat /sys/class/power_supply/usb/online 2>/dev/null)\"\n" +
                "echo \"USB_TYPE:\$(cat /sys/class/power_supply/usb/type 2>/dev/null)\"\n" +
                "echo \"USB_REAL:\$(cat /sys/class/power_supply/usb/real_type 2>/dev/null)\"\n" +
                "echo \"USB_VMAX:\$(cat /sys/class/power_supply/usb/voltage_max 2>/dev/null)\"\n" +
                "echo \"USB_CMAX:\$(cat /sys/class/power_supply/usb/current_max 2>/dev/null)\"\n" +
                "echo \"USB_VNOW:\$(cat /sys/class/power_supply/usb/voltage_now 2>/dev/null)\"\n" +
                "echo \"USB_CNOW:\$(cat /sys/class/power_supply/usb/current_now 2>/dev/null)\"\n" +
                "echo \"WIRELESS_ONLINE:\$(cat /sys/class/power_supply/wireless/online 2>/dev/null)\"\n" +
                "echo \"CHARGER_TYPE:\$(cat /sys/class/power_supply/charger/charge_type 2>/dev/null)\""
            // Because stderr is discarded and every echo runs, each key is printed even when its
            // file or property is missing, just with an empty value.
            val extras = RootShell.exec(cmd, 25_000)
            for (line in extras.out.lineSequence()) {
                // Only the first colon splits, so values containing colons stay whole; lines with
                // no colon or a leading colon are skipped.
                val idx = line.indexOf(':')
                if (idx <= 0) continue
                val key = line.substring(0, idx)
                val value = line.substring(idx + 1).trim()
                // Every key is stored, empty values included, and a repeated key overwrites the
                // earlier one; the when below promotes a few keys to variables, ignoring empty
                // values except SLOT, which resets to a dash.
                extra[key] = value
            when (key) {
                "SELINUX" -> if (value.isNotEmpty()) selinuxState = value
                "SLOT" -> slotSuffix = if (value.isBlank()) "-" else value
                "BOOT" -> if (value.isNotEmpty()) bootState = value
                "CRYPTO" -> if (value.isNotEmpty()) encryptionState = value
                "PATCH" -> if (value.isNotEmpty()) securityPatch = value
                "KERNEL" -> if (value.isNotEmpty()) kernel = value
            }
            }
        }
        // _a gives A, _b gives B, an empty or dash suffix gives A-only, and anything else loses
        // its leading underscore, so _c becomes c.
        val slotLabel = if (slotSuffix == "_a") "A" else if (slotSuffix == "_b") "B" else if (slotSuffix.isEmpty() || slotSuffix == "-") "A-only" else slotSuffix.removePrefix("_")
        // Verified-boot colours map to localized labels; any other value, including the dash
        // placeholder, passes through unchanged.
        val boot = when (bootState) {
            "green" -> "已锁定 · 官方"
            "yellow" -> "已锁定 · 自签"
            "orange" -> "已解锁"
            "red" -> "验证失败"
            else -> bootState
        }
        // Known encryption states map to localized labels; anything else, including the dash, is
        // shown as is.
        val crypto = when (encryptionState) {
            "encrypted" -> "已加密"
            "unencrypted" -> "未加密"
            else -> encryptionState
        }
        // Only the first character is title-cased, using the default locale; the rest of
        // Build.BRAND is kept.
        val brand = Build.BRAND.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }

        // Marketing-name resolution. Order:
        //   1. Vendor system properties (root only).
        //   2. Hardcoded table of known model numbers → OEM marketing names.
        //   3. brand + model re-composition (filter "code-like" model strings).
        val vendorProps = listOf(
            "MARKET", "MARKET_ODM", "MARKET_VENDOR",
            "MARKET_SYSTEM", "MARKET_CONFIG", "MARKET_OPLUS", "MARKET_VIVO", "MARKET_DISPLAY"
        ).mapNotNull { extra[it]?.trim() }
        // A vendor value equal to the model or device code is rejected as not a real marketing
        // name. Without root, extra is empty, so this list is empty and fromVendor is null.
        val fromVendor = vendorProps.firstOrNull { v ->
            v.isNotBlank() && !v.equals(Build.MODEL, ignoreCase = true) && !v.equals(Build.DEVICE, ignoreCase = true)
        }
        // Exact, case-sensitive lookup; an unknown model yields null and falls through to
        // friendlyName.
        val fromLookup = KNOWN_MARKETING[Build.MODEL ?: ""]
        val market = fromVendor ?: fromLookup ?: friendlyName(brand, Build.MODEL ?: "Android", Build.DEVICE ?: "")

        val statusLabelPrimary = extra["BAT_STATUS"].orEmpty()
        // The kernel's text status wins; otherwise the broadcast code becomes an English word,
        // which the kind selection below compares against Full.
        val statusLabel = if (statusLabelPrimary.isNotBlank()) statusLabelPrimary else statusText(bi?.getIntExtra(BatteryManager.EXTRA_STATUS, 0) ?: 0)
        // Wireless counts from either the kernel flag or the broadcast plug type, while USB online
        // relies only on the kernel flag and is therefore false without root.
        val wirelessOnline = extra["WIRELESS_ONLINE"] == "1" || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS
        val usbOnline = extra["USB_ONLINE"] == "1"

        // Joining the four type strings lowercased lets one substring test search all of them.
        val typeBlob = listOf(
            extra["BAT_CHARGE_TYPE"].orEmpty(),
            extra["USB_REAL"].orEmpty(),
            extra["USB_TYPE"].orEmpty(),
            extra["CHARGER_TYPE"].orEmpty()
        ).joinToString(" ").lowercase()
        // The first match wins, so each longer token is tested before the shorter token it
        // contains; an empty result means no recognized protocol.
        val kernelFastCharger = when {
            "supervooc" in typeBlob -> "SuperVOOC"
            "vooc" in typeBlob -> "VOOC"
            "pps" in typeBlob -> "PPS"
            "pd" in typeBlob -> "PD"
            "qc" in typeBlob -> "QC"
            "scp" in typeBlob -> "SCP"
            "fcp" in typeBlob -> "FCP"
            "flash" in typeBlob || "turbo" in typeBlob -> "快充"
            else -> ""
        }

        // Battery current: Android reports different signs / units across vendors;
        // normalize to a positive mA value.
        var currentNow = extra["BAT_CURRENT"]?.toLongOrNull()
            ?: extra["USB_CNOW"]?.toLongOrNull()
            ?: currentMicroAmp.takeIf { it != Int.MIN_VALUE }?.toLong()
            ?: 0L
        val absCurrent = kotlin.math.abs(currentNow)
        // Magnitudes over 20 000 000 are divided by 1000 before the microamp-to-milliamp step: -2
        // 500 000 becomes 2500 mA, while 25 000 000 becomes 25 000 and then 25 mA.
        if (absCurrent > 20_000_000) currentNow /= 1000
        // The sign is dropped, so charge and discharge give the same magnitude, capped at 30 000
        // mA.
        var chargeCurrentMa = (kotlin.math.abs(currentNow) / 1000L).toInt().coerceIn(0, 30000)

        // Charging voltage: battery's own voltage_now, else the broadcast; USB-C voltage_now
        // takes over while USB is online. Some kernels expose millivolts, others microvolts.
        val batVoltageRaw = extra["BAT_VOLTAGE"]?.toLongOrNull() ?: 0L
        var chargeVoltageV = when {
            // For example 4350 is read as millivolts: 4350 × 1000 / 1 000 000 = 4.35 V.
            batVoltageRaw in 1L..20_000L -> batVoltageRaw * 1000 / 1_000_000f  // millivolts
            // For example 4 350 000 gives 4.35 V.
            batVoltageRaw > 0L -> batVoltageRaw / 1_000_000f            // assume microvolts
            else -> voltageMv / 1000f
        }
        if (usbOnline) {
            val usbVoltageNow = extra["USB_VNOW"]?.toLongOrNull() ?: 0L
            // Only readings above 1 V replace the battery voltage, so 9 000 000 gives 9 V while a
            // zero USB reading keeps the battery value.
            if (usbVoltageNow > 1_000_000L) chargeVoltageV = usbVoltageNow / 1_000_000f
        }

        // Compute charging wattage. Priority:
        //   1. Battery driver's power_now.
        //   2. USB-C negotiated voltage_max × current_max.
        //   3. Live U × I.
        val powerNowMicroW = extra["BAT_POWER"]?.toLongOrNull() ?: 0L
        val usbVmaxUv = extra["USB_VMAX"]?.toLongOrNull() ?: 0L
        val usbCmaxUa = extra["USB_CMAX"]?.toLongOrNull() ?: 0L
        // Destructuring follows ChargeInfo's property order: fast, watts, derived, kind.
        val (fastCharge, chargeWatts, chargeWattsDerived, chargingType) = run {
            var watts = 0f
            var derivedFromUi = false
            if (charging) {
                when {
                    // power_now is in microwatts, so 18 000 000 gives 18 W; it counts as measured,
                    // so derived stays false.
                    powerNowMicroW > 0 -> watts = powerNowMicroW / 1_000_000f
                    usbOnline && usbVmaxUv > 0L && usbCmaxUa > 0L -> {
                        // For example 9 000 000 µV × 2 000 000 µA gives 9 V × 2 A = 18 W, the
                        // negotiated maximum rather than live draw.
                        watts = (usbVmaxUv / 1_000_000f) * (usbCmaxUa / 1_000_000f)
                        derivedFromUi = true
                    }
                    chargeVoltageV > 0f && chargeCurrentMa > 0 -> {
                        // For example 2500 mA at 4.35 V gives 2.5 × 4.35 ≈ 10.9 W.
                        watts = (chargeCurrentMa / 1000f) * chargeVoltageV
                        derivedFromUi = true
                    }
                }
            }
            // A result above 300 W is discarded and its derived flag cleared; when not charging,
            // watts stays 0.
            if (watts !in 0f..300f) {
                watts = 0f
                derivedFromUi = false
            }
            // Fast charging needs charging plus any one of a recognized protocol token, at least
            // 15 W, or at least 1500 mA.
            val fast = charging && (kernelFastCharger.isNotEmpty() || watts >= 15f || chargeCurrentMa >= 1500)
            ChargeInfo(
                fast = fast,
                watts = watts,
                derived = derivedFromUi,
                kind = when {
                    // Branch order matters: full outranks the plug type, and broadcast plug types
                    // outrank the kernel USB flag, which names the charger only when the broadcast
                    // reports no known plug.
                    !charging -> "未充电"
                    statusLabel.equals("Full", ignoreCase = true) -> "已充满"
                    plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS || wirelessOnline -> "无线充电"
                    plugged == BatteryManager.BATTERY_PLUGGED_USB -> "USB 充电"
                    plugged == BatteryManager.BATTERY_PLUGGED_AC -> "有线充电"
                    usbOnline -> "USB-C 充电"
                    else -> "充电中"
                }
            )
        }

        // Charge protocol label: prefer kernel-named fast charge type, otherwise generic fast charge.
        val chargeProtocol = when {
            // A recognized kernel token is shown as is; otherwise fast charging gets a generic
            // localized label, and slow charging gets an empty string.
            kernelFastCharger.isNotEmpty() -> kernelFastCharger
            fastCharge -> "快充"
            else -> ""
        }

        // uptimeMs records milliseconds since boot, read from elapsedRealtime at the moment of
        // building.
        return DeviceSnapshot(
            brand = brand,
            model = Build.MODEL ?: "Android",
            device = Build.DEVICE ?: "-",
            android = Build.VERSION.RELEASE ?: "-",
            sdk = Build.VERSION.SDK_INT,
            abi = Build.SUPPORTED_ABIS.firstOrNull() ?: "-",
            kernel = kernel,
            securityPatch = securityPatch,
            root = root,
            selinux = selinuxState,
            slot = slotLabel,
            verifiedBoot = boot,
            crypto = crypto,
            marketingName = market,
            ramTotal = mi.totalMem,
            ramAvailable = mi.availMem,
            storageTotal = stat.totalBytes,
            storageAvailable = stat.availableBytes,
            battery = battery.coerceIn(0, 100),
            charging = charging,
            batteryTemp = temp,
            chargingType = chargingType,
            fastCharge = fastCharge,
            chargeWatts = chargeWatts,
            chargeWattsDerived = chargeWattsDerived,
            chargeCurrentMa = chargeCurrentMa,
            chargeVoltageV = chargeVoltageV,
            chargeProtocol = chargeProtocol,
            uptimeMs = SystemClock.elapsedRealtime()
        )
    }

    /**
     * Lets the run block return four values at once; its property order must match the
     * destructuring declaration.
     */
    private data class ChargeInfo(
        val fast: Boolean,
        val watts: Float,
        val derived: Boolean,
        val kind: String
    )

    /** Quick update of a few volatile fields (battery %, charging, memory). Avoids full rebuild. */
    fun quickRefresh(context: Context, base: DeviceSnapshot): DeviceSnapshot {
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        val stat = StatFs(Environment.getDataDirectory().absolutePath)
        val bi = runCatching {
            context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }.getOrNull()
        val plugged = bi?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
        val status = bi?.getIntExtra(BatteryManager.EXTRA_STATUS, 0) ?: 0
        val rawLevel = bi?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = bi?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        /**
         * Percent from level and scale, so level 45 at scale 50 gives 90; a missing level or
         * non-positive scale falls back to the capacity property.
         */
        val pct = if (rawLevel >= 0 && scale > 0) rawLevel * 100 / scale else bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        /**
         * A zero or negative reading keeps the base snapshot's percent.
         */
        val effectiveBattery = if (pct > 0) pct else base.battery
        val voltMv = bi?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) ?: 0
        val liveTemp = (bi?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0) / 10f
        val currentMicro = runCatching {
            bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
        }.getOrDefault(Int.MIN_VALUE)
        /**
         * No unit correction applies here: the value is taken as microamps with the sign dropped,
         * so -1 800 000 gives 1800 mA; a failed read keeps the base value.
         */
        val liveCurrentMa = if (currentMicro != Int.MIN_VALUE) kotlin.math.abs(currentMicro) / 1000 else base.chargeCurrentMa
        val liveVoltageV = if (voltMv > 0) voltMv / 1000f else base.chargeVoltageV
        /**
         * Same rule as snapshot, without the BatteryManager.isCharging fallback.
         */
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL ||
            plugged != 0

        /**
         * mA × V / 1000 gives watts, so 2000 mA at 4.4 V gives 8.8 W.
         */
        var liveWatts = if (charging && liveVoltageV > 0f && liveCurrentMa > 0)
            liveCurrentMa * liveVoltageV / 1000f else 0f
        /**
         * A near-zero live figure while still charging reuses the base snapshot's wattage instead
         * of dropping to zero.
         */
        if (liveWatts <= 0.05f && charging && base.chargeWatts > 0.05f) {
            liveWatts = base.chargeWatts
        }
        if (liveWatts !in 0f..300f) liveWatts = 0f

        val isFull = status == BatteryManager.BATTERY_STATUS_FULL
        /**
         * An unknown plug type keeps the base snapshot's label, and the kernel wireless and USB
         * flags are not re-read.
         */
        val chargingTypeLive = when {
            !charging -> "未充电"
            isFull -> "已充满"
            plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS -> "无线充电"
            plugged == BatteryManager.BATTERY_PLUGGED_USB -> "USB 充电"
            plugged == BatteryManager.BATTERY_PLUGGED_AC -> "有线充电"
            else -> base.chargingType
        }
        /**
         * A full battery never counts as fast charging here, while a protocol found by the base
         * snapshot keeps fast charging true whenever charging.
         */
        val fastCharge = charging && !isFull && (liveWatts >= 15f || liveCurrentMa >= 1500 || base.chargeProtocol.isNotBlank())
        /**
         * copy keeps identity, security, marketing name, ramTotal and protocol from the base;
         * memory availability, storage and battery fields change, and the wattage is always
         * flagged as derived.
         */
        return base.copy(
            ramAvailable = mi.availMem,
            storageTotal = stat.totalBytes,
            storageAvailable = stat.availableBytes,
            battery = effectiveBattery.coerceIn(0, 100),
            charging = charging,
            batteryTemp = if (liveTemp > 0f) liveTemp else base.batteryTemp,
            chargingType = chargingTypeLive,
            fastCharge = fastCharge,
            chargeWatts = liveWatts,
            chargeWattsDerived = true,
            chargeCurrentMa = liveCurrentMa,
            chargeVoltageV = liveVoltageV
        )
    }

    /**
     * Gives the English words the kind selection compares against; unknown codes, including 0 from
     * a missing broadcast, give an empty string.
     */
    private fun statusText(status: Int): String = when (status) {
        BatteryManager.BATTERY_STATUS_CHARGING -> "Charging"
        BatteryManager.BATTERY_STATUS_DISCHARGING -> "Discharging"
        BatteryManager.BATTERY_STATUS_FULL -> "Full"
        BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "Not charging"
        else -> ""
    }

    /** Curated map: Android `Build.MODEL` → OEM marketing name. */
    private val KNOWN_MARKETING = mapOf(
        // Xiaomi / Redmi
        "23127PN0CC" to "Xiaomi 14",
        "23116PN5BC" to "Xiaomi 14 Pro",
        "2311DRK48C" to "Redmi K70E",
        "23113RKC6C" to "Redmi K70",
        "23117RK66C" to "Redmi K70 Pro"
    )

    /** Readable device name built from brand and model. */
    private fun friendlyName(brand: String, model: String, device: String): String {
        val m = model.trim()
        // A model of six or more uppercase letters, digits or hyphens, such as ABC-123, or one
        // equal to the device codename, counts as an internal code.
        val modelLooksLikeCode = m.matches(Regex("^[A-Z0-9-]{6,}$")) || m.equals(device, ignoreCase = true)
        // A blank model and a code-like model both collapse to the brand followed by a localized
        // generic phone label.
        if (m.isBlank()) return "$brand 手机"
        // If model already contains the brand name, just return it.
        if (m.contains(brand, ignoreCase = true) && !modelLooksLikeCode) return m
        if (modelLooksLikeCode) {
            // Don't fabricate a name; fall back to a generic brand label.
            return "$brand 手机"
        }
        // Prefix the brand.
        return if (m.contains(' ')) "$brand $m" else "$brand $m"
    }

    fun properties(): List<Pair<String, String>> {
        // Runs getprop through RootShell.exec with a 20 000 timeout argument; only its standard
        // output is parsed.
        val r = RootShell.exec("getprop", 20_000)
        // Matches lines shaped as [key]: [value]; the key ends at the first closing bracket
        // followed by colon-space, and the value runs to the last closing bracket, so [] yields an
        // empty string.
        val regex = Regex("^\\[(.+?)]: \\[(.*)]$")
        // Non-matching lines are dropped, and the pairs are sorted by key with any duplicates
        // kept.
        return r.out.lineSequence()
            .mapNotNull { line ->
                val m = regex.find(line) ?: return@mapNotNull null
                m.groupValues[1] to m.groupValues[2]
            }
            .sortedBy { it.first }
            .toList()
    }
}
