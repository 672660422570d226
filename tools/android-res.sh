#!/usr/bin/env bash
# Explode the AAR dependencies that maven-dependency-plugin copied, put their classes on the
# class path, and compile the Android resources with Debian's aapt (v1).
#   usage: android-res.sh <project.basedir> <project.build.directory>
# Inputs : target/aar/main/*.aar, target/aar/test/*.aar (copy-dependencies, fresh every build)
#          src/main/AndroidManifest.xml, src/main/res, src/main/assets (optional)
# Outputs: target/aar-exploded/<groupId>.<artifactId>-<version>/
#          classes of main AARs -> target/classes       (javac, tests and the jar see them)
#          classes of test AARs -> target/test-classes  (androidx.test:monitor for Robolectric)
#          target/generated-sources/aapt/**/R.java  (app package + every res-bearing AAR package)
#          target/resources.ap_                     (binary resource apk for Robolectric)
# Env    : AAPT (default aapt), FRAMEWORK_RES (default Debian's framework-res.apk),
#          RES_EXCLUDE (regex on AAR names whose res/ must not be merged)
set -euo pipefail
BASE=${1:?basedir}; OUT=${2:?build dir}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST="$BASE/src/main/AndroidManifest.xml"
APP_RES="$BASE/src/main/res"
APP_ASSETS="$BASE/src/main/assets"
EXPLODED="$OUT/aar-exploded"
GEN="$OUT/generated-sources/aapt"
APK="$OUT/resources.ap_"

command -v "$AAPT" >/dev/null || { echo "android-res.sh: no '$AAPT': apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-res.sh: no $FRAMEWORK_RES: apt-get install -y android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "android-res.sh: no unzip: apt-get install -y unzip" >&2; exit 1; }
shopt -s nullglob

# 0. the AAR set changed (version bump, dependency removed)? start from scratch, since library
#    classes were unzipped into target/classes and cannot be told apart from the app's.
sig=$(cd "$OUT/aar" && ls -l --time-style=+%s main test 2>/dev/null | awk '{print $5, $6, $7}')
if [ "$sig" != "$(cat "$EXPLODED/.inputs" 2>/dev/null)" ]; then
  rm -rf "$EXPLODED" "$GEN" "$APK" "$OUT/classes" "$OUT/test-classes"
fi
mkdir -p "$EXPLODED" "$OUT/classes" "$OUT/test-classes"

# 1. explode each AAR once; unzip its classes.jar (and libs/*.jar) into the class output dir
explode() { # $1 = aar file, $2 = class output dir
  local aar=$1 classes=$2 dir
  dir="$EXPLODED/$(basename "$aar" .aar)"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qq -o "$aar" -d "$dir"
    touch "$dir/.done"
  fi
  # -u: only entries missing or newer, so warm builds cost next to nothing
  if [ -f "$dir/classes.jar" ]; then unzip -qq -u -o "$dir/classes.jar" -d "$classes"; fi
  for j in "$dir"/libs/*.jar; do unzip -qq -u -o "$j" -d "$classes"; done
}
for a in "$OUT"/aar/main/*.aar; do explode "$a" "$OUT/classes"; done
for a in "$OUT"/aar/test/*.aar; do explode "$a" "$OUT/test-classes"; done
printf '%s' "$sig" > "$EXPLODED/.inputs"

# 2. resource dirs: the app's first (leftmost -S wins), then each main AAR that has res/.
#    play-services 17 drags in androidx 1.0.0 AARs whose res/ are byte-identical copies of the
#    support 28.0.0 ones; aapt v1 rejects a second definition of an enum/flag <attr>
#    ("already defined with incompatible format"), so an identical res tree is passed once.
#    Every res-bearing AAR's package still gets its R class (the library code reads it).
S_ARGS=(-S "$APP_RES"); PKGS=(); SEEN=" "
for a in "$OUT"/aar/main/*.aar; do
  name=$(basename "$a" .aar); dir="$EXPLODED/$name"
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -n "${RES_EXCLUDE:-}" ] && [[ "$name" =~ $RES_EXCLUDE ]]; then continue; fi
  sum=$(cd "$dir/res" && find . -type f -print0 | sort -z | xargs -0 sha1sum | sha1sum | cut -c1-40)
  case "$SEEN" in *" $sum "*) continue;; esac
  SEEN="$SEEN$sum "
  S_ARGS+=(-S "$dir/res")
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
A_ARGS=(); [ -d "$APP_ASSETS" ] && A_ARGS=(-A "$APP_ASSETS")

# 3. up to date? (app manifest/res/assets older than the apk, same AAR set)
if [ -f "$APK" ] && [ -d "$GEN" ] && \
   [ -z "$(find "$MANIFEST" "$APP_RES" ${A_ARGS[1]:+"${A_ARGS[1]}"} -newer "$APK" -print -quit)" ]; then
  exit 0
fi

# 4. aapt: one resource table for the app package holding app + library resources;
#    R.java for the app package and, via --extra-packages, for each library package.
rm -rf "$GEN"; mkdir -p "$GEN"
CMD=("$AAPT" package -f -m --auto-add-overlay
     -M "$MANIFEST"
     -I "$FRAMEWORK_RES"
     "${S_ARGS[@]}" "${A_ARGS[@]}"
     --extra-packages "$EXTRA"
     -J "$GEN"
     -F "$APK.tmp")
if ! log=$("${CMD[@]}" 2>&1); then
  printf '%q ' "${CMD[@]}" >&2; echo >&2
  echo "$log" >&2
  exit 1
fi
[ -z "$log" ] || echo "$log" >&2
mv "$APK.tmp" "$APK"
