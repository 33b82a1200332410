#!/bin/sh
# Unpacks the AARs that Maven copied (target/aar, target/aar-test), puts their classes on the class path and links the app's
# resources with theirs through Debian's aapt: R for the app and each library that has
# resources, a resource apk, and the config that tells Robolectric where they are.
set -e
target="$1"
framework=/usr/share/android-framework-res/framework-res.apk
res_args=""
packages=""
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
for aar in "$target"/aar/*.aar "$target"/aar-test/*.aar; do
  rm -rf "${aar%.aar}" && unzip -qo "$aar" -d "${aar%.aar}"
done
for aar in "$target"/aar/*/; do
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  if [ -d "$aar"res ] && [ -n "$(ls "$aar"res)" ]; then
    # aapt 1 refuses <id name="x"/>; the same id as an item links.
    find "$aar"res -name 'values*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res_args="$res_args -S ${aar}res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)"
  fi
done
for aar in "$target"/aar-test/*/; do
  [ -f "$aar"classes.jar ] && unzip -qo "$aar"classes.jar -d "$target/test-classes"
done
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res $res_args -I "$framework" -F "$target/resources.ap_" --extra-packages "${packages#:}"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=rils.apps.touchportal
CONFIG
