#!/usr/bin/env bash
# Build step (called by pom.xml): puts the unpacked AARs' classes on the class path and makes R
# and the resource package (resources.ap_) that Robolectric loads, with Debian's aapt.
set -euo pipefail
build="$1"; framework="$2"
cd "$(dirname "$0")/.."
mkdir -p "$build/classes" "$build/generated-sources/r"
res=()
for file in "$build"/aars/*.aar; do
  aar="${file%.aar}"
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && (cd "$build/classes" && unzip -qo "$aar/classes.jar")
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m -J "$build/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --auto-add-overlay -I "$framework" \
  --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat \
  "${assets[@]}" -F "$build/resources.ap_"
