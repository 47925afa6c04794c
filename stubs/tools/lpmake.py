#!/usr/bin/env python3
"""Stand-in for lpmake (AOSP's super partition image builder), as SuperPackRepo runs it.

Writes a super image with LP metadata (reserved 4 KiB, geometry and its backup, every metadata
slot and its backup, with their SHA-256 checksums; tables of partitions, extents, groups and the
one block device) and each partition's image at its extent, aligned to 1 MiB; raw, or Android
sparse with --sparse. Options, as the app passes them:
  --metadata-size N --super-name NAME --device-size auto|N --metadata-slots N [--virtual-ab] [-F]
  --group NAME:MAXSIZE ... --partition NAME:readonly|none:SIZE[:GROUP] ... --image NAME=PATH ...
  [--sparse] --output PATH
The packaged asset is this program behind a small sh wrapper, padded with comment lines to
1,000,000 bytes by package-assets.sh: SuperPackRepo refuses an lpmake asset smaller than that (the
real binary is larger), and this stand-in is only a few KB.
"""
import getopt, hashlib, os, struct, sys

SECTOR, BLOCK, ALIGN = 512, 4096, 1 << 20
RESERVED, GEOMETRY_SIZE = 4096, 4096


def align(n, a):
    return (n + a - 1) // a * a


def name36(s):
    return struct.pack("36s", s.encode())


def geometry(max_size, slots):
    def body(checksum):
        return struct.pack("<II32sIII", 0x616C4467, 52, checksum, max_size, slots, BLOCK)
    return body(hashlib.sha256(body(b"")).digest()).ljust(GEOMETRY_SIZE, b"\0")


