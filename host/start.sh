#!/bin/bash
# Starts the Eclipse IDE workbench (assembled from Maven Central bundles in host/distro) with the DTR
# plug-in installed, together with the repository server stand-in (stubs/server) on localhost. The
# workbench runs on the current DISPLAY, or under Xvfb when there is none; when it exits, the server
# (and Xvfb) are stopped.
#
# usage: host/start.sh [more workbench arguments]
# environment (all optional):
#   DTR_PORT=50000                 port of the server stand-in (localhost)
#   DTR_DATA=host/target/server-data       data folder of the server stand-in
#   DTR_WORKSPACE=host/target/workspace    Eclipse workspace (-data)
#   DTR_BUILD=auto|always|never    auto: mvn install when a bundle is missing or a source is newer
#   DTR_PERSPECTIVE=<id>           perspective to open (default: the DTR perspective, if contributed)
#   DTR_LOGGING=<file>             logging properties for the plug-in (-Ddtr.logging); default: a
#                                  generated one that sends WARNING and above to the console
#   DTR_XVFB=1                     use Xvfb even if DISPLAY is set
#   DTR_SERVER=0                   don't start the server stand-in (one already runs on DTR_PORT)
#   DTR_LOG=<file>                 copy of the workbench console (default host/target/run/workbench.log)
#   DTR_DEBUG_OPTIONS=<file>       Equinox debug options (-debug), used by host/smoke.sh
#   DTR_SERVER_MAIN=<class>        main class of the server stand-in (args: port data-folder)
#   DTR_ECLIPSE=<dir>              another assembled eclipse folder (default host/distro/target/eclipse)
# While it runs, host/target/run/ holds display, pids and logs.
set -uo pipefail
HOST=$(cd "$(dirname "$0")" && pwd)
ROOT=$(cd "$HOST/.." && pwd)
E=${DTR_ECLIPSE:-$HOST/distro/target/eclipse}
RUN=$HOST/target/run
PORT=${DTR_PORT:-50000}
DATA=${DTR_DATA:-$HOST/target/server-data}
WS=${DTR_WORKSPACE:-$HOST/target/workspace}
LOG=${DTR_LOG:-$RUN/workbench.log}
PLUGIN_BSN=com.dranero.dtr.client.eclipse
SERVER_JAR=$ROOT/stubs/server/target/dtr-server-stub-1.0.0.jar

die() { echo "start.sh: $*" >&2; exit 1; }
mkdir -p "$RUN" "$DATA" "$WS" "$(dirname "$LOG")"
rm -f "$RUN"/*.pid "$RUN/display"

# --- build if needed -------------------------------------------------------------------------
plugin_jar() { ls "$E"/plugins/$PLUGIN_BSN-*.jar 2>/dev/null | head -1; }
need_build() {
  local pj; pj=$(plugin_jar)
  [ -n "$pj" ] && [ -f "$SERVER_JAR" ] && ls "$E"/plugins/org.eclipse.osgi-*.jar >/dev/null 2>&1 || return 0
  # a source, resource or pom newer than the assembled plug-in
  [ -n "$(find "$ROOT/pom.xml" "$ROOT"/*/pom.xml "$ROOT"/*/*/pom.xml "$ROOT"/001_eclipse/src/main \
      "$ROOT"/002_lib/src/main "$ROOT"/003_lib/src/main "$ROOT"/stubs/*/src/main "$ROOT"/host/*/src \
      -newer "$pj" -type f -print -quit 2>/dev/null)" ]
}
case "${DTR_BUILD:-auto}" in
  always) build=1 ;; never) build=0 ;; *) need_build && build=1 || build=0 ;;
esac
if [ $build = 1 ]; then
  echo "start.sh: building (mvn -B -q install -DskipTests)"
  (cd "$ROOT" && mvn -B -q install -DskipTests) || die "build failed"
fi
PJ=$(plugin_jar); [ -n "$PJ" ] || die "no $PLUGIN_BSN bundle in $E/plugins"
OSGI=$(ls "$E"/plugins/org.eclipse.osgi-*.jar 2>/dev/null | head -1); [ -n "$OSGI" ] || die "no org.eclipse.osgi in $E/plugins"
"$HOST/mkconfig.sh" "$E" >/dev/null || die "config.ini not written"
# The Equinox launcher (not EclipseStarter.main, which forces osgi.noShutdown=true so that the JVM
# lives on after the workbench is closed) runs the framework and exits with the workbench.
LAUNCHER=$(ls "$E"/plugins/org.eclipse.equinox.launcher-*.jar 2>/dev/null | head -1); [ -n "$LAUNCHER" ] || die "no org.eclipse.equinox.launcher in $E/plugins"

