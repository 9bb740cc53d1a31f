#!/usr/bin/env bash
# Run by exec-maven-plugin in phase 'initialize', after maven-dependency-plugin copied every AAR
# (transitively) to target/aar-files/{main,test}/<groupId>.<artifactId>.aar.
#  0. lays src/main/java into target/src-main (hard links), less the files the pom keeps out
#  1. unpacks each AAR once into target/aar/<name>/ and merges their classes
#  2. lays target/classes anew from the library classes (test-only AARs go to target/test-classes)
#  3. runs Debian's aapt over src/main/res + every AAR's res/: R.java of the app package (copied as
#     com.weather.privacy.R, same ids), target/aapt/R.txt, target/aapt/resources.ap_; an R.java per library
#  4. writes com/android/tools/test_config.properties for Robolectric into target/test-classes
# Usage: android-prep.sh <basedir> <build-dir> <app-package> "<excluded paths under src/main/java>"
set -euo pipefail
BASEDIR=$1; TARGET=$2; PKG=$3; EXCLUDED=${4:-}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
# aapt: the first -S wins on a clash. App first, then these libraries, then all other AARs by name.
PRIORITY="com.android.support.design com.android.support.preference-v7 com.android.support.appcompat-v7 com.android.support.support-media-compat com.android.support.support-compat"

command -v "$AAPT" >/dev/null || { echo "android-prep: '$AAPT' not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-prep: $FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

# 0: the sources the compilers see
rm -rf "$TARGET/src-main"; mkdir -p "$TARGET"
cp -al "$BASEDIR/src/main/java" "$TARGET/src-main"
for p in $EXCLUDED; do rm -rf "${TARGET:?}/src-main/$p"; done

# 1: unpack AARs of one scope and merge their classes (redone only when an AAR changed)
merge_scope() { # $1 = main|test  $2 = merged classes dir
  local from=$TARGET/aar-files/$1 merged=$2 stamp=$2.stamp aar dir j changed=0
  mkdir -p "$merged"
  for aar in "$from"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$TARGET/aar/$(basename "$aar" .aar)
    if [ ! -f "$dir/.stamp" ] || [ "$aar" -nt "$dir/.stamp" ]; then
      rm -rf "$dir"; mkdir -p "$dir"; unzip -qq -o "$aar" -d "$dir"; touch "$dir/.stamp"; changed=1
    fi
  done
  if [ $changed = 1 ] || [ ! -f "$stamp" ]; then
    rm -rf "$merged"; mkdir -p "$merged"
    for aar in "$from"/*.aar; do
      [ -e "$aar" ] || continue
      dir=$TARGET/aar/$(basename "$aar" .aar)
      for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$j" ] || continue
        unzip -qq -o "$j" -d "$merged" -x 'META-INF/*' >/dev/null || [ $? -eq 11 ]  # 11: exclude matched nothing
      done
    done
    touch "$stamp"
  fi
}
merge_scope main "$TARGET/aar-classes"
merge_scope test "$TARGET/aar-test-classes"

# 2: fresh target/classes = library classes only (the app's classes are compiled after this)
rm -rf "$TARGET/classes"; mkdir -p "$TARGET/classes" "$TARGET/test-classes"
cp -al "$TARGET/aar-classes/." "$TARGET/classes/"
cp -a "$TARGET/aar-test-classes/." "$TARGET/test-classes/"

# 3: aapt
RES_ARGS=()
[ -d "$BASEDIR/src/main/res" ] && RES_ARGS+=(-S "$BASEDIR/src/main/res")
ordered=()
for p in $PRIORITY; do [ -d "$TARGET/aar/$p" ] && ordered+=("$p"); done
for aar in "$TARGET"/aar-files/main/*.aar; do
  n=$(basename "$aar" .aar); [[ " ${ordered[*]} " == *" $n "* ]] || ordered+=("$n")
done
for n in "${ordered[@]}"; do
  d=$TARGET/aar/$n
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES_ARGS+=(-S "$d/res")
done
GEN=$TARGET/generated-sources/aapt
OUT=$TARGET/aapt
rm -rf "$GEN"; mkdir -p "$GEN" "$OUT"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" "${RES_ARGS[@]}" \
  -J "$GEN" --output-text-symbols "$OUT" -F "$OUT/resources.ap_"
# the privacy kit reads the same table as com.weather.privacy.R
mkdir -p "$GEN/com/weather/privacy"
sed "s/^package $PKG;/package com.weather.privacy;/" "$GEN/${PKG//.//}/R.java" > "$GEN/com/weather/privacy/R.java"
# R.java of each library package: only the symbols of that library's R.txt, with the merged ids
declare -A RTXT=()
for n in "${ordered[@]}"; do
  d=$TARGET/aar/$n; [ -s "$d/R.txt" ] || continue
  lp=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$lp" ] && [ "$lp" != "$PKG" ] && RTXT[$lp]+="$d/R.txt "
done
for lp in "${!RTXT[@]}"; do
  f=$GEN/${lp//.//}/R.java; mkdir -p "$(dirname "$f")"
  # shellcheck disable=SC2086
  awk -v pkg="$lp" '
    FNR == NR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[$1 " " $2 " " $3] = v; next }
    { k = $1 " " $2 " " $3
      if (!(k in val) || (k in done)) next
      done[k] = 1
      if (!($2 in body)) order[++n] = $2
      body[$2] = body[$2] "    public static final " $1 " " $3 " = " val[k] ";\n" }
    END {
      print "package " pkg ";\n\npublic final class R {\n  private R() {}"
      for (i = 1; i <= n; i++) printf "  public static final class %s {\n    private %s() {}\n%s  }\n", order[i], order[i], body[order[i]]
      print "}"
    }' "$OUT/R.txt" ${RTXT[$lp]} > "$f"
done

# 4: Robolectric reads this from the test class path
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$PKG
PROPS
