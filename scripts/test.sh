#!/usr/bin/env bash
# Builds the app and runs its tests against the stub server, which it starts and stops.
set -euo pipefail
cd "$(dirname "$0")/.."
pid=$(bash scripts/stub-server.sh)
trap 'kill "$pid"' EXIT
mvn -B test "$@"
