#!/bin/sh
# Undoes what setup.sh attached for the stand-in phone: detaches the loop devices of run/img,
# removes the /dev/block links and the loop nodes setup.sh had to make. The image files, run/ and
# the phone's folders (/sdcard, /data/…) stay, for the next setup.sh to reset.
D=$(cd "$(dirname "$0")" && pwd)
for img in "$D"/run/img/*.img; do
  [ -e "$img" ] && losetup -j "$img" | cut -d: -f1 | xargs -r -n1 losetup -d
done
rm -rf /dev/block/platform/stub
for l in /dev/block/by-name /dev/block/bootdevice; do [ -L "$l" ] && rm -f "$l"; done
rmdir /dev/block/platform /dev/block 2>/dev/null
[ -f "$D/run/mknod.list" ] && xargs -r rm -f < "$D/run/mknod.list" && rm -f "$D/run/mknod.list"
exit 0
