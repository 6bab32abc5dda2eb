#!/bin/sh
# Unpacks the AARs that Maven copied to target/aars, merges their classes into one jar for javac
# and the tests, builds the bundled database from its SQL script and runs aapt once to make R.
set -e
T=${1:-target}
rm -rf $T/aar $T/aar-lib $T/generated-sources/r $T/gen-res
mkdir -p $T/aar/classes $T/aar-lib $T/generated-sources/r $T/gen-res/raw
RES=""
PKGS=""
for f in $T/aars/*.aar; do
    d=$T/aar/$(basename "$f" .aar)
    unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -d $T/aar/classes
    done
    [ -d "$d/res" ] && RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
jar cf $T/aar-lib/aars.jar -C $T/aar/classes .
sqlite3 $T/gen-res/raw/units < src/main/sql/units.sql
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    -F $T/resources.ap_ -S src/main/res -S $T/gen-res $RES --extra-packages "${PKGS#:}"
