#!/usr/bin/env bash
# Starts the app here: builds it, then runs the console host (stubs/host), which starts the
# stand-in server on a free loopback port and the app under Robolectric from its launcher activity.
set -euo pipefail
cd "$(dirname "$0")/.."
# The build must not read the commands piped in for the host.
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test < /dev/null
# Robolectric reads a file's descriptor (FileDescriptor.fd) when the app decodes a picture.
exec java --add-opens java.base/java.io=ALL-UNNAMED -cp "target/test-classes:target/classes:$(cat target/cp.txt)" tszhost.AppHost "$@"
