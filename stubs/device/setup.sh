#!/bin/sh
# Lays out the stand-in phone on this machine (run as root; idempotent; each run resets the phone
# to this seed): block partitions as small image files in run/img attached to loop devices and
# linked from /dev/block/by-name and /dev/block/bootdevice/by-name; /sdcard (-> /storage/emulated/0)
# with Download/; /data/adb/modules with two sample modules; /data/local/tmp, /data/ota_package,
# /data/dalvik-cache, /data/app and /data/data; and the state the stand-ins in bin/ keep in run/
# (properties, packages, SELinux mode, display, network interfaces, log buffer, records).
set -e
D=$(cd "$(dirname "$0")" && pwd)
RUN=$D/run
[ "$(id -u)" = 0 ] || { echo "setup.sh: run as root" >&2; exit 1; }
mkdir -p "$RUN/img" /dev/block/platform/stub/by-name
for l in by-name:platform/stub/by-name bootdevice:platform/stub; do
  [ -L "/dev/block/${l%%:*}" ] || [ ! -e "/dev/block/${l%%:*}" ] && ln -sfn "${l#*:}" "/dev/block/${l%%:*}"
done

# name size-in-KiB: A/B slots (_a active), virtual A/B with a dynamic super, and a few others.
while read -r name kib; do
  img=$RUN/img/$name.img
  [ "$(stat -c %s "$img" 2>/dev/null)" = $((kib * 1024)) ] || {
    losetup -j "$img" | cut -d: -f1 | xargs -r -n1 losetup -d
    rm -f "$img"; truncate -s "${kib}K" "$img"
  }
  dev=$(losetup -j "$img" | head -n1 | cut -d: -f1)
  [ -n "$dev" ] || dev=$(losetup -f --show "$img" 2>/dev/null) || {
    n=0; while [ -e /dev/loop$n ]; do n=$((n + 1)); done
    mknod /dev/loop$n b 7 $n && echo /dev/loop$n >> "$RUN/mknod.list"
    losetup /dev/loop$n "$img"; dev=/dev/loop$n
  }
  # Fresh contents: zeros and the partition's name at its start.
  blkdiscard -f "$dev" 2>/dev/null || dd if=/dev/zero of="$dev" bs=64K count=$((kib / 64)) 2>/dev/null
  printf '%s\n' "$name" | dd of="$dev" conv=fsync 2>/dev/null
  ln -sfn "$dev" "/dev/block/platform/stub/by-name/$name"
done <<EOF
boot_a 4096
boot_b 4096
init_boot_a 2048
init_boot_b 2048
vendor_boot_a 4096
vendor_boot_b 4096
dtbo_a 1024
dtbo_b 1024
vbmeta_a 64
vbmeta_b 64
vbmeta_system_a 64
vbmeta_system_b 64
recovery 4096
super 32768
misc 1024
persist 1024
EOF

mkdir -p /storage/emulated/0/Download /data/local/tmp /data/ota_package
[ -e /sdcard ] || ln -s /storage/emulated/0 /sdcard
rm -rf /data/adb/modules /data/adb/modules_update /data/ota_package/* /data/dalvik-cache /data/app /data/data
for m in sample_tweaks:"Sample Tweaks":v1.0:1 sample_hosts:"Sample Hosts":v2.1:21; do
  id=${m%%:*} r=${m#*:}; name=${r%%:*} r=${r#*:}
  mkdir -p "/data/adb/modules/$id"
  printf 'id=%s\nname=%s\nversion=%s\nversionCode=%s\nauthor=Stand-in\ndescription=A sample module of the device stand-in.\n' \
    "$id" "$name" "${r%:*}" "${r#*:}" > "/data/adb/modules/$id/module.prop"
done
touch /data/adb/modules/sample_hosts/disable
mkdir -p /data/dalvik-cache/arm64
for f in system@framework@boot.art system@app@Settings@Settings.apk@classes.dex; do
  head -c 65536 /dev/urandom > "/data/dalvik-cache/arm64/$f"
done

# Packages: name system state label versionName; each gets a real APK built by aapt and app data.
: > "$RUN/packages"
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$fw" ] || echo "setup.sh: aapt or $fw missing, no APK files made" >&2
while read -r pkg sys state label ver; do
  apk=/data/app/$pkg-1/base.apk
  mkdir -p "${apk%/*}" "/data/data/$pkg/shared_prefs"
  echo '<map><int name="launches" value="3" /></map>' > "/data/data/$pkg/shared_prefs/prefs.xml"
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s" android:versionCode="1" android:versionName="%s"><application android:label="%s"/></manifest>\n' \
    "$pkg" "$ver" "$label" > "$RUN/AndroidManifest.xml"
  aapt package -f -M "$RUN/AndroidManifest.xml" -I "$fw" -F "$apk" >/dev/null 2>&1 || true
  echo "$pkg $sys $state 1 $apk" >> "$RUN/packages"
done <<EOF
com.android.systemui 1 enabled SystemUI 15
com.android.settings 1 enabled Settings 15
com.android.calculator2 1 disabled-user Calculator 8.6
com.example.notes 0 enabled Notes 1.2
com.example.game 0 disabled-user Game 3.0
com.fentero.toolbox 0 enabled Toolbox 1.0
EOF
rm -f "$RUN/AndroidManifest.xml"

cat > "$RUN/props" <<EOF
init.svc.adbd=running
init.svc.zygote=running
ro.board.platform=taro
ro.boot.dynamic_partitions=true
ro.boot.flash.locked=0
ro.boot.slot_suffix=_a
ro.boot.vbmeta.device_state=unlocked
ro.boot.verifiedbootstate=orange
ro.build.ab_update=true
ro.build.display.id=AP4A.250105.002
ro.build.fingerprint=Acme/acme_a1/acme_a1:15/AP4A.250105.002/250105:user/release-keys
ro.build.id=AP4A.250105.002
ro.build.tags=release-keys
ro.build.type=user
ro.build.version.incremental=250105
ro.build.version.release=15
ro.build.version.sdk=35
ro.build.version.security_patch=2025-01-05
ro.crypto.state=encrypted
ro.crypto.type=file
ro.debuggable=0
ro.hardware=qcom
ro.product.brand=Acme
ro.product.cpu.abi=arm64-v8a
ro.product.device=acme_a1
ro.product.manufacturer=Acme
ro.product.marketname=Acme Phone 1
ro.product.model=AP-2501
ro.product.name=acme_a1
ro.secure=1
ro.virtual_ab.enabled=true
sys.boot_completed=1
EOF
echo Enforcing > "$RUN/selinux"
echo 1080x2400 > "$RUN/wm.size"
echo 440 > "$RUN/wm.density"
printf 'lo 127.0.0.1/8\nwlan0 192.168.1.23/24\n' > "$RUN/ifaces"
rm -f "$RUN"/*.override "$RUN"/*.log "$RUN"/update_engine.*
: > "$RUN/logcat"
echo "setup.sh: stand-in phone ready ($(ls /dev/block/by-name | wc -l) partitions)"
