#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that copy-dependencies left in target/aar,
# puts their classes on the class path, links the app's resources with theirs through aapt into
# R sources and a resource apk, and tells Robolectric where the apk and the manifest are.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
unpacked=$target/aar-unpacked
res=()
packages=()
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    # androidx 1.0.0 redefines support 28's attributes: only their R classes are made
    if [[ $name != androidx.* && -d $dir/res ]]; then
        res+=(-S "$dir/res")
    fi
    if [[ -f $dir/classes.jar ]]; then
        if [[ $name == androidx.test* ]]; then
            unzip -qo "$dir/classes.jar" -d "$target/test-classes"
        else
            unzip -qo "$dir/classes.jar" -d "$target/classes"
        fi
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
EOF
