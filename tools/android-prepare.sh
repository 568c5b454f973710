#!/usr/bin/env bash
# Called by maven-antrun-plugin in generate-sources.
#  1. unzip every AAR copied by maven-dependency-plugin (target/aar-files/<scope>/<g.a>.aar -> target/aars/<scope>/<g.a>/)
#  2. put their classes.jar (+ libs/*.jar) into target/classes (compile/runtime scope) or target/test-classes (test scope)
#  3. aapt: app res + assets + all AAR res -> target/android/resources.ap_ (the APK Robolectric loads),
#     R.java for every library package -> target/generated-sources/aapt, symbols -> target/android/R.txt
#  4. check the hand-written app R.java against the ids aapt assigned
# usage: android-prepare.sh <basedir> <builddir> <framework-res.apk>
set -euo pipefail
base=$1; out=$2; fw=$3
files=$out/aar-files; aars=$out/aars; work=$out/android; gen=$out/generated-sources/aapt
rm -rf "$aars" "$work" "$gen"; mkdir -p "$aars" "$work" "$gen" "$out/classes" "$out/test-classes"

for f in "$files"/*/*.aar; do
  scope=$(basename "$(dirname "$f")"); name=$(basename "$f" .aar)
  d=$aars/$scope/$name; mkdir -p "$d"
  unzip -q -o "$f" -d "$d"; rm -f "$d/lint.jar"
  case $scope in test) dest=$out/test-classes ;; *) dest=$out/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    # keep META-INF/*.kotlin_module: kotlinc needs them to find top-level functions (setContent, stringResource ...)
    [ -f "$j" ] && unzip -q -o "$j" -d "$dest"
  done
done
echo "android-prepare: unpacked $(ls "$files"/*/*.aar | wc -l) AARs"

# --- aapt1 (Debian, API 29 framework) cannot read some AAR resources as published; patch the unpacked copies ---
#  * aapt2-only shorthand <id name="x"/> (activity, lifecycle, savedstate) -> <item type="id" name="x"/>
#  * androidx.core >= 1.6 declares android:lStar (API 31) in <declare-styleable name="ColorStateListItem">;
#    framework-res.apk of API 29 lacks it -> drop that line (the R field is re-added below as an alias).
grep -rlE '<id name=' "$aars"/*/*/res 2>/dev/null | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
grep -rl 'android:lStar' "$aars"/*/*/res 2>/dev/null | xargs -r sed -i '/<attr name="android:lStar"[[:space:]]*\/>/d'

res_args=(-S "$base/src/main/res")   # app first: highest priority
main_pkgs=(); test_pkgs=()
for d in "$aars"/compile/*/ "$aars"/runtime/*/ "$aars"/test/*/; do
  [ -d "$d" ] || continue
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then res_args+=(-S "$d/res"); fi
  # an R class for each library whose R.txt is non-empty (R.txt lists its own and its dependencies' symbols)
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    case $d in "$aars"/test/*) test_pkgs+=("$p") ;; *) main_pkgs+=("$p") ;; esac
  fi
done
all_pkgs=("${main_pkgs[@]}" "${test_pkgs[@]}")
extra=$(IFS=:; echo "${all_pkgs[*]}")
mkdir -p "$work/r-src"
aapt package -f --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$fw" \
  -A "$base/src/main/assets" \
  "${res_args[@]}" \
  -F "$work/resources.ap_" \
  -J "$work/r-src" -m \
  --extra-packages "$extra" \
  --output-text-symbols "$work"

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
app_dir=$(echo "$app_pkg" | tr . /)
# library R classes -> generated sources (main) / generated test sources (test-only libraries)
mkdir -p "$gen" "$out/generated-test-sources/aapt"
for p in "${main_pkgs[@]}" "${test_pkgs[@]}"; do
  pd=$(echo "$p" | tr . /)
  case " ${test_pkgs[*]} " in *" $p "*) dst=$out/generated-test-sources/aapt ;; *) dst=$gen ;; esac
  mkdir -p "$dst/$pd"
  # alias for the styleable entry dropped above (androidx.core reads it only on API >= 31)
  sed 's/^\(\s*\)public static final int ColorStateListItem_lStar *= *\([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' \
    "$work/r-src/$pd/R.java" > "$dst/$pd/R.java"
done

# the app keeps its hand-written R.java (src/main/java); check every id in it against what aapt assigned
handwritten=$base/src/main/java/$app_dir/R.java
if [ -f "$handwritten" ]; then
  python3 - "$handwritten" "$work/R.txt" <<'PY'
import re, sys
src = open(sys.argv[1]).read()
table = {}
for line in open(sys.argv[2]):
    parts = line.split()
    if len(parts) == 4 and parts[0] == 'int' and parts[1] != 'styleable':
        table[(parts[1], parts[2])] = int(parts[3], 16)
bad = 0; n = 0
cls = None
for line in src.splitlines():
    m = re.search(r'class\s+(\w+)', line)
    if m: cls = m.group(1); continue
    for name, val in re.findall(r'int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+)', line):
        n += 1
        got = table.get((cls, name))
        if got != int(val, 16):
            bad += 1
            print(f"R.{cls}.{name}: hand-written {val} but aapt assigned {hex(got) if got is not None else 'nothing'}")
if bad: sys.exit(f"hand-written R.java disagrees with the resource table ({bad} of {n})")
print(f"android-prepare: hand-written R.java matches the resource table ({n} ids)")
PY
else
  # no hand-written R: use the one aapt generated (same ids, plus every library resource)
  mkdir -p "$gen/$app_dir" && cp "$work/r-src/$app_dir/R.java" "$gen/$app_dir/R.java"
fi
echo "android-prepare: resources.ap_ $(stat -c %s "$work/resources.ap_") bytes, R for ${#all_pkgs[@]} library packages"
