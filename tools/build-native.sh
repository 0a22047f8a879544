#!/usr/bin/env bash
# Builds the native stand-ins under stubs/native into the given folder (java.library.path of the tests).
# Each library is rebuilt only when a file in its folder, or this script, is newer than the built one.
set -euo pipefail
out=$(realpath -m "${1:-target/native}")
self=$(realpath "$0")
cd "$(dirname "$self")/.."
mkdir -p "$out"

java_home=${JAVA_HOME:-$(dirname "$(dirname "$(realpath "$(command -v javac)")")")}
jni=(-I"$java_home/include" -I"$java_home/include/linux")

# stale LIB: true when $out/libLIB.so is missing or older than stubs/native/LIB or this script.
stale() {
  local so="$out/lib$1.so"
  [ ! -f "$so" ] || [ -n "$(find "stubs/native/$1" "$self" -newer "$so" -print -quit)" ]
}

# koodtag: TagLib (libtag1-dev) behind TagLibBridge's JNI functions.
if stale koodtag; then
  g++ -std=c++17 -O2 -fPIC -shared "${jni[@]}" $(pkg-config --cflags taglib) \
    stubs/native/koodtag/*.cpp -o "$out/libkoodtag.so.tmp" $(pkg-config --libs taglib)
  mv -f "$out/libkoodtag.so.tmp" "$out/libkoodtag.so"
fi

# koodape: Debian's FFmpeg libraries (libavformat/libavcodec/libswresample) behind ApeNative's JNI functions.
if stale koodape; then
  cc -O2 -fPIC -shared "${jni[@]}" $(pkg-config --cflags libavformat libavcodec libswresample libavutil) \
    stubs/native/koodape/*.c -o "$out/libkoodape.so.tmp" $(pkg-config --libs libavformat libavcodec libswresample libavutil)
  mv -f "$out/libkoodape.so.tmp" "$out/libkoodape.so"
fi
