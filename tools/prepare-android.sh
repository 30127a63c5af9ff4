#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack the AARs that the dependency plugin copied to target/aars,
# put their classes into target/classes, and let aapt make R (for the app and each library package with
# resources) and the resource apk that Robolectric loads, assets included.
set -euo pipefail
cd "$(dirname "$0")/.."
unpacked=target/aar-unpacked
rm -rf "$unpacked" target/generated-sources/r
mkdir -p "$unpacked" target/classes target/generated-sources/r
res=() packages=()
for aar in target/aars/*.aar; do
    dir="$unpacked/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
    -J target/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.ap_
# The sources hold the app's Manifest class already: keep that one copy.
rm -f target/generated-sources/r/com/sydavia/zedexnewsihjjg/Manifest.java
