#!/bin/bash
# Starts the WebUI stand-in (stubs/webui) on 127.0.0.1:8089 and the app under Robolectric
# (stubs/launcher/java/.../AppLauncher.java), which reads steps from standard input.
set -euo pipefail
cd "$(dirname "$0")/../.."
mkdir -p target
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test \
    -Dmdep.outputFile=target/test.classpath > target/launcher-build.log < /dev/null
java stubs/webui/WebUiServer.java --port 8089 --data stubs/webui/sample-data.json > target/webui.log 2>&1 < /dev/null &
server=$!
trap 'kill $server 2>/dev/null' EXIT
echo "WebUI stand-in: http://127.0.0.1:8089 (users in stubs/webui/sample-data.json)"
# the JVM options of the tests' (surefire's argLine in pom.xml)
java -Drobolectric.usePreinstrumentedJars=false -Xmx3g --add-opens java.base/java.io=ALL-UNNAMED \
    -cp "target/test-classes:target/classes:$(cat target/test.classpath)" com.lorvinex.launcher.AppLauncher
