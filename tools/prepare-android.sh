#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that the dependency plugin copied to
# target/aar, compiles the resources with Debian's aapt into R classes and target/resources.ap_, turns
# src/main/aidl into Java with Debian's aidl, and tells Robolectric where the resource table is.
set -euo pipefail
base=${1:-.}
cd "$base"
target=target
framework=/usr/share/android-framework-res/framework-res.apk
# The project's own R packages beside the manifest package (never com.syvonix.mop.wechat: its R is hand-written).
own_packages="com.syvonix.lib.applet:com.syvonix.mop.plugins.maps"

mkdir -p "$target/classes" "$target/generated-sources/r" "$target/generated-sources/aidl" "$target/aar-unpacked"
res_args=()
packages=$own_packages
for aar in "$target"/aar/*.aar; do
  [ -e "$aar" ] || continue
  dir="$target/aar-unpacked/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  if [ -f "$dir/classes.jar" ]; then
    unzip -qq -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages="$packages:$pkg"
  fi
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$packages"

if [ -d src/main/aidl ]; then
  find src/main/aidl -name '*.aidl' -print0 | while IFS= read -r -d '' f; do
    aidl -Isrc/main/aidl -o"$target/generated-sources/aidl" "$f"
  done
fi

abs=$(pwd)
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$abs/src/main/AndroidManifest.xml
android_resource_apk=$abs/$target/resources.ap_
android_merged_assets=$abs/src/main/assets
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n 1)
EOF
