#!/bin/bash
# Runs the plug-in's job tests (this module's test fragment) inside the real workbench.
# Assumes `mvn -B install` (or verify) has built host/distro and this module. Copies the assembled
# workbench to a temp folder, adds the test fragment and writes the config (host/mkconfig.sh), starts
# the repository server stand-in on a free localhost port with a small repository (workspace folder
# demo, workspace dev, files src/a.txt and doc/b.txt), starts the workbench under Xvfb (display
# :70..:79), waits for the tests' closing line, takes a screenshot, stops everything and prints the
# tests' lines.
# Exits non-zero if a test failed or the closing line never came.
#
# usage: tests/workbench/run.sh [seconds to wait, default 480]
# environment (optional): DTR_ECLIPSE=<assembled eclipse folder> (default host/distro/target/eclipse),
#   DTR_TEST_PLUGIN_JAR=<plug-in jar to test instead of the assembled one>, DTR_TEST_KEEP=1 (keep temp folder),
#   DTR_STUB_TRACE=1 (the stand-in logs every request and answer to server.log)
# output: tests/workbench/target/run/ (workbench.log, server.log, screenshot.png)
# needs: java 17, Xvfb, ImageMagick's import, curl, python3, GTK 3
set -uo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
ROOT=$(cd "$HERE/../.." && pwd)
WAIT=${1:-480}
SRC=${DTR_ECLIPSE:-$ROOT/host/distro/target/eclipse}
FRAGMENT=$(ls "$HERE"/target/com.dranero.dtr.client.eclipse.tests-*.jar 2>/dev/null | head -1)
SERVER_JAR=$ROOT/stubs/server/target/dtr-server-stub-1.0.0.jar
OUT=$HERE/target/run
LOG=$OUT/workbench.log

die() { echo "run.sh: $*" >&2; echo "0 passed, 1 failed"; exit 1; }
[ -d "$SRC/plugins" ] || die "no assembled workbench in $SRC (mvn -B install)"
[ -n "$FRAGMENT" ] || die "no test fragment jar in $HERE/target (mvn -B install)"
[ -f "$SERVER_JAR" ] || SERVER_JAR=$ROOT/stubs/server/target/classes
[ -e "$SERVER_JAR" ] || die "server stand-in not built"
rm -rf "$OUT"; mkdir -p "$OUT"
TMP=$(mktemp -d /tmp/dtr-wbtest.XXXXXX)
E=$TMP/eclipse

JPID= SPID= XPID=
cleanup() {
  trap - EXIT INT TERM
  if [ -n "$JPID" ] && kill -0 "$JPID" 2>/dev/null; then
    kill "$JPID" 2>/dev/null
    for _ in $(seq 1 10); do kill -0 "$JPID" 2>/dev/null || break; sleep 1; done
    kill -9 "$JPID" 2>/dev/null
  fi
  for p in $SPID $XPID; do
    kill "$p" 2>/dev/null
    for _ in $(seq 1 10); do kill -0 "$p" 2>/dev/null || break; sleep 0.5; done
  done
  [ "${DTR_TEST_KEEP:-0}" = 1 ] && echo "run.sh: kept $TMP" || rm -rf "$TMP"
}
trap cleanup EXIT
trap 'exit 143' INT TERM

