#!/usr/bin/env bash
# README's start command: builds, then runs the launcher (stand-in server + MainActivity under
# Robolectric) on the test class path. Commands are read from standard input.
set -e
cd "$(dirname "$0")/.."
mvn -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test </dev/null >&2
exec java -Dstandin.port="${PORT:-8765}" -Drobolectric.usePreinstrumentedJars=false -XX:+UnlockDiagnosticVMOptions -XX:-BytecodeVerificationRemote -cp "target/test-classes:target/classes:$(cat target/cp.txt)" tv.wellelix.Launcher
