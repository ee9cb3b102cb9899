#!/usr/bin/env bash
# Makes the GRIB1 test files with Debian's grib_filter (libeccodes-tools).
# Value at column i, row j (first row first), time index t: a + b * (i + 10*j + 100*t).
set -euo pipefail
cd "$(dirname "$0")"
SAMPLE=/usr/share/eccodes/samples/regular_ll_sfc_grib1.tmpl
# message <out> <process> <param> <levelType> <level> <P1> <lat1> <lon1> <lat2> <lon2> <scanMode> <a> <b> <t>
message() {
	values=$(awk -v a="${12}" -v b="${13}" -v t="${14}" 'BEGIN { s = ""; for (j = 0; j < 4; j++) for (i = 0; i < 5; i++) s = s (s == "" ? "" : ",") (a + b * (i + 10 * j + 100 * t)); print s }')
	cat <<RULES
set setLocalDefinition = 0; set centre = 7; set subCentre = 0; set generatingProcessIdentifier = $2;
set table2Version = 2; set indicatorOfParameter = $3; set indicatorOfTypeOfLevel = $4; set level = $5;
set dataDate = 20240301; set dataTime = 600; set unitOfTimeRange = 1; set P1 = $6;
set Ni = 5; set Nj = 4; set scanningMode = ${11};
set latitudeOfFirstGridPointInDegrees = $7; set longitudeOfFirstGridPointInDegrees = $8;
set latitudeOfLastGridPointInDegrees = $9; set longitudeOfLastGridPointInDegrees = ${10};
set iDirectionIncrementInDegrees = 1; set jDirectionIncrementInDegrees = 1;
set bitsPerValue = 24; set values = {$values}; write "$1";
RULES
}
rm -f gfs.grb ww3.grb console.grb
{
	for t in 0 1 2 3; do
		message gfs.grb 81 33 105 10 $((t * 24)) 50 -5 47 -1 0 0 0.1 $t      # UGRD m/s
		message gfs.grb 81 34 105 10 $((t * 24)) 50 -5 47 -1 0 -5 0.05 $t    # VGRD m/s
		message gfs.grb 81 2 102 0 $((t * 24)) 50 -5 47 -1 0 100000 10 $t    # PRMSL Pa
		message gfs.grb 81 11 105 2 $((t * 24)) 50 -5 47 -1 0 273.15 0.1 $t # TMP K
		message gfs.grb 81 59 1 0 $((t * 24)) 50 -5 47 -1 0 0 0.00001 $t     # PRATE kg/m2/s
	done
	# Waves scanned south to north, longitudes 355..359; directions 350.xx then 10.xx
	for t in 0 1; do
		message ww3.grb 88 100 1 0 $((t * 6)) 47 355 50 359 64 1 0.01 $t     # HTSGW m
		message ww3.grb 88 101 1 0 $((t * 6)) 47 355 50 359 64 $((350 - 341 * t)) 0.01 $t # WVDIR deg
	done
	# Constant in time, 37..34N, 122..118W: 35N 120W is i = 2, j = 2 (GribReaderJGrib's sample point)
	for t in 0 1; do
		message console.grb 81 33 105 10 $((t * 6)) 37 -122 34 -118 0 3 0 0          # UGRD m/s
		message console.grb 81 34 105 10 $((t * 6)) 37 -122 34 -118 0 4 0 0          # VGRD m/s
		message console.grb 81 2 102 0 $((t * 6)) 37 -122 34 -118 0 101300 10 0      # PRMSL Pa
	done
} > rules.tmp
grib_filter rules.tmp "$SAMPLE"
rm rules.tmp
