#!/usr/bin/env bash
# android-prep.sh BASEDIR TARGET AAPT FRAMEWORK_RES [EXTRA_PACKAGES]
# Run by exec-maven-plugin in generate-sources, after dependency:build-classpath has written
# the AARs Maven resolved to TARGET/aar/main.txt and TARGET/aar/test.txt (':'-separated, Maven's order).
#  1. unzips every AAR to TARGET/aar/N-name/
#  2. unzips its classes.jar and libs/*.jar into TARGET/classes (test AARs: TARGET/test-classes),
#     which javac, kotlinc and surefire all have on their class path
#  3. runs aapt over the app's res/ + every AAR's res/ -> R.java for the app and for every AAR
#     package (TARGET/generated-sources/r) and the resource APK TARGET/resources.ap_ (+ assets)
#  4. copies src/main/java, less the files that tools/pending.txt names, to TARGET/src: the sources
#     that kotlinc and javac compile (PENDING=file in the environment reads another list, for a trial build)
set -euo pipefail
basedir=$1 target=$2 aapt=$3 framework_res=$4 own_packages=${5:-}
aars=$target/aar gen=$target/generated-sources/r

rm -rf "$target/src" && mkdir -p "$target/src"
(cd "$basedir/src/main/java" && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' \
  | grep -vxF -f <(grep -v '^#' "${PENDING:-$basedir/tools/pending.txt}") | tar -cf - -T - | tar -xf - -C "$target/src")

for tool in "$aapt" unzip sed find; do
  command -v "$tool" >/dev/null || { echo "android-prep: $tool not found (apt-get install aapt unzip)" >&2; exit 1; }
done
[ -f "$framework_res" ] || { echo "android-prep: $framework_res missing (apt-get install android-framework-res)" >&2; exit 1; }

mkdir -p "$target/classes" "$target/test-classes" "$gen"
rm -rf "$aars"/[0-9]*-*/ "$aars/app"   # left by an earlier run

# Rewrite what aapt2 accepts and aapt 1 rejects (only in the copies under target/):
#  <id name="x"/>                      -> <item type="id" name="x"/>
#  <attr format="f" name="android:x"/> -> <attr name="android:x"/>   (framework attr re-declared)
#  "@id/x" used before its "@+id/x"    -> "@+id/x"                    (forward reference)
aapt1_fixups() {
  find "$1" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
  find "$1" -name '*.xml' ! -path '*/values*/*' -exec sed -i 's#"@id/#"@+id/#g' {} +
}

res_args=() packages=() n=0
# the app's own packages that read its resources through an R of their own (common.R, ...)
if [ -n "$own_packages" ]; then IFS=: read -r -a packages <<< "$own_packages"; fi
# explode LIST CLASSES_DIR
explode() {
  local list=$1 out=$2 files aar dir jar
  [ -s "$list" ] || return 0
  IFS=: read -r -a files < "$list" || true   # the file has no trailing newline
  for aar in "${files[@]}"; do
    n=$((n + 1)); dir=$aars/$n-$(basename "$aar" .aar)
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    if grep -qxF "$(basename "$(dirname "$(dirname "$aar")")")" <(grep -v '^#' "$basedir/tools/jetify.txt"); then
      # built on the old support library: its class names and layout tags mapped to AndroidX
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dir/jetified"; fi
      done
      java "$basedir/tools/Jetify.java" "$dir/jetified" "$dir/res"
      cp -r "$dir/jetified/." "$out"
    else
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
      done
    fi
    if [ "$out" = "$target/classes" ] && [ -d "$dir/res" ]; then
      aapt1_fixups "$dir/res"
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
}
explode "$aars/main.txt" "$target/classes"
explode "$aars/test.txt" "$target/test-classes"

# the app's own res/, copied so that the same fixups apply
mkdir -p "$aars/app" && cp -r "$basedir/src/main/res" "$aars/app/res"
aapt1_fixups "$aars/app/res"
assets=(); if [ -d "$basedir/src/main/assets" ]; then assets=(-A "$basedir/src/main/assets"); fi
extra=$(IFS=:; echo "${packages[*]}")

# -S order = priority: the app first, then the AARs in Maven's order (a library before its dependencies)
"$aapt" package -f -m --auto-add-overlay \
  -M "$basedir/src/main/AndroidManifest.xml" \
  -I "$framework_res" \
  -S "$aars/app/res" "${res_args[@]}" \
  ${extra:+--extra-packages "$extra"} "${assets[@]}" \
  -J "$gen" -F "$target/resources.ap_"
echo "android-prep: $n AARs, R for ${#packages[@]} library packages, $target/resources.ap_"
