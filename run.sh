#!/bin/sh
# Starts the game in MicroEmulator's window. The game is loaded by MicroEmulator's MIDlet class loader
# (--appclasspath), never from the system class path. Without a display: xvfb-run -a ./run.sh
set -e
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/emulator.classpath
exec java -cp "$(cat target/emulator.classpath)" org.microemu.app.Main --appclasspath target/classes basic.BeginMidlet
