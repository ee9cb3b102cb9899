#!/usr/bin/env bash
# Makes screens.grb with Debian's grib_filter (libeccodes-tools): NCEP UGRD, VGRD, PRMSL, TMP on a
# 3x3 grid (50..48N, 5..3W, 1 degree) from 2024-03-01 06:00 UTC at +0, +12, +24 and +36 hours;
# value = base + 0.01 * point index (the centre point, 49N 4W, is index 4).
# layers.grb: the same grid at +0 and +12 hours with one parameter of each of the ten layer types
# (wind, pressure, rain, waves, air temperature, cloud cover, humidity, CAPE, currents, 500 hPa height).
set -euo pipefail
cd "$(dirname "$0")"
# message <out> <P1> <param> <levelType> <level> <base>
message() {
	values=$(awk -v b="$6" 'BEGIN { for (i = 0; i < 9; i++) printf "%s%s", (i ? "," : ""), b + 0.01 * i }')
	echo "set centre = 7; set generatingProcessIdentifier = 81; set table2Version = 2;
set dataDate = 20240301; set dataTime = 600; set unitOfTimeRange = 1; set P1 = $2;
set indicatorOfParameter = $3; set indicatorOfTypeOfLevel = $4; set level = $5;
set Ni = 3; set Nj = 3; set latitudeOfFirstGridPointInDegrees = 50; set longitudeOfFirstGridPointInDegrees = -5;
set latitudeOfLastGridPointInDegrees = 48; set longitudeOfLastGridPointInDegrees = -3;
set iDirectionIncrementInDegrees = 1; set jDirectionIncrementInDegrees = 1; set bitsPerValue = 16;
set values = {$values}; write \"$1\";"
}
{
	for t in 0 1 2 3; do
		for p in "33 105 10 3" "34 105 10 4" "2 102 0 $((101000 + 100 * t))" "11 105 2 280"; do
			message screens.grb $((12 * t)) $p
		done
	done
	for t in 0 1; do
		for p in "33 105 10 3" "34 105 10 4" "2 102 0 101000" "59 1 0 0.001" "100 1 0 2" "11 105 2 280" \
			"71 200 0 50" "52 105 2 80" "157 1 0 300" "49 160 1 1" "50 160 1 0" "7 100 500 5500"; do
			message layers.grb $((12 * t)) $p
		done
	done
} > rules.tmp
rm -f screens.grb layers.grb
grib_filter rules.tmp /usr/share/eccodes/samples/regular_ll_sfc_grib1.tmpl
rm rules.tmp
