#!/bin/sh
# Builds the stand-in of the FSV API native libraries (fsv.c) next to this script, under the names
# edp.gie.fsv.jna.FsvJnaSv loads from the API's location (the agent's fourth argument: this folder).
# Optional: the folder to build them in, then gcc options (-DCDC_09: SSV_FormaterLot's older prototype).
set -e
cd "$(dirname "$0")"
[ "$(getconf LONG_BIT)" = 64 ] && suffixe=lux64 || suffixe=lux
for bib in ssv sts srt; do
	gcc -shared -fPIC -O2 -DBIB_$(echo $bib | tr a-z A-Z) $2 -o ${1:-.}/lib${bib}${suffixe}.so fsv.c
done
