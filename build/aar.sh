#!/bin/bash
# Run by Maven (antrun, generate-sources) after dependency:copy-dependencies copied the .aar files to
# target/aar (compile scope) and target/test-aar (androidx.test, from Robolectric). It
#  1. unpacks every AAR and unzips its classes.jar (+ libs/*.jar) into target/classes or target/test-classes,
#  2. runs aapt over the app's res/ plus every AAR's res/, producing the resource apk and an R.java for the
#     app package and for each library package whose classes use their R,
#  3. writes com/android/tools/test_config.properties so Robolectric finds the manifest and the apk.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aars" && mkdir -p "$T/aars" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=(-S src/main/res) libs=()
for f in "$T"/aar/*.aar "$T"/test-aar/*.aar; do
  [ -e "$f" ] || continue
  d=$T/aars/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  case "$f" in */test-aar/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$out"; done
  [ "$out" = "$T/classes" ] || continue
  case "$f" in */androidx.*) continue ;; esac  # classes only: their resources clash with the support library's
  [ -d "$d/res" ] && res+=(-S "$d/res")
  libs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
pkgs=""  # only library packages whose R is used by library bytecode or app sources (8 of 31 here)
for p in $(printf '%s\n' "${libs[@]}" | sort -u); do
  if grep -rqs --include='*.class' --exclude='R$*' --exclude=R.class "${p//.//}/R\\$" "$T/classes" ||
     grep -rqsE "${p//./\\.}\\.R\\b" src/main/java; then pkgs+=":$p"; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/locality-res.apk" --extra-packages "${pkgs#:}"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/locality-res.apk
android_custom_package=com.welleto.locality
PROPS
