#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator's window, beside the map server stand-in (stubs/mapserver/MapServer.java)
# on port MAP_SERVER_PORT (8081 unless set), which the game reaches through the JVM's proxy setting.
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
port=${MAP_SERVER_PORT:-8081}
java -cp target/test-classes mapserver.MapServer "$port" stubs/maps &
trap 'kill $!' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -cp "target/classes:$(cat target/classpath.txt)" \
	org.microemu.app.Main --appclassloader system com.pip.hor.MainMIDlet
