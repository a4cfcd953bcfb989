#!/usr/bin/env bash
# Does for the Maven build what Android's Gradle plugin would: unpacks the AARs, puts their classes
# on the class path, compiles and links the AARs' and the app's resources with aapt2 (generating R),
# and tells Robolectric where the linked resources, manifest and assets are.
# Usage: android-resources.sh <framework-res.apk> <build directory>   (run from the project's root by Maven)
set -euo pipefail
framework=$1
target=$2
mkdir -p "$target/classes" "$target/aapt" "$target/generated-sources/r"
libs=()
packages=()
for file in "$target"/aars/*.aar; do
    aar=${file%.aar}
    [ "$aar" -nt "$file" ] || { rm -rf "$aar"; unzip -qo "$file" -d "$aar"; }
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        name=$(basename "$aar")
        aapt2 compile --dir "$aar/res" -o "$target/aapt/$name.zip"
        libs+=(-R "$target/aapt/$name.zip")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt2 compile --dir src/main/res -o "$target/aapt/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$framework" --manifest src/main/AndroidManifest.xml "${libs[@]}" -R "$target/aapt/app.zip" \
    -A src/main/assets --auto-add-overlay --java "$target/generated-sources/r" --extra-packages "$extra" \
    -o "$target/resources.ap_"
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=tr.net.lorlabex.instagramanalysis
PROPS
