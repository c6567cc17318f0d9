#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that maven-dependency-plugin
# copied to target/aar, puts their classes on the class paths, and links the app's resources
# with theirs and Capacitor's through Debian's aapt. It writes the R classes of the libraries
# (cl.tellero.app.R is committed) and target/resources.ap_, which Robolectric loads.
# Usage: link-resources.sh CAPACITOR_SRC_MAIN
set -euo pipefail
cd "$(dirname "$0")"
cap=$1
t=target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

res_args=() packages=()
for scope in main test; do
  [ "$scope" = main ] && classes=$t/classes || classes=$t/test-classes
  for aar in "$t/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$t/aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    [ "$scope" = main ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    if [ -d "$d/res" ]; then
      # aapt 1 takes no <id name="…"/> in values.
      find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name="/<item type="id" name="/g' {} +
      res_args+=(-S "$d/res")
    fi
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$cap/res" "${res_args[@]}" \
  -A "$cap/assets" \
  -I "$t/android-all-14.jar" \
  --custom-package com.getcapacitor.android --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
[ -f "$t/resources.ap_" ]

echo "android_resource_apk=$(pwd)/$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
