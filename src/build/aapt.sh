#!/usr/bin/env bash
# Usage (from the project root, after maven-dependency-plugin copied the AARs to target/aar/main
# and target/aar/test):  aapt.sh R_PACKAGE FRAMEWORK_RES_APK
# - main AARs: classes.jar (+ libs/*.jar) unzipped into target/classes; res/ and package kept for aapt
# - test AARs (androidx.test monitor, espresso idling resource): classes into target/test-classes
# - aapt: R.java for the app and every main AAR's package, and target/resources.ap_ for Robolectric;
#   the run-time package is BuildConfig.APPLICATION_ID, while R and the classes keep R_PACKAGE.
set -euo pipefail
shopt -s nullglob
rpkg=$1 fw=$2
res=() pkgs=()
unpack() { # $1 = aar file, $2 = where its classes go
  local d=target/aars/$(basename "$1" .aar) j
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
  done
}
mkdir -p target/classes target/test-classes target/generated-sources/r
for a in target/aar/test/*.aar; do unpack "$a" target/test-classes; done
for a in target/aar/main/*.aar; do
  unpack "$a" target/classes
  d=target/aars/$(basename "$a" .aar)
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$fw" --custom-package "$rpkg" --rename-manifest-package com.prilelia.ganapathimoolamantra \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J target/generated-sources/r -F target/resources.ap_
