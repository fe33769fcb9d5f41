#!/bin/bash
# Smoke check of the start (for CI): runs host/start.sh under Xvfb with a fresh workspace, waits until
# the DTR perspective is open, takes a screenshot, stops everything and checks the logs.
# Prints one PASS/FAIL line per check and a closing "N passed, N failed"; exits non-zero on a failure.
#
# usage: host/smoke.sh [seconds to wait for the perspective after the workbench starts, default 120]
# environment: everything host/start.sh reads (DTR_PORT defaults to a free port here), and
#   SMOKE_DIR=host/target/smoke   where the logs and screenshot.png go
# needs: Xvfb, xdotool, ImageMagick's import, GTK 3 (Debian: xvfb xdotool imagemagick libgtk-3-0)
set -uo pipefail
HOST=$(cd "$(dirname "$0")" && pwd)
WAIT=${1:-120}
OUT=${SMOKE_DIR:-$HOST/target/smoke}
E=${DTR_ECLIPSE:-$HOST/distro/target/eclipse}
RUN=$HOST/target/run
PLUGIN_BSN=com.dranero.dtr.client.eclipse
PERSP=${DTR_PERSPECTIVE:-$PLUGIN_BSN.DTRPerspective}
export DTR_PORT=${DTR_PORT:-$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')}
rm -rf "$OUT"; mkdir -p "$OUT"
LOG=$OUT/workbench.log

passed=0 failed=0
check() {  # check "what" command...
  local what=$1; shift
  if "$@"; then echo "PASS  $what"; passed=$((passed + 1)); else echo "FAIL  $what"; failed=$((failed + 1)); fi
}
finish() {
  echo "$passed passed, $failed failed"
  [ $failed = 0 ]; exit $?
}

# the workbench under Xvfb, in a fresh workspace, with bundle activation traced
rm -f "$RUN"/*.pid "$RUN/display"
printf 'org.eclipse.osgi/debug=true\norg.eclipse.osgi/debug/bundleTime=true\n' > "$OUT/debug.options"
DTR_XVFB=1 DTR_WORKSPACE=$OUT/workspace DTR_DATA=$OUT/server-data DTR_LOG=$LOG DTR_DEBUG_OPTIONS=$OUT/debug.options \
  DTR_PERSPECTIVE=$PERSP "$HOST/start.sh" > "$OUT/start.out" 2>&1 &
SPID=$!
stop_start() { kill "$SPID" 2>/dev/null; wait "$SPID" 2>/dev/null; }
trap stop_start EXIT

# the perspective's label, from the plug-in's plugin.xml (a %key is looked up in plugin.properties);
# the window title shows it
label_of() {
  local pj; pj=$(ls "$E"/plugins/$PLUGIN_BSN-*.jar 2>/dev/null | head -1)
  [ -n "$pj" ] || return
  python3 - "$pj" "$1" <<'PY'
import sys, zipfile, io, xml.etree.ElementTree as ET
jar = zipfile.ZipFile(sys.argv[1])
for p in ET.fromstring(jar.read("plugin.xml")).iter("perspective"):
    if p.get("id") == sys.argv[2]:
        name = p.get("name", "")
        if name.startswith("%"):
            try:
                props = dict(l.split("=", 1) for l in io.TextIOWrapper(jar.open("plugin.properties"), "iso-8859-1")
                             if "=" in l and not l.lstrip().startswith("#"))
                name = {k.strip(): v.strip() for k, v in props.items()}.get(name[1:], name)
            except KeyError:
                pass
        print(name)
PY
}
titles() { [ -s "$RUN/display" ] && DISPLAY=$(cat "$RUN/display") xdotool search --name . getwindowname %@ 2>/dev/null; }

# start.sh builds first if needed; the wait counts from the workbench's start
while kill -0 $SPID 2>/dev/null && [ ! -s "$RUN/workbench.pid" ]; do sleep 1; done
window=0 label=$(label_of "$PERSP")
for _ in $(seq 1 "$WAIT"); do
  kill -0 $SPID 2>/dev/null || break
  t=$(titles)
  if [ -n "$t" ] && echo "$t" | grep -qv "^SWT\|limbo"; then window=1; fi
  if [ -n "$label" ] && echo "$t" | grep -qF -- " - $label"; then break; fi
  grep -qE "activating bundle ${PLUGIN_BSN} " "$LOG" 2>/dev/null && break   # it won't open then
  sleep 1
done
sleep 5  # let the views paint
alive=0; kill -0 $SPID 2>/dev/null && [ -s "$RUN/workbench.pid" ] && alive=1
titles > "$OUT/window-titles.txt"
shot=0
if [ $alive = 1 ]; then
  DISPLAY=$(cat "$RUN/display") import -window root "$OUT/screenshot.png" 2>"$OUT/import.log" && [ -s "$OUT/screenshot.png" ] && shot=1
fi
port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$DTR_PORT") 2>/dev/null; }
server_up=0; port_open && server_up=1
# close the workbench as a user would (File > Exit): start.sh must end and stop the server
closed=0
if [ $alive = 1 ]; then
  export DISPLAY=$(cat "$RUN/display")
  w=$(xdotool search --name " - ${label:-?}" 2>/dev/null | head -1)
  [ -z "$w" ] && w=$(xdotool search --name . 2>/dev/null | tail -1)
  xdotool windowfocus --sync "$w" 2>/dev/null; xdotool key --window "$w" alt+f; sleep 1; xdotool key x
  for _ in $(seq 1 30); do kill -0 $SPID 2>/dev/null || break; sleep 1; done
  kill -0 $SPID 2>/dev/null || { port_open || closed=1; }
fi
stop_start; trap - EXIT
cp "$RUN/server.log" "$OUT/" 2>/dev/null

# an error from the plug-in: an error-level log entry (or an exception trace, or a SEVERE message of the
# logging stand-in) that names a com.dranero bundle, class or location. Expected, and so not counted:
# VfsManagerProvider logs as an error that the IDE's optional sign-in plug-in (com.sap.ide.login) is
# absent, as it is from this workbench; and the repository views log as an error that a fresh
# workspace has no DTR client configured yet.
EXPECTED='ClassNotFoundException: com\.sap\.ide\.login\.|ConfigurationException: No DTR clients configured'
plugin_errors() {
  awk -v expected="$EXPECTED" '
    function flush() { if (blk != "" && bad && blk ~ /com\.dranero/ && blk !~ expected) { print blk; print "----"; n++ } blk = ""; bad = 0; entry = 0 }
    /^!ENTRY / { flush(); blk = $0; bad = ($3 == 4); entry = 1; next }
    entry && /^$/ { flush(); next }
    entry { blk = blk "\n" $0; next }
    /^(\t| +)at |^Caused by|^\t\.\.\. / { blk = blk "\n" $0; bad = 1; next }
    /^SEVERE: / { blk = blk "\n" $0; bad = 1; next }
    { flush(); blk = $0; bad = ($0 ~ /(Exception|Error)(:|$)/) }
    END { flush(); exit n > 0 }
  ' "$LOG" > "$OUT/plugin-errors.txt"
}

echo "smoke check of host/start.sh: logs, screenshot in $OUT"
check "plug-in bundle $PLUGIN_BSN assembled in $E/plugins" test -n "$(ls "$E"/plugins/$PLUGIN_BSN-*.jar 2>/dev/null)"
check "server stand-in was listening on localhost:$DTR_PORT" test $server_up = 1
check "workbench window opened" test $window = 1
activated() {  # the activator was called and did not throw
  grep -q "to load and start the activator of ${PLUGIN_BSN}_" "$LOG" &&
    ! grep -qE "activating bundle ${PLUGIN_BSN} |start\(\) of bundle ${PLUGIN_BSN}\." "$LOG"
}
check "plug-in bundle activated (its activator started without error)" activated
check "perspective $PERSP open (the window title names \"${label:-?}\")" \
  grep -qF -- " - ${label:-no perspective label found}" "$OUT/window-titles.txt"
check "workbench still running after the wait" test $alive = 1
check "screenshot $OUT/screenshot.png taken" test $shot = 1
check "File > Exit closes the workbench, and start.sh stops the server" test $closed = 1
check "no errors from com.dranero bundles in the log (see plugin-errors.txt)" plugin_errors
[ -s "$OUT/plugin-errors.txt" ] && head -40 "$OUT/plugin-errors.txt"
[ $failed = 0 ] || { echo "--- start.sh output:"; tail -20 "$OUT/start.out"; }
finish
