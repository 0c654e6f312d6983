#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies that
# copy-dependencies left in target/aar-deps, puts their classes on the class path,
# compiles the app's resources with theirs through Debian's aapt into R classes and
# target/resources.ap_, and tells Robolectric where those are.
set -euo pipefail
cd "$(dirname "$0")"
top=$(pwd)
t=target
gen=$t/generated-sources/r
rm -rf $t/aar "$gen"
mkdir -p $t/aar "$gen" $t/classes $t/test-classes/com/android/tools

res=(-S src/main/res)
pkgs=()
for aar in $t/aar-deps/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    classes=$t/classes
    [ "$scope" = test ] && classes=$t/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$classes"
    done
    if [ "$scope" = compile ]; then
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F $t/resources.ap_ "${res[@]}" --extra-packages "$extra"

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$t/resources.ap_
android_custom_package=com.garlelix.qbot1
EOF
