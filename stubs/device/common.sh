# Shared by the shell stand-ins in stubs/device/bin (sourced, not run): the stand-in phone keeps its
# state in stubs/device/run (props, packages, selinux, wm.*, ifaces, logcat and the *.log records),
# laid out by setup.sh.
RUN=$(dirname "$(readlink -f "$0")")/../run
# log PRIORITY TAG MESSAGE: one line in the phone's log buffer, in logcat's threadtime format.
log() {
  printf '%s %5d %5d %s %s: %s\n' "$(date '+%m-%d %H:%M:%S.%3N')" $$ $$ "$1" "$2" "$3" >> "$RUN/logcat"
}
# record FILE WORDS...: one "<epoch seconds> WORDS" line in run/FILE.
record() { f=$1; shift; echo "$(date +%s) $*" >> "$RUN/$f"; }
