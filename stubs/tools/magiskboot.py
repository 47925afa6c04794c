#!/usr/bin/env python3
"""Stand-in for magiskboot (Magisk's boot image tool), as BootRepo runs it from the app's assets.

Only the two commands the app calls:
  magiskboot unpack <img>          split a boot/vendor_boot image into its parts in the current
                                   folder: kernel, ramdisk.cpio (decompressed), second, dtb,
                                   recovery_dtbo
  magiskboot repack <img> [out]    build a new image (default new-boot.img) from the parts in the
                                   current folder and the header of the original <img>
The image format is handed on to Debian's mkbootimg package (unpack_bootimg, mkbootimg; header
versions 0-3); gzip/xz/lzma/bzip2 parts are (de)compressed with Python's stdlib, lz4 with the
lz4 program. Exit status 0 means success.
The packaged asset is this program behind a small sh wrapper, padded with comment lines to
500,000 bytes by package-assets.sh: BootRepo refuses a magiskboot asset smaller than that (the
real binary is larger), and this stand-in is only a few KB.
"""
import bz2, gzip, lzma, os, struct, subprocess, sys, tempfile

# magic -> format name; the order matters only for the shared lzma prefix
FORMATS = [(b"\x1f\x8b", "gzip"), (b"\xfd7zXZ\x00", "xz"), (b"BZh", "bzip2"),
           (b"\x02\x21\x4c\x18", "lz4_legacy"), (b"\x04\x22\x4d\x18", "lz4"), (b"\x5d\x00\x00", "lzma")]
# part name written by unpack_bootimg -> file name in the work folder
PARTS = {"kernel": "kernel", "ramdisk": "ramdisk.cpio", "vendor_ramdisk": "ramdisk.cpio",
         "second": "second", "dtb": "dtb", "recovery_dtbo": "recovery_dtbo"}


def fmt_of(data):
    return next((name for magic, name in FORMATS if data.startswith(magic)), "raw")


def lz4(args, data):
    return subprocess.run(["lz4"] + args, input=data, stdout=subprocess.PIPE, check=True).stdout


def decompress(fmt, data):
    if fmt == "gzip":
        return gzip.decompress(data)
    if fmt in ("xz", "lzma"):
        return lzma.decompress(data)
    if fmt == "bzip2":
        return bz2.decompress(data)
    if fmt in ("lz4", "lz4_legacy"):
        return lz4(["-dc"], data)
    return data


def compress(fmt, data):
    if fmt == "gzip":
        return gzip.compress(data, 9, mtime=0)
    if fmt == "xz":
        return lzma.compress(data, lzma.FORMAT_XZ, lzma.CHECK_CRC32)
    if fmt == "lzma":
        return lzma.compress(data, lzma.FORMAT_ALONE)
    if fmt == "bzip2":
        return bz2.compress(data, 9)
    if fmt == "lz4_legacy":
        return lz4(["-l", "-12", "-c"], data)
    if fmt == "lz4":
        return lz4(["-12", "-c"], data)
    return data


def split(img, out):
    """Runs unpack_bootimg; returns its header fields (name -> value) and the parts it wrote."""
    with open(img, "rb") as f:
        magic = f.read(8)
    if magic not in (b"ANDROID!", b"VNDRBOOT"):
        raise ValueError("unsupported image format (no ANDROID!/VNDRBOOT header)")
    res = subprocess.run(["unpack_bootimg", "--boot_img", img, "--out", out],
                         stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
    if res.returncode != 0:
        raise ValueError("unpack_bootimg failed: " + res.stdout.strip())
    info = {}
    for line in res.stdout.splitlines():
        key, _, value = line.partition(": ")
        info[key] = value
    if magic == b"VNDRBOOT":
        with open(img, "rb") as f:
            f.seek(12)
            info["page size"] = str(struct.unpack("<I", f.read(4))[0])
    parts = {name: os.path.join(out, name) for name in PARTS if os.path.exists(os.path.join(out, name))}
    return info, parts


def unpack(img):
    info, parts = split(img, ".")
    print("HEADER_VER      [%s]" % info.get("boot image header version", info.get("vendor boot image header version")))
    for name, path in parts.items():
        with open(path, "rb") as f:
            data = f.read()
        os.remove(path)
        if not data:
            continue
        fmt = fmt_of(data) if name in ("kernel", "ramdisk", "vendor_ramdisk") else "raw"
        with open(PARTS[name], "wb") as f:
            f.write(decompress(fmt, data))
        print("%-15s [%d] [%s]" % (PARTS[name], len(data), fmt))


def repack(img, out):
    with tempfile.TemporaryDirectory() as tmp:
        info, orig = split(img, tmp)
        vendor = "vendor boot image header version" in info
        version = int(info.get("vendor boot image header version" if vendor else "boot image header version"))
        args = ["mkbootimg", "--header_version", str(version)]
        for name, path in orig.items():
            mine = PARTS[name]
            if not os.path.exists(mine):
                continue
            with open(mine, "rb") as f:
                data = f.read()
            with open(path, "rb") as f:
                fmt = fmt_of(f.read(8)) if name in ("kernel", "ramdisk", "vendor_ramdisk") else "raw"
            if fmt_of(data) == "raw":
                data = compress(fmt, data)
            with open(path, "wb") as f:
                f.write(data)
            args += ["--" + name, path]
            print("%-15s [%d] [%s]" % (mine, len(data), fmt))
        cmdline = info.get("command line args", "") + info.get("additional command line args", "")
        if vendor:
            args += ["--vendor_boot", out, "--vendor_cmdline", info.get("vendor command line args", "")]
        else:
            args += ["-o", out, "--cmdline", cmdline, "--os_version", info["os version"]]
            if info["os patch level"] != "2000-00":  # mkbootimg refuses month 0; 0 is its default
                args += ["--os_patch_level", info["os patch level"]]
        if vendor or version < 3:
            args += ["--base", "0", "--pagesize", info["page size"], "--board", info.get("product name", ""),
                     "--kernel_offset", info["kernel load address"],
                     "--tags_offset", info["kernel tags load address"]]
            for key, opt in (("ramdisk load address", "--ramdisk_offset"), ("second bootloader load address",
                             "--second_offset"), ("dtb address", "--dtb_offset")):
                if key in info:
                    args += [opt, info[key]]
        res = subprocess.run(args, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
        if res.returncode != 0:
            if os.path.exists(out):  # mkbootimg opens its output before it fails
                os.remove(out)
            raise ValueError("mkbootimg failed: " + res.stdout.strip())
    print("Repacked %s -> %s" % (img, out))


def main(argv):
    if len(argv) >= 2 and argv[0] == "unpack":
        unpack(argv[1])
    elif len(argv) >= 2 and argv[0] == "repack":
        repack(argv[1], argv[2] if len(argv) > 2 else "new-boot.img")
    else:
        print("Usage: magiskboot unpack <bootimg> | magiskboot repack <origbootimg> [outbootimg]")
        return 1
    return 0


if __name__ == "__main__":
    try:
        sys.exit(main(sys.argv[1:]))
    except (OSError, ValueError, KeyError, EOFError, lzma.LZMAError, subprocess.CalledProcessError) as e:
        print("Error: %s" % e)
        sys.exit(1)
