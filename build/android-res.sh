#!/bin/bash
# Unzips the AARs, puts their classes in target/classes and runs Debian's aapt over the app's res
# and theirs: one R per package (ids stay final) and target/resources.ap_ for Robolectric.
# Usage: android-res.sh <basedir> <build dir> <other app packages, colon separated>
set -euo pipefail
BASE=$1; OUT=$2; APP_PKGS=$3
AARS=$OUT/aars
rm -rf "$AARS"; mkdir -p "$AARS"
for a in "$OUT"/aar-files/*.aar; do unzip -qo "$a" -d "$AARS/$(basename "$a" .aar)"; done
# aapt 1 (Android 10) predates two forms of newer AARs' values XML: the <id name> shorthand and
# an android: attribute that redefines its format.
find "$AARS" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g'
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }
mkdir -p "$OUT/classes"
res_args=(); pkgs=()
for d in "$AARS"/*/; do
  d=${d%/}
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$OUT/classes"; done
  if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
rm -f "$OUT/classes/META-INF/MANIFEST.MF"
extra=$(printf '%s\n' "${APP_PKGS//:/$'\n'}" "${pkgs[@]}" | sort -u | paste -sd: -)
assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
rm -rf "$OUT/generated-sources/r"; mkdir -p "$OUT/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res_args[@]}" "${assets[@]}" -I "$FRAMEWORK" \
  --extra-packages "$extra" -J "$OUT/generated-sources/r" -F "$OUT/resources.ap_"
echo "aapt: $(find "$OUT/generated-sources/r" -name R.java | wc -l) R classes, $(ls -d "$AARS"/*/ | wc -l) AARs -> $OUT/resources.ap_"
