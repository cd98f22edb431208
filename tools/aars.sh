#!/bin/bash
# Build step (generate-sources): unpacks the aars so that javac, kotlinc and the tests see their classes,
# renames filepicker's support-library names to androidx, then has aapt make R and the resource table.
# Usage: aars.sh <target dir> <framework-res.apk> <classpath of ASM>
set -e
target=$1; framework=$2; asm=$3
mkdir -p "$target/classes" "$target/aar" "$target/generated-sources/r"
res=(); packages=()
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
    if [[ $dir == */filepicker-* ]]; then
        java -cp "$asm" tools/Jetify.java "$dir/classes.jar" "$dir/classes.jar"
        sed -i 's/android\.support\.v7\.widget\.Toolbar/androidx.appcompat.widget.Toolbar/;s/android\.support\.v7\.widget\.RecyclerView/androidx.recyclerview.widget.RecyclerView/' "$dir"/res/layout/*.xml
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qqo "$jar" -d "$target/classes"
    done
    if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
