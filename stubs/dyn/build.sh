#!/bin/sh
# Builds the code of the DynCall stand-in (dyn/DynEcho.java) into stubs/serveur/applet/dyncall.jar,
# which the server stand-in serves to mvc.dyn.DynBoot.
set -e
cd "$(dirname "$0")"
rm -rf classes
javac --release 17 -d classes dyn/DynEcho.java
jar --create --file ../serveur/applet/dyncall.jar -C classes .
rm -rf classes
