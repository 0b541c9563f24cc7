#!/usr/bin/env bash
# The start: bash stubs/start.sh usb|wireless|file, then type actions (see README).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/start.cp >&2
PATH="$PWD/stubs/bin:$PATH" exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED -Dorg.slf4j.simpleLogger.defaultLogLevel=warn -Drobolectric.logging=stdout \
  -cp "target/test-classes:target/classes:$(cat target/start.cp)" com.galvator.boha.start.AppStart "$@"
