#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources). Unpacks each AAR that copy-dependencies left in
# target/aar (the app's) and target/aar-test (the tests'), puts its classes on the class path and
# runs Debian's aapt on the app's and the AARs' resources: R for the app and for androidx.appcompat
# (androidx.core's R is checked in), and the resource APK that Robolectric loads.
set -eu
cd "$(dirname "$0")/target"
res=()
for aar in aar/*.aar aar-test/*.aar; do
  [ -e "$aar" ] || continue
  dir=${aar%.aar}
  classes=classes
  case $aar in aar-test/*) classes=test-classes ;; esac
  rm -rf "$dir"
  mkdir -p "$dir" "$classes"
  (cd "$dir" && jar xf "../$(basename "$aar")")
  if [ -f "$dir/classes.jar" ]; then (cd "$classes" && jar xf "../$dir/classes.jar"); fi
  if [ -d "$dir/res" ] && [ $classes = classes ]; then res+=(-S "$dir/res"); fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay --extra-packages androidx.appcompat \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F app.apk
