#!/usr/bin/env bash
# Generates what the Android build tools would: R (aapt), the AIDL interfaces (aidl), the native
# recognizer stand-in (gcc), the AARs' classes, and Robolectric's test_config.properties.
# Usage: generate-android.sh <project dir> <build dir> <java home>
set -euo pipefail
base=$1 target=$2 jdk=$3
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/generated-sources/r" "$target/generated-sources/aidl" "$target/native" \
  "$target/classes" "$target/test-classes/com/android/tools"

aapt package -f -m -J "$target/generated-sources/r" --custom-package com.brivator.lpr \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" -A "$base/src/main/assets" -I "$framework" -F "$target/resources.ap_"

find "$base/src/main/aidl" -name '*.aidl' -print0 | xargs -0 aidl --lang=java \
  -I"$base/src/main/aidl" -I"$base/stubs/aidl" -o "$target/generated-sources/aidl"

gcc -shared -fPIC -O2 -o "$target/native/libyolov5ncnn.so" "$base/stubs/native/yolov5ncnn.c" \
  -I"$jdk/include" -I"$jdk/include/linux" $(pkg-config --cflags --libs tesseract)

unpack() { # aar folder, class folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    unzip -p "$aar" classes.jar > "$target/aar/classes.jar" || continue
    unzip -qo "$target/aar/classes.jar" -d "$2" -x 'META-INF/*'
  done
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.brivator.lpr
PROPS
