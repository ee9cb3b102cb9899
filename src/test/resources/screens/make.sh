#!/usr/bin/env bash
# Makes screens.grb with Debian's grib_filter (libeccodes-tools): NCEP UGRD, VGRD, PRMSL, TMP on a
# 3x3 grid (50..48N, 5..3W, 1 degree) from 2024-03-01 06:00 UTC at +0, +12, +24 and +36 hours;
# value = base + 0.01 * point index (the centre point, 49N 4W, is index 4).
set -euo pipefail
cd "$(dirname "$0")"
for t in 0 1 2 3; do
	for p in "33 105 10 3" "34 105 10 4" "2 102 0 $((101000 + 100 * t))" "11 105 2 280"; do
		set -- $p
		values=$(awk -v b="$4" 'BEGIN { for (i = 0; i < 9; i++) printf "%s%s", (i ? "," : ""), b + 0.01 * i }')
		echo "set centre = 7; set generatingProcessIdentifier = 81; set table2Version = 2;
set dataDate = 20240301; set dataTime = 600; set unitOfTimeRange = 1; set P1 = $((12 * t));
set indicatorOfParameter = $1; set indicatorOfTypeOfLevel = $2; set level = $3;
set Ni = 3; set Nj = 3; set latitudeOfFirstGridPointInDegrees = 50; set longitudeOfFirstGridPointInDegrees = -5;
set latitudeOfLastGridPointInDegrees = 48; set longitudeOfLastGridPointInDegrees = -3;
set iDirectionIncrementInDegrees = 1; set jDirectionIncrementInDegrees = 1; set bitsPerValue = 16;
set values = {$values}; write \"screens.grb\";"
	done
done > rules.tmp
rm -f screens.grb
grib_filter rules.tmp /usr/share/eccodes/samples/regular_ll_sfc_grib1.tmpl
rm rules.tmp
