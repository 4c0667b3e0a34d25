#!/bin/bash
# Brings in Capacitor Android from npm, unpacks the AARs that Maven copied, and links the
# resources with Debian's aapt, so that javac and Robolectric see one Android app.
set -euo pipefail
target=$1
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
capacitor=$target/npm/node_modules/@capacitor/android/capacitor/src/main
[ -d "$capacitor" ] || npm install --silent --no-save --omit=peer --prefix "$target/npm" @capacitor/android@7.4.4

# AAR classes go straight into the class output; their res into one folder each.
rm -rf "$target/aar-res" && mkdir -p "$target/aar-res" "$target/classes"
packages=com.getcapacitor.android
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  work=$target/aar-res/$name
  unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' -d "$work" 2>/dev/null || true
  for jar in "$work"/classes.jar "$work"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
  rm -rf "$work"/classes.jar "$work"/libs
  # aapt1 reads no <id name="x"/> in values files; the item form is the same resource.
  [ -d "$work/res" ] && find "$work/res" -name '*.xml' -path '*values*' \
    -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
  package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$work/AndroidManifest.xml" | head -1)
  case $package in
    androidx.activity|androidx.appcompat|androidx.appcompat.resources|androidx.coordinatorlayout|\
    androidx.core|androidx.fragment|androidx.lifecycle.runtime|androidx.lifecycle.viewmodel|\
    androidx.savedstate|androidx.startup) packages=$packages:$package;;
  esac
done

# androidx.core uses android:lStar (API 31), which the API-29 framework lacks: a stub package
# declares it at its public id.
stub=$target/lstar
mkdir -p "$stub/res/values"
echo '<manifest package="android"/>' > "$stub/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > "$stub/res/values/attrs.xml"
aapt package -f -x -M "$stub/AndroidManifest.xml" -S "$stub/res" -F "$stub/lstar.apk"

resources=(-S src/main/res -S "$capacitor/res")
for res in "$target"/aar-res/*/res; do resources+=(-S "$res"); done
rm -rf "$target/assets" && mkdir -p "$target/assets" "$target/generated-sources/aapt"
cp -r src/main/assets/. "$capacitor/assets/." "$target/assets/"
# aapt warns for every lStar use; the rest of its output stays.
{ aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" \
  -I "$framework" -I "$stub/lstar.apk" -A "$target/assets" -0 mp4 \
  -J "$target/generated-sources/aapt" --custom-package com.getcapacitor.android \
  --extra-packages "${packages#com.getcapacitor.android:}" -F "$target/app.apk" 2>&1 1>&3 \
  | { grep -v 'ResourceType W' || true; } >&2; } 3>&1

# Robolectric reads the app from here.
mkdir -p "$target/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$target/app.apk" \
  "$PWD/src/main/AndroidManifest.xml" > "$target/test-classes/com/android/tools/test_config.properties"
