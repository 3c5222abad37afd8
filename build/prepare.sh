#!/bin/bash
# Unpacks the support library AARs, makes R and target/resources.ap_ with aapt, and builds the
# native heart-rate stand-in (stubs/jni) into target/native. Run by Maven at generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/native"
# unzip says 11 ("excluded file not matched") for a jar with no META-INF.
unjar() { unzip -q -o "$1" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]; }
RES_ARGS=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unjar "$dir/classes.jar" "$T/classes"; fi
  [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res")
done
# AARs that only the tests use (Robolectric's androidx.test parts): their classes go to test-classes.
for aar in "$T"/aar-test/*.aar; do
  [ -f "$T/aar/$(basename "$aar")" ] && continue
  mkdir -p "$T/test-classes"
  unzip -q -o "$aar" classes.jar -d "$T/aar-test/tmp"
  unjar "$T/aar-test/tmp/classes.jar" "$T/test-classes"
  rm -rf "$T/aar-test/tmp"
done
aapt package -f -m --auto-add-overlay \
  --extra-packages android.support.v7.appcompat:android.support.design \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
if ls stubs/jni/*.c >/dev/null 2>&1; then
  JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" stubs/jni/*.c -lm -o "$T/native/libAsusBPM.so"
fi
