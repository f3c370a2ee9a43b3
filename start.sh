#!/usr/bin/env bash
# Builds the program and starts its console: one command a line on standard input, JSON out.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
exec java -cp "target/classes:$(cat target/classpath.txt)" net.sysaza.start.SysazaStart "$@"
