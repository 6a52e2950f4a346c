#!/bin/bash
# Unpacks the AARs that build-classpath listed (Maven puts no AAR on a class path) and links the app's resources
# with theirs in one aapt call, the app's first. Usage: build/aar.sh TARGET_DIR FRAMEWORK_RES_APK
set -e
target=$1
framework=$2
aars=$target/aars
mkdir -p "$aars" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=()
asset_args=()
packages=()
for aar in $(tr ':' ' ' < "$target/aars.txt"); do
    name=$(basename "$aar" .aar)
    dir=$aars/$name
    case "$aar" in
        */androidx/test/*) out=$target/test-classes ;;
        *) out=$target/classes ;;
    esac
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*' 2>/dev/null || true
        done
        # aapt v1 rejects format= on framework attributes inside styleables (constraintlayout 2.0.4).
        if [ -d "$dir/res/values" ]; then
            sed -i -E 's/<attr format="[^"]*" (name="android:[A-Za-z]+")/<attr \1/g' "$dir"/res/values/*.xml
        fi
        touch "$dir/.done"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
    if [ -d "$dir/assets" ]; then
        asset_args+=(-A "$dir/assets")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res_args[@]}" "${asset_args[@]}" --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
