#!/usr/bin/env bash
# Starts the game in MicroEmulator's phone window: builds the MIDlet jar and JAD (Maven rebuilds
# only what changed), then runs the emulator on the 132x176 phone of device/siemens/device.xml
# with the JAD's properties. --quit closes the window when the game exits.
# With no screen: xvfb-run -a bash run.sh
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -cp "device:$(cat target/classpath.txt)" org.microemu.app.Main --quit \
    --device siemens/device.xml --appclasspath target/boxgame.jar GloftDOND --propertiesjad target/boxgame.jad
