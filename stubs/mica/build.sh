#!/bin/sh
# Builds libmica.so, the stand-in for the MICA library (fr.welsarel.mica.jnamica), reading cartes.txt beside it.
set -e
cd "$(dirname "$0")"
gcc -shared -fPIC -O2 -Wall -o libmica.so mica.c -ldl
