#!/usr/bin/env bash
# Starts the program: the stub server, then the app under Robolectric from the manifest's
# launcher activity; a PNG of each screen shown is saved under target/screens/.
set -euo pipefail
cd "$(dirname "$0")/.."
pid=$(bash scripts/stub-server.sh)
trap 'kill "$pid"' EXIT
mvn -q -B test -Dtest=AppRunner -Dsurefire.failIfNoSpecifiedTests=false
ls target/screens
