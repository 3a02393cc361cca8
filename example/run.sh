#!/usr/bin/env bash
# Builds, starts the stand-in cloud server with a games file (stubs/games.json unless one is
# given) on a free local port, runs the example against it, prints what both printed, and stops
# the server.
set -euo pipefail
cd "$(dirname "$0")/.."
games="$(cd "$(dirname "${1:-stubs/games.json}")" && pwd)/$(basename "${1:-stubs/games.json}")"
app_id=example-app
app_key=example-secret-0123456789abcdef
mvn -B -q -Dstyle.color=never test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
log=target/cloud-server.log
java -cp "target/classes:$(cat target/classpath.txt)" cloudserver.CloudServer 0 "$games" "$app_id" "$app_key" > "$log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
for _ in $(seq 100); do
  grep -q "cloud server on" "$log" && break
  sleep 0.1
done
host=$(sed -n 's/^cloud server on //p' "$log")
[ -n "$host" ] || { cat "$log"; exit 1; }
set +e
mvn -B -q -Dstyle.color=never surefire:test -Dtest=ExampleRun -Dgamebox.host="$host" -Dgamebox.appId="$app_id" \
  -Dgamebox.appKey="$app_key" 2>&1 | grep "^EXAMPLE"
status=${PIPESTATUS[0]}
set -e
echo "--- the server printed:"
cat "$log"
exit "$status"
