#!/usr/bin/env bash
# The start: runs the stand-in backend and Papertrail receiver as their own process on this
# machine (ports 8443 and 6514), then the app under Robolectric pointed at them: Android's start
# of MainApplication and the launcher screen, whose texts are printed and picture written to
# target/launcher.png.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test
java -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" standin.Backend 8443 6514 &
backend=$!
trap 'kill $backend' EXIT
for _ in $(seq 50); do (echo > /dev/tcp/localhost/8443) 2>/dev/null && break; sleep 0.2; done
mvn -B -q surefire:test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dtmh.api.url=https://localhost:8443/ -Dpapertrail.host=localhost -Dpapertrail.port=6514
