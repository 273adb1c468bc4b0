#!/usr/bin/env bash
# Run by maven-antrun-plugin in generate-sources, after maven-dependency-plugin has copied the AARs.
# Usage: android-res.sh <basedir> <build-dir> <app-package> <aapt> <framework-res.apk> <out.ap_>
#  - explodes target/aars/*.aar (main) and target/test-aars/*.aar (test-only);
#  - unzips their classes.jar (and libs/*.jar) into target/classes resp. target/test-classes,
#    which Maven already has on the compile / test classpath;
#  - makes the bundled database assets/databases/dratavik.sqlite from src/main/sql/dratavik.sql (sqlite3);
#  - runs aapt: R.java for the app and each library package -> target/generated-sources/r,
#    and the binary resource apk (resources.arsc + compiled res/ + assets/) Robolectric loads.
set -euo pipefail
BASE=$1 TARGET=$2 PKG=$3 AAPT=$4 FRAMEWORK=$5 APK=$6

command -v sqlite3 >/dev/null || { echo "android-res.sh: sqlite3 not found: apt-get install sqlite3" >&2; exit 1; }
command -v "$AAPT" >/dev/null || { echo "android-res.sh: '$AAPT' not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "android-res.sh: $FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

EXPLODED=$TARGET/aar-exploded
TEST_EXPLODED=$TARGET/test-aar-exploded
GEN=$TARGET/generated-sources/r
rm -rf "$EXPLODED" "$TEST_EXPLODED" "$GEN"
mkdir -p "$EXPLODED" "$TEST_EXPLODED" "$GEN" "$TARGET/classes" "$TARGET/test-classes" "$(dirname "$APK")"

# unjar <jar> <dir>: unzip a jar's classes, without its META-INF, into dir.
# (unzip exits 11 when nothing is left to extract: support-v4's classes.jar holds only META-INF.)
unjar() {
  local x=()
  if unzip -Z1 "$1" | grep -q '^META-INF/'; then x=(-x 'META-INF/*'); fi
  unzip -qq -o "$1" "${x[@]}" -d "$2" || [ $? -eq 11 ]
}

# explode <dir with .aar files> <exploded dir> <where their classes go>
explode() {
  local aar d j
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=$2/$(basename "$aar" .aar)
    mkdir -p "$d"; unzip -qq -o "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unjar "$d/classes.jar" "$3"; fi
    for j in "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unjar "$j" "$3"; fi
    done
  done
}
explode "$TARGET/aars" "$EXPLODED" "$TARGET/classes"
explode "$TARGET/test-aars" "$TEST_EXPLODED" "$TARGET/test-classes"

nonempty() { [ -d "$1" ] && [ -n "$(ls -A "$1")" ]; }

# The bundled database: built from the plain schema, shipped as an asset.
DB_ASSETS=$TARGET/generated-assets
rm -rf "$DB_ASSETS"; mkdir -p "$DB_ASSETS/databases"
if [ -f "$BASE/src/main/sql/dratavik.sql" ]; then
  sqlite3 "$DB_ASSETS/databases/dratavik.sqlite" < "$BASE/src/main/sql/dratavik.sql"
fi

# -S: the app's res first (aapt: first match, left to right, wins), then every library's res.
# -A: the app's assets, then any library's assets.
# --extra-packages: every library with resource symbols (non-empty R.txt) gets its own R class,
#   so the libraries' own code (android.support.v7.appcompat.R etc.) finds its ids.
RES_ARGS=(-S "$BASE/src/main/res")
ASSET_ARGS=()
if nonempty "$DB_ASSETS/databases"; then ASSET_ARGS+=(-A "$DB_ASSETS"); fi
if nonempty "$BASE/src/main/assets"; then ASSET_ARGS+=(-A "$BASE/src/main/assets"); fi
EXTRA=()
for d in "$EXPLODED"/*/; do
  d=${d%/}
  # AndroidX res (brought in by firebase-iid) redefine support-compat's attrs with other formats:
  # the support libraries' res stand for them, and their R classes are still generated below.
  if nonempty "$d/res" && [[ $(basename "$d") != androidx.* ]]; then RES_ARGS+=(-S "$d/res"); fi
  if nonempty "$d/assets"; then ASSET_ARGS+=(-A "$d/assets"); fi
  if [ -s "$d/R.txt" ]; then
    EXTRA+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done
EXTRA_ARGS=()
if [ ${#EXTRA[@]} -gt 0 ]; then
  EXTRA_ARGS=(--extra-packages "$(printf '%s\n' "${EXTRA[@]}" | grep -vx "$PKG" | sort -u | paste -sd: -)")
fi

set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -J "$GEN" "${EXTRA_ARGS[@]}" \
  -F "$APK"
