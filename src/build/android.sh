#!/bin/bash
# Android build step, run by Maven at generate-sources once maven-dependency-plugin has copied the AAR
# dependencies to target/aar: puts each AAR's classes on the class path (target/classes, or
# target/test-classes for the test libraries), has Debian's aapt write R for the app and for every
# library package and the resources apk, compiles R into target/classes, and writes the
# test_config.properties through which Robolectric finds the manifest and the resources.
set -euo pipefail
cd "$(dirname "$0")/../.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
STAMP=$T/android.stamp

if [ -f "$STAMP" ] && [ -z "$(find pom.xml src/main/AndroidManifest.xml src/main/res -newer "$STAMP" -print -quit)" ]; then
    exit 0
fi

packages=()
res=()
mkdir -p "$T/classes" "$T/test-classes"
for aar in "$T"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar-unpacked/$name
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    dest=$T/classes
    case "$name" in androidx.test.*) dest=$T/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    [ "$dest" = "$T/test-classes" ] && continue
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    # androidx.core's resources are byte for byte those of support-compat, and aapt refuses both.
    case "$name" in androidx.core.core-*) continue ;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
    fi
done

rm -rf "$T/generated-r" && mkdir -p "$T/generated-r"
aapt package -f -m --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$FRAMEWORK" -J "$T/generated-r" -F "$T/resources.ap_"

find "$T/generated-r" -name R.java > "$T/r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$T/classes" -J-Xmx2g @"$T/r-sources.txt"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.dorralio.mynba2k19
PROPS
touch "$STAMP"