# --- stop everything we started, on any exit -------------------------------------------------
JPID= SPID= XPID=
cleanup() {
  trap - EXIT INT TERM
  if [ -n "$JPID" ] && kill -0 "$JPID" 2>/dev/null; then
    kill "$JPID" 2>/dev/null
    for _ in $(seq 1 15); do kill -0 "$JPID" 2>/dev/null || break; sleep 1; done
    kill -9 "$JPID" 2>/dev/null
  fi
  [ -n "$SPID" ] && kill "$SPID" 2>/dev/null && echo "start.sh: server stand-in stopped"
  [ -n "$XPID" ] && kill "$XPID" 2>/dev/null
  rm -f "$RUN"/*.pid "$RUN/display"
}
trap cleanup EXIT
trap 'exit 143' INT TERM

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

# --- the server stand-in ---------------------------------------------------------------------
if [ "${DTR_SERVER:-1}" != 0 ]; then
  port_open "$PORT" && die "port $PORT is in use (set DTR_PORT, or DTR_SERVER=0 to use the server running there)"
  SCP=$SERVER_JAR; [ -f "$SCP" ] || SCP=$ROOT/stubs/server/target/classes
  [ -e "$SCP" ] || die "server stand-in not built ($SERVER_JAR)"
  MAIN=${DTR_SERVER_MAIN:-com.dranero.dtr.server.stub.StubServer}
  java -cp "$SCP" "$MAIN" "$PORT" "$DATA" > "$RUN/server.log" 2>&1 &
  SPID=$!; echo $SPID > "$RUN/server.pid"
  for _ in $(seq 1 60); do port_open "$PORT" && break; kill -0 $SPID 2>/dev/null || break; sleep 0.5; done
  port_open "$PORT" || { cat "$RUN/server.log" >&2; die "server stand-in did not start"; }
  echo "start.sh: server stand-in on localhost:$PORT (data $DATA, log $RUN/server.log): $(head -1 "$RUN/server.log")"
fi

# --- the display -----------------------------------------------------------------------------
if [ -z "${DISPLAY:-}" ] || [ "${DTR_XVFB:-0}" = 1 ]; then
  command -v Xvfb >/dev/null || die "no DISPLAY and no Xvfb (apt-get install xvfb)"
  Xvfb -displayfd 3 -screen 0 1600x1000x24 -nolisten tcp 3>"$RUN/xvfb.display" > "$RUN/xvfb.log" 2>&1 &
  XPID=$!; echo $XPID > "$RUN/xvfb.pid"
  for _ in $(seq 1 50); do [ -s "$RUN/xvfb.display" ] && break; sleep 0.2; done
  [ -s "$RUN/xvfb.display" ] || die "Xvfb did not start (see $RUN/xvfb.log)"
  export DISPLAY=:$(head -1 "$RUN/xvfb.display")
  echo "start.sh: Xvfb on $DISPLAY"
fi
echo "$DISPLAY" > "$RUN/display"
export GDK_BACKEND=x11 NO_AT_BRIDGE=1

# --- the workbench ---------------------------------------------------------------------------
args=(-data "$WS" -consoleLog -nosplash -clean)
# the window title names the perspective ("workspace - DTR")
printf 'org.eclipse.ui.ide/SHOW_PERSPECTIVE_IN_TITLE=true\n' > "$RUN/plugin_customization.ini"
args+=(-pluginCustomization "$RUN/plugin_customization.ini")
PERSP=${DTR_PERSPECTIVE:-}
if [ -z "$PERSP" ] && unzip -p "$PJ" plugin.xml 2>/dev/null | grep -q "$PLUGIN_BSN.DTRPerspective"; then
  PERSP=$PLUGIN_BSN.DTRPerspective
fi
[ -n "$PERSP" ] && args+=(-perspective "$PERSP")
[ -n "${DTR_DEBUG_OPTIONS:-}" ] && args+=(-debug "$DTR_DEBUG_OPTIONS")
LOGGING=${DTR_LOGGING:-$RUN/logging.properties}
if [ -z "${DTR_LOGGING:-}" ]; then
  printf '# generated by host/start.sh: see stubs/logging PropertiesConfigurator\nseverity = WARNING\nlog = stderr\n' > "$LOGGING"
fi

echo "start.sh: workbench on $DISPLAY, workspace $WS, log $LOG"
java --add-modules=ALL-SYSTEM -Xmx1g \
  -Dosgi.install.area="file:$E/" -Dosgi.configuration.area="file:$E/configuration/" \
  -Dosgi.framework="file:$OSGI" -Dosgi.requiredJavaVersion=17 -Dorg.eclipse.swt.internal.gtk.disablePrinting \
  -Ddtr.logging="$LOGGING" \
  -cp "$LAUNCHER" org.eclipse.equinox.launcher.Main \
  "${args[@]}" "$@" > >(tee "$LOG") 2>&1 &
JPID=$!; echo $JPID > "$RUN/workbench.pid"
wait $JPID
rc=$?
JPID=
echo "start.sh: workbench exited ($rc)"
exit $rc
