#!/usr/bin/env bash
# The start command: builds if needed, then runs the app under Robolectric with the host stand-in
# (stubs/host, HostSession), which reads commands from standard input and prints the screen after
# each. STUB_PORT sets the stand-in server's port (default 18443, as in the pom).
set -euo pipefail
cd "$(dirname "$0")"
here=$PWD
port=${STUB_PORT:-18443}
stamp=target/app.stamp
if [ ! -f "$stamp" ] || [ ! -f target/test-classpath.txt ] \
    || ! grep -q "localhost:$port/" target/res-dev/values/strings_dev.xml 2>/dev/null \
    || [ -n "$(find pom.xml AndroidManifest.xml src res res-dev stubs -newer "$stamp" -print -quit)" ]; then
  echo "app: building (stand-in server port $port)..." >&2
  mvn -q -B -Dstyle.color=never test-compile -Dstub.port="$port" </dev/null >&2
  mvn -q -B -Dstyle.color=never dependency:build-classpath -Dmdep.includeScope=test \
    -Dmdep.outputFile=target/test-classpath.txt </dev/null >&2
  touch "$stamp"
fi
cp="$here/target/test-classes:$here/target/classes:$(cat target/test-classpath.txt)"
cp="$cp:$here/target/test-aars/androidx-test-monitor/classes.jar:$here/target/test-aars/espresso-idling-resource/classes.jar"
exec java -Drobolectric.usePreinstrumentedJars=false \
  -Djavax.net.ssl.trustStore="$here/target/stub-tls/trust.p12" -Djavax.net.ssl.trustStorePassword=changeit \
  -Dstub.port="$port" -Dstub.keystore="$here/target/stub-tls/server.p12" -Dstub.data="$here/stubs/data" \
  -cp "$cp" org.junit.runner.JUnitCore com.galteren.host.HostSession