# --- the workbench copy with the fragment --------------------------------------------------------
mkdir -p "$E/plugins" "$TMP/home" "$TMP/config" "$TMP/root" "$TMP/ws"
cp "$SRC"/plugins/*.jar "$E/plugins/"
if [ -n "${DTR_TEST_PLUGIN_JAR:-}" ]; then
  rm -f "$E"/plugins/com.dranero.dtr.client.eclipse-*.jar
  cp "$DTR_TEST_PLUGIN_JAR" "$E/plugins/com.dranero.dtr.client.eclipse-1.0.0.jar"
fi
ls "$E"/plugins/com.dranero.dtr.client.eclipse-*.jar >/dev/null 2>&1 || die "no plug-in bundle in $SRC/plugins"
cp "$FRAGMENT" "$E/plugins/"
"$ROOT/host/mkconfig.sh" "$E" > /dev/null || die "host/mkconfig.sh failed"
OSGI=$(ls "$E"/plugins/org.eclipse.osgi-*.jar | head -1)
LAUNCHER=$(ls "$E"/plugins/org.eclipse.equinox.launcher-*.jar 2>/dev/null | head -1); [ -n "$LAUNCHER" ] || die "no org.eclipse.equinox.launcher in $E/plugins"

# --- the server stand-in with a small repository -------------------------------------------------
PORT=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; }
java ${DTR_STUB_TRACE:+-Ddtr.stub.trace=true} -cp "$SERVER_JAR" com.dranero.dtr.server.stub.StubServer "$PORT" > "$OUT/server.log" 2>&1 &
SPID=$!
for _ in $(seq 1 60); do port_open && break; kill -0 $SPID 2>/dev/null || break; sleep 0.5; done
port_open || { cat "$OUT/server.log" >&2; die "server stand-in did not start"; }
URL=http://localhost:$PORT/dtr/
for step in "MKCOL ws/demo/" "MKWORKSPACE ws/demo/dev/" "MKCOL ws/demo/dev/src/" "PUT ws/demo/dev/src/a.txt" \
    "MKCOL ws/demo/dev/doc/" "PUT ws/demo/dev/doc/b.txt"; do
  set -- $step
  data=(); [ "$1" = PUT ] && data=(--data-binary "first line")
  code=$(curl -s -o /dev/null -w '%{http_code}' -u tester:tester -X "$1" "${data[@]}" "$URL$2")
  [ "$code" = 201 ] || die "stand-in answered $code to $step"
done

# --- Xvfb on a free display :70..:79 -------------------------------------------------------------
for n in $(seq 70 79); do
  [ -e /tmp/.X$n-lock ] || [ -e /tmp/.X11-unix/X$n ] && continue
  Xvfb :$n -screen 0 1600x1000x24 -nolisten tcp > "$OUT/xvfb.log" 2>&1 &
  XPID=$!
  for _ in $(seq 1 25); do [ -e /tmp/.X11-unix/X$n ] && break; kill -0 $XPID 2>/dev/null || break; sleep 0.2; done
  [ -e /tmp/.X11-unix/X$n ] && kill -0 $XPID 2>/dev/null && break
  XPID=
done
[ -n "$XPID" ] || die "no Xvfb on :70..:79 (see $OUT/xvfb.log)"
export DISPLAY=:$n GDK_BACKEND=x11 NO_AT_BRIDGE=1

# --- the workbench -------------------------------------------------------------------------------
echo "run.sh: stand-in $URL, workbench on $DISPLAY, log $LOG"
# As root every file counts as writable, which hides the read-only state of checked-in files: the
# workbench runs as nobody then.
AS=()
if [ "$(id -u)" = 0 ] && id nobody >/dev/null 2>&1 && command -v setpriv >/dev/null; then
  chown -R nobody:"$(id -gn nobody)" "$TMP"
  AS=(setpriv --reuid=nobody --regid="$(id -g nobody)" --clear-groups)
fi
"${AS[@]}" java --add-modules=ALL-SYSTEM -Xmx1g \
  -Dosgi.install.area="file:$E/" -Dosgi.configuration.area="file:$E/configuration/" \
  -Dosgi.framework="file:$OSGI" -Dosgi.requiredJavaVersion=17 -Dorg.eclipse.swt.internal.gtk.disablePrinting \
  -Duser.home="$TMP/home" -Dvfs.configfolder="$TMP/config" \
  -Ddtr.test.url="$URL" -Ddtr.test.user=tester -Ddtr.test.password=tester -Ddtr.test.root="$TMP/root" \
  -Ddtr.test.closeDelay=3 \
  -cp "$LAUNCHER" org.eclipse.equinox.launcher.Main \
  -data "$TMP/ws" -consoleLog -nosplash -clean > "$LOG" 2>&1 &
JPID=$!

closing='^[0-9]+ passed, [0-9]+ failed$'
end=$((SECONDS + WAIT))
while [ $SECONDS -lt $end ] && kill -0 $JPID 2>/dev/null && ! grep -qE "$closing" "$LOG"; do sleep 1; done
import -window root "$OUT/screenshot.png" 2> "$OUT/import.log"
for _ in $(seq 1 30); do kill -0 $JPID 2>/dev/null || break; sleep 1; done
kill -0 $JPID 2>/dev/null && echo "run.sh: the workbench did not close by itself"
cleanup

grep -E '^(PASS|FAIL|SKIP|NOTE)  ' "$LOG"
last=$(grep -E "$closing" "$LOG" | tail -1)
if [ -z "$last" ]; then
  echo "run.sh: no closing line within $WAIT s; last lines of $LOG:"; tail -30 "$LOG"
  echo "0 passed, 1 failed"
  exit 1
fi
echo "$last"
[[ "$last" =~ ^[0-9]+\ passed,\ 0\ failed$ ]]
