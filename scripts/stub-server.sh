#!/usr/bin/env bash
# Builds and starts the stub server (stubs/server) in the background, waits until it answers on
# 127.0.0.1:443, and prints its pid. Its output goes to stubs/server/target/stub.log.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B -f stubs/server/pom.xml package -DskipTests >&2
java -jar stubs/server/target/stub-server.jar > stubs/server/target/stub.log 2>&1 &
pid=$!
for _ in $(seq 1 120); do
  if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then echo "$pid"; exit 0; fi
  kill -0 "$pid" 2>/dev/null || break
  sleep 0.5
done
cat stubs/server/target/stub.log >&2
echo "stub server did not start" >&2
exit 1
