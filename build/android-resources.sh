#!/usr/bin/env bash
# Run by Maven at generate-sources. Unpacks the AARs that copy-dependencies left in target/aar,
# puts their classes on the class paths, makes R and the resource apk with aapt, and tells
# Robolectric where the manifest and that apk are.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
unpacked=target/aar-unpacked
rm -rf "$unpacked" target/generated-sources/r
mkdir -p "$unpacked" target/classes target/test-classes/com/android/tools target/generated-sources/r

res=(-S src/main/res)
packages=()
for scope in compile test; do
    classes=target/classes
    [ "$scope" = test ] && classes=target/test-classes
    for aar in target/aar/"$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$unpacked/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
        [ "$scope" = compile ] || continue
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J target/generated-sources/r -F target/resources.ap_

cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/target/resources.ap_
EOF
