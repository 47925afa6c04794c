#!/bin/sh
# Writes the stand-ins for magiskboot, lpmake and payload-dumper-go into OUTDIR under the asset
# names BinaryTools and UnpackRepo open. Each asset is a sh wrapper that runs python3 on the
# program (stubs/tools/<name>.py), then comment lines that pad it up to the minimum size its call
# site checks (the real binaries meet it; these stand-ins are a few KB). The shell never reads the
# padding: exec replaces it once the program has been read.
# Usage: package-assets.sh OUTDIR
set -e
out=${1:?usage: package-assets.sh OUTDIR}
here=$(dirname "$0")
mkdir -p "$out"

pack() { # name, minimum size checked by the app, where it is checked
    asset="$out/$1"
    {
        printf '#!/bin/sh\n'
        printf '# Stand-in for %s: stubs/tools/%s.py, packaged by stubs/tools/package-assets.sh.\n' "$1" "$1"
        printf '# Padded with comment lines to %s bytes: %s refuses a smaller %s asset,\n' "$2" "$3" "$1"
        printf '# a size the real binary has. The shell stops at exec; the padding is never read.\n'
        printf '# Python gets this file'"'"'s path as argv[0], so that pkill -f <path> finds it.\n'
        printf 'exec python3 -c '"'"'import sys; sys.argv = sys.argv[1:]; '
        printf 'exec(compile(sys.stdin.read(), sys.argv[0], "exec"))'"'"' "$0" "$@" <<'"'"'END_OF_PROGRAM'"'"'\n'
        cat "$here/$1.py"
        printf 'END_OF_PROGRAM\n'
    } > "$asset"
    size=$(wc -c < "$asset")
    if [ "$size" -lt "$2" ]; then
        yes '# padding: see the header of this file' | head -c $(($2 - size)) >> "$asset"
    fi
    chmod 755 "$asset"
}

pack magiskboot 500000 BootRepo
pack lpmake 1000000 SuperPackRepo
pack payload-dumper-go 5000000 UnpackRepo
