#!/usr/bin/env bash
# Puts the AARs that maven-dependency-plugin copied to target/aar onto the class paths, makes R and
# the resource APK with aapt, and writes the config Robolectric reads (shared/android/BUILD-NOTES.md).
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar-res" "$T/generated-sources/r"
packages=()
for scope in main test; do
  out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
  for aar in "$T/aar/$scope"/*.aar; do
    [ "$scope" = test ] && [ -f "$T/aar/main/$(basename "$aar")" ] && continue
    name=$(basename "$aar" .aar)
    tmp="$T/aar-x/$name"; rm -rf "$tmp"; mkdir -p "$tmp"
    unzip -q -o "$aar" -d "$tmp"
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -q -o "$jar" -d "$out" || [ $? -eq 11 ]
    done
    if [ -s "$tmp/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1)")
    fi
    if [ -d "$tmp/res" ]; then
      cp -r "$tmp/res" "$T/aar-res/$name"
      find "$T/aar-res/$name" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
    fi
  done
done
res_args=()
[ -d src/main/res ] && res_args+=(-S src/main/res)
for d in "$T"/aar-res/*; do res_args+=(-S "$d"); done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
here=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_resource_apk=$here/$T/resources.ap_
android_custom_package=com.a2t.gamedownloader
PROPS