def metadata(parts, groups, first_sector, device_size, super_name, virtual_ab):
    """One metadata slot: header + partition, extent, group and block device tables."""
    ptab, etab = b"", b""
    for p in parts:
        start = len(etab) // 24
        if p["size"]:
            etab += struct.pack("<QIQI", p["size"] // SECTOR, 0, p["offset"] // SECTOR, 0)
        ptab += name36(p["name"]) + struct.pack("<IIII", p["attrs"], start, len(etab) // 24 - start,
                                                p["group"])
    gtab = b"".join(name36(g) + struct.pack("<IQ", 0, size) for g, size in groups)
    btab = struct.pack("<QIIQ", first_sector, ALIGN, 0, device_size) + name36(super_name) + struct.pack("<I", 0)
    tables = ptab + etab + gtab + btab
    minor, header_size = (2, 256) if virtual_ab else (0, 128)
    descs, offset = b"", 0
    for table, entry in ((ptab, 52), (etab, 24), (gtab, 48), (btab, 64)):
        descs += struct.pack("<III", offset, len(table) // entry, entry)
        offset += len(table)

    def header(checksum):
        h = struct.pack("<IHHI32sI32s", 0x414C5030, 10, minor, header_size, checksum, len(tables),
                        hashlib.sha256(tables).digest()) + descs
        if virtual_ab:
            h += struct.pack("<I", 1)  # LP_HEADER_FLAG_VIRTUAL_AB_DEVICE
        return h.ljust(header_size, b"\0")
    return header(hashlib.sha256(header(b"")).digest()) + tables


class RawOut:
    def __init__(self, path, size):
        self.f = open(path, "wb")
        self.size = size

    def write(self, offset, data):
        self.f.seek(offset)
        self.f.write(data)

    def close(self):
        self.f.truncate(self.size)
        self.f.close()


class SparseOut:
    """Android sparse image: RAW chunks for data, FILL (zero) for zero blocks, DONT_CARE for gaps."""
    def __init__(self, path, size):
        self.f = open(path, "wb")
        self.f.write(b"\0" * 28)
        self.size, self.pos, self.chunks = size, 0, 0

    def chunk(self, kind, blocks, payload=b""):
        self.f.write(struct.pack("<HHII", kind, 0, blocks, 12 + len(payload)) + payload)
        self.chunks += 1

    def write(self, offset, data):  # called with increasing, block-aligned offsets
        if offset > self.pos:
            self.chunk(0xCAC3, (offset - self.pos) // BLOCK)
        data = data.ljust(align(len(data), BLOCK), b"\0")
        start = 0
        while start < len(data):
            zero = data[start:start + BLOCK] == bytes(BLOCK)
            end = start + BLOCK
            while end < len(data) and (data[end:end + BLOCK] == bytes(BLOCK)) == zero:
                end += BLOCK
            if zero:
                self.chunk(0xCAC2, (end - start) // BLOCK, bytes(4))
            else:
                self.chunk(0xCAC1, (end - start) // BLOCK, data[start:end])
            start = end
        self.pos = offset + len(data)

    def close(self):
        if self.size > self.pos:
            self.chunk(0xCAC3, (self.size - self.pos) // BLOCK)
        self.f.seek(0)
        self.f.write(struct.pack("<IHHHHIIII", 0xED26FF3A, 1, 0, 28, 12, BLOCK, self.size // BLOCK,
                                 self.chunks, 0))
        self.f.close()


def main(argv):
    opts, rest = getopt.getopt(argv, "F", ["metadata-size=", "super-name=", "device-size=",
                                            "metadata-slots=", "virtual-ab", "force-full-image",
                                            "group=", "partition=", "image=", "sparse", "output="])
    if rest:
        raise ValueError("unexpected argument: " + rest[0])
    max_size, slots, super_name, device_size = 65536, 2, "super", "auto"
    groups, parts, images = [("default", 0)], [], {}
    output, sparse, virtual_ab = None, False, False
    for opt, val in opts:
        if opt == "--metadata-size":
            max_size = int(val)
        elif opt == "--metadata-slots":
            slots = int(val)
        elif opt == "--super-name":
            super_name = val
        elif opt == "--device-size":
            device_size = val
        elif opt == "--virtual-ab":
            virtual_ab = True
        elif opt == "--group":
            name, size = val.rsplit(":", 1)
            groups.append((name, int(size)))
        elif opt == "--partition":
            name, attrs, size, group = (val.split(":") + ["default"])[:4]
            if attrs not in ("readonly", "none"):
                raise ValueError("attribute must be 'readonly' or 'none': " + val)
            names = [g for g, _ in groups]
            if group not in names:
                raise ValueError("partition %s: unknown group %s" % (name, group))
            parts.append({"name": name, "attrs": 1 if attrs == "readonly" else 0,
                          "size": align(int(size), BLOCK), "group": names.index(group)})
        elif opt == "--image":
            name, path = val.split("=", 1)
            images[name] = path
        elif opt == "--sparse":
            sparse = True
        elif opt == "--output":
            output = val
    if not output or not parts:
        raise ValueError("--output and at least one --partition are required")
    if max_size % SECTOR or not 1 <= slots <= 3:
        raise ValueError("metadata size must be a multiple of 512 and slots 1-3")
    for index, (group, limit) in enumerate(groups):
        used = sum(p["size"] for p in parts if p["group"] == index)
        if limit and used > limit:
            raise ValueError("group %s: partitions need %d bytes, maximum is %d" % (group, used, limit))
    for name, path in images.items():
        part = next((p for p in parts if p["name"] == name), None)
        if part is None:
            raise ValueError("image given for unknown partition " + name)
        if os.path.getsize(path) > part["size"]:
            raise ValueError("image %s is larger than partition %s" % (path, name))

    first = align(RESERVED + 2 * (GEOMETRY_SIZE + max_size * slots), ALIGN)
    end = first
    for p in parts:
        p["offset"] = end
        end = align(end + p["size"], ALIGN) if p["size"] else end
    end = max(end, first)
    size = align(end, BLOCK) if device_size == "auto" else int(device_size)
    if size < end:
        raise ValueError("device size %d is too small, %d bytes needed" % (size, end))
    meta = metadata(parts, groups, first // SECTOR, size, super_name, virtual_ab)
    if len(meta) > max_size:
        raise ValueError("metadata needs %d bytes, --metadata-size is %d" % (len(meta), max_size))

    head = bytearray(first)
    geo = geometry(max_size, slots)
    head[RESERVED:RESERVED + 2 * GEOMETRY_SIZE] = geo + geo
    base = RESERVED + 2 * GEOMETRY_SIZE
    for slot in range(2 * slots):  # primary slots, then backup slots
        head[base + slot * max_size:base + slot * max_size + len(meta)] = meta
    out = (SparseOut if sparse else RawOut)(output, size)
    out.write(0, bytes(head))
    for p in parts:
        if p["name"] in images:
            print("Writing %s (%d bytes) at offset %d" % (p["name"], p["size"], p["offset"]))
            with open(images[p["name"]], "rb") as f:
                pos = p["offset"]
                while True:
                    data = f.read(ALIGN)
                    if not data:
                        break
                    out.write(pos, data)
                    pos += len(data)
    out.close()
    print("Wrote %s super image %s (%d bytes, %d partitions)" % ("sparse" if sparse else "raw", output, size,
                                                                 len(parts)))
    return 0


if __name__ == "__main__":
    try:
        sys.exit(main(sys.argv[1:]))
    except (OSError, ValueError, getopt.GetoptError) as e:
        print("Error: %s" % e)
        sys.exit(1)
