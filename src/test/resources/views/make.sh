#!/usr/bin/env bash
# Makes views.grb with Debian's grib_filter (libeccodes-tools): NCEP UGRD, VGRD, PRMSL, TMP, RH, CAPE on
# a 3x3 grid (44..40N, 20..16W, 2 degrees) at +0, +3 and +6 hours; value = base + 0.25 * point index.
set -euo pipefail
cd "$(dirname "$0")"
for t in 0 1 2; do
	for p in "33 105 10 $((10 + 2 * t))" "34 105 10 $((1 + t))" "2 102 0 $((101000 + 500 * t))" "11 105 2 $((285 + 3 * t))" "52 105 2 $((40 + 20 * t))" "157 1 0 $((500 + 500 * t))"; do
		set -- $p
		values=$(awk -v b="$4" 'BEGIN { for (i = 0; i < 9; i++) printf "%s%s", (i ? "," : ""), b + 0.25 * i }')
		echo "set centre = 7; set table2Version = 2; set dataDate = 20240101; set dataTime = 0; set unitOfTimeRange = 1;
set P1 = $((3 * t)); set indicatorOfParameter = $1; set indicatorOfTypeOfLevel = $2; set level = $3;
set Ni = 3; set Nj = 3; set latitudeOfFirstGridPointInDegrees = 44; set longitudeOfFirstGridPointInDegrees = -20;
set latitudeOfLastGridPointInDegrees = 40; set longitudeOfLastGridPointInDegrees = -16;
set iDirectionIncrementInDegrees = 2; set jDirectionIncrementInDegrees = 2; set bitsPerValue = 16;
set values = {$values}; write \"views.grb\";"
	done
done > rules.tmp
rm -f views.grb
grib_filter rules.tmp /usr/share/eccodes/samples/regular_ll_sfc_grib1.tmpl
rm rules.tmp
