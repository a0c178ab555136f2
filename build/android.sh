#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class path and runs Debian's aapt over the app's and the AARs' res:
# R (app and library packages) into <build dir>/generated-sources/r, the resource package for Robolectric into <build dir>/app.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
t=${1:-target}; mkdir -p $t/classes $t/generated-sources/r
res=(); pkgs=()
for aar in $t/aar/*/*.aar; do
  d=${aar%.aar}.x
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    # unzip answers 11 for a jar that holds nothing but META-INF
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d $t/classes -x 'META-INF/*' || [ $? -eq 11 ]; fi
    done
  fi
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  pkgs+=("$pkg")
  # androidx.core's res clashes with support-compat's under aapt 1; its R still comes from the app's ids
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && [[ "$aar" != */core-1.5.0-aar/* ]]; then res+=(-S "$d/res"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -J $t/generated-sources/r -F $t/app.ap_
