#!/usr/bin/env bash
# Starts the app here: builds it, then runs the console host (stubs/host), which starts the
# stand-in server on a free loopback port and the app under Robolectric from its launcher activity.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
exec java -cp "target/test-classes:target/classes:$(cat target/cp.txt)" tszhost.AppHost "$@"
