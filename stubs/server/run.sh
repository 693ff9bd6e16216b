#!/bin/sh
# Starts the replacement server (stand-in for the vendor's HTTP servers) on 127.0.0.1:8600:
# fetches org.json through Maven, compiles the server with javac and runs it with the seed.
# Extra arguments go to the server (--port, --data, --state, --quiet; see README.md).
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=${STUBSERVER_BUILD:-/tmp/stubserver-build}
jar="$out/json-20250517.jar"
[ -f "$jar" ] || mvn -q -B dependency:copy -Dartifact=org.json:json:20250517 -DoutputDirectory="$out"
rm -rf "$out/classes"
mkdir -p "$out/classes"
javac -nowarn -d "$out/classes" -cp "$jar" $(find "$here/java" -name '*.java')
exec java -cp "$out/classes:$jar" com.cydedex.stubserver.StubServer --seed "$here/seed.json" "$@"
