#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes go to target/classes, their
# resources are compiled with Debian's aapt2 and linked once into target/resources.ap_, which also
# writes the R classes that the AndroidX code reads. Run by Maven (exec-maven-plugin) in
# generate-sources. Usage: aar-prep.sh BASEDIR
set -euo pipefail
base=$1; t=$base/target; fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-x" "$t/flat" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/flat" "$t/generated-sources/r" "$t/classes/com/android/tools"
pkgs=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar); x=$t/aar-x/$name
  unzip -qo "$aar" -d "$x"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
  done
  if [ -f "$x/R.txt" ] && [ -d "$x/res" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
    # aapt2 here knows API 29; the one newer attribute (androidx.core's android:lStar) is dropped.
    find "$x/res" -name '*.xml' -exec sed -i '/android:lStar/d' {} +
    aapt2 compile --dir "$x/res" -o "$t/flat/$name.zip"
  fi
done
rm -f "$t/classes/module-info.class"
extra=$(IFS=:; echo "${pkgs[*]}"); overlays=()
for f in "$t"/flat/*.zip; do overlays+=(-R "$f"); done
aapt2 link --auto-add-overlay -I "$fw" --manifest "$base/src/main/AndroidManifest.xml" \
  -o "$t/resources.ap_" --java "$t/generated-sources/r" --custom-package com.gallevan.facecapture \
  --extra-packages "$extra" "${overlays[@]}"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.gallevan.facecapture
PROPS
