#!/usr/bin/env bash
# Builds the Pocket JNI engine liblorlenex_pocket.so for the host JVM (run by Maven in generate-sources).
# Usage: bash tools/build-native.sh <basedir> <outdir> <java.home>
# Identity compiled in: POCKET_ENGINE_SHA256 = sha256 of pocket_engine.cpp followed by pocket_engine.h
# (cat cpp h | sha256sum); POCKET_ADAPTER_SHA256 = sha256 of pocket_jni.cpp. Lowercase hex.
set -euo pipefail
[ $# -eq 3 ] || { echo "usage: $0 <basedir> <outdir> <java.home>" >&2; exit 2; }
src="$1/src/main/cpp" out="$2" jh="$3"
[ -f "$jh/include/jni.h" ] || jh="$jh/.."  # Java 8: java.home is the JRE inside the JDK
mkdir -p "$out"
engine=$(cat "$src/pocket_engine.cpp" "$src/pocket_engine.h" | sha256sum | cut -d' ' -f1)
adapter=$(sha256sum < "$src/pocket_jni.cpp" | cut -d' ' -f1)
g++ -std=c++17 -O2 -Wall -ffp-contract=off -shared -fPIC -I"$jh/include" -I"$jh/include/linux" \
  -DPOCKET_ENGINE_SHA256="\"$engine\"" -DPOCKET_ADAPTER_SHA256="\"$adapter\"" \
  "$src/pocket_engine.cpp" "$src/pocket_jni.cpp" -o "$out/liblorlenex_pocket.so" -lcrypto
