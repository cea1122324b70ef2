#!/usr/bin/env bash
# Unpacks each AAR that Maven copied, puts its classes.jar into the class output, and links the
# libraries' res/ with the app's own through Debian's aapt, which writes R.java and resources.ap_.
# Arguments: target folder, class output folder, project folder.
set -eu
target=$1; classes=$2; base=$3
aar="$target/aar"; gen="$target/generated-sources/r"
rm -rf "$aar"; mkdir -p "$aar" "$classes" "$gen"
for f in "$target"/aar-files/*.aar; do
  d="$aar/$(basename "$f" .aar)"; mkdir -p "$d"
  (cd "$d" && unzip -qo "$f")
  if [ -f "$d/classes.jar" ]; then (cd "$classes" && unzip -qo "$d/classes.jar" -x 'META-INF/*'); fi
  # aapt v1 reads <id name=".."/> in values as an error
  if [ -f "$d/res/values/values.xml" ]; then
    sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' "$d/res/values/values.xml"
  fi
done
res=()
for r in "$aar"/*/res; do [ -d "$r" ] && res+=(-S "$r"); done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_" \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
