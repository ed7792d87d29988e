#!/bin/sh
# Builds libWinSCard.so, the stand-in for Windows' WinSCard used by PcscController (JNA name "WinSCard").
set -e
cd "$(dirname "$0")"
gcc -shared -fPIC -O2 -Wall -o libWinSCard.so winscard.c
