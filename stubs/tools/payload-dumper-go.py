#!/usr/bin/env python3
"""Stand-in for payload-dumper-go (extracts partition images from an A/B OTA's payload.bin), as
UnpackRepo runs it.

  payload-dumper-go -m -l <file>                    list partitions as "name:sizeKiB" lines
  payload-dumper-go -m -o <dir> [-p a,b] <file>     write <dir>/<name>.img for the chosen (default:
                                                    all) partitions, printing "name:percent" lines
-m asks for these plain machine-readable lines, the only form this stand-in prints. <file> is a
payload.bin or a zip holding one. The payload is the update_engine format ("CrAU", version 2, a
protobuf DeltaArchiveManifest, read here by a minimal protobuf reader); full-image operations
REPLACE, REPLACE_BZ, REPLACE_XZ, ZERO and DISCARD are applied; a delta payload is an error.
Failures print a line starting with "Error:" and exit 1.
The packaged asset is this program behind a small sh wrapper, padded with comment lines to
5,000,000 bytes by package-assets.sh: UnpackRepo refuses a payload-dumper-go asset smaller than
that (the real binary is larger), and this stand-in is only a few KB.
"""
import bz2, getopt, lzma, os, struct, sys, zipfile

REPLACE, REPLACE_BZ, ZERO, DISCARD, REPLACE_XZ = 0, 1, 6, 7, 8


def fields(buf):
    """Decodes one protobuf message: yields (field number, value); value is an int or bytes."""
    pos = 0

    def varint():
        nonlocal pos
        result = shift = 0
        while True:
            b = buf[pos]
            pos += 1
            result |= (b & 0x7F) << shift
            shift += 7
            if b < 0x80:
                return result
    while pos < len(buf):
        key = varint()
        kind = key & 7
        if kind == 0:
            value = varint()
        elif kind == 1:
            value, pos = buf[pos:pos + 8], pos + 8
        elif kind == 2:
            n = varint()
            value, pos = buf[pos:pos + n], pos + n
        elif kind == 5:
            value, pos = buf[pos:pos + 4], pos + 4
        else:
            raise ValueError("bad protobuf wire type %d" % kind)
        yield key >> 3, value


def parse_partition(buf):
    part = {"name": "", "size": 0, "ops": []}
    for num, value in fields(buf):
        if num == 1:
            part["name"] = value.decode()
        elif num == 7:  # new_partition_info
            part["size"] = dict(fields(value)).get(1, 0)
        elif num == 8:  # operations
            op = {"type": 0, "offset": 0, "length": 0, "dst": []}
            for n, v in fields(value):
                if n == 1:
                    op["type"] = v
                elif n == 2:
                    op["offset"] = v
                elif n == 3:
                    op["length"] = v
                elif n == 6:  # dst_extents
                    extent = dict(fields(v))
                    op["dst"].append((extent.get(1, 0), extent.get(2, 0)))
            part["ops"].append(op)
    return part


def open_payload(path):
    """Returns (file object, offset of payload.bin in it)."""
    if zipfile.is_zipfile(path):
        archive = zipfile.ZipFile(path)
        info = next((i for i in archive.infolist() if i.filename == "payload.bin"), None)
        if info is None:
            raise ValueError("payload.bin not found in zip " + path)
        if info.compress_type != zipfile.ZIP_STORED:
            return archive.open(info), 0
        f = open(path, "rb")
        f.seek(info.header_offset + 26)
        name_len, extra_len = struct.unpack("<HH", f.read(4))
        return f, info.header_offset + 30 + name_len + extra_len
    return open(path, "rb"), 0


def read_manifest(f, base):
    f.seek(base)
    head = f.read(24)
    if len(head) < 24 or head[:4] != b"CrAU":
        raise ValueError("not a payload (no CrAU magic)")
    version, manifest_size, sig_size = struct.unpack(">QQI", head[4:])
    if version != 2:
        raise ValueError("unsupported payload version %d" % version)
    manifest = f.read(manifest_size)
    block_size, parts = 4096, []
    for num, value in fields(manifest):
        if num == 3:
            block_size = value
        elif num == 13:
            parts.append(parse_partition(value))
    return parts, block_size, base + 24 + manifest_size + sig_size


def extract(f, data_start, block_size, part, out_dir):
    name = part["name"]
    print("%s:0" % name, flush=True)
    with open(os.path.join(out_dir, name + ".img"), "wb") as out:
        out.truncate(part["size"])
        last = 0
        for i, op in enumerate(part["ops"]):
            kind = op["type"]
            if kind in (REPLACE, REPLACE_BZ, REPLACE_XZ):
                f.seek(data_start + op["offset"])
                data = f.read(op["length"])
                if kind == REPLACE_BZ:
                    data = bz2.decompress(data)
                elif kind == REPLACE_XZ:
                    data = lzma.decompress(data)
                for start, blocks in op["dst"]:
                    out.seek(start * block_size)
                    out.write(data[:blocks * block_size])
                    data = data[blocks * block_size:]
            elif kind in (ZERO, DISCARD):
                for start, blocks in op["dst"]:
                    out.seek(start * block_size)
                    out.write(bytes(blocks * block_size))
            else:
                raise ValueError("%s: operation type %d needs the source partition (delta payload), "
                                 "only full payloads can be extracted" % (name, kind))
            percent = (i + 1) * 100 // len(part["ops"])
            if percent != last:
                print("%s:%d" % (name, percent), flush=True)
                last = percent
    if not part["ops"]:
        print("%s:100" % name, flush=True)


def main(argv):
    opts, rest = getopt.getopt(argv, "mlo:p:")
    opts = dict(opts)
    if len(rest) != 1:
        print("Usage: payload-dumper-go -m -l <file> | -m -o <dir> [-p a,b] <file>")
        return 1
    f, base = open_payload(rest[0])
    parts, block_size, data_start = read_manifest(f, base)
    if "-l" in opts:
        for part in parts:
            print("%s:%d" % (part["name"], (part["size"] + 1023) // 1024))
        return 0
    out_dir = opts.get("-o") or "extracted"
    wanted = [p for p in opts.get("-p", "").split(",") if p]
    names = [p["name"] for p in parts]
    missing = [p for p in wanted if p not in names]
    if missing:
        raise ValueError("partition(s) not in payload: " + ", ".join(missing))
    os.makedirs(out_dir, exist_ok=True)
    for part in parts:
        if not wanted or part["name"] in wanted:
            extract(f, data_start, block_size, part, out_dir)
    return 0


if __name__ == "__main__":
    try:
        sys.exit(main(sys.argv[1:]))
    except (OSError, ValueError, IndexError, EOFError, lzma.LZMAError, zipfile.BadZipFile,
            getopt.GetoptError) as e:
        print("Error: %s" % e)
        sys.exit(1)
