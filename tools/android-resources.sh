#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): puts the AARs' classes on the class path,
# generates R with Debian's aapt from src/main/res and the AARs' res/, and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
# the AARs that Maven copied into target/aar and target/aar-test are unpacked beside them
for file in "$target"/aar/*.aar "$target"/aar-test/*.aar; do
    [ -f "$file" ] || continue
    dir=${file%.aar}
    [ "$dir/AndroidManifest.xml" -nt "$file" ] || { rm -rf "$dir"; unzip -qo "$file" -d "$dir"; touch "$dir/AndroidManifest.xml"; }
done
res=(-S src/main/res)
packages=()
for aar in "$target"/aar/*/; do
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
    for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"; done
    [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] && res+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
rm -rf "$target/classes/META-INF"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    ${extra:+--extra-packages "$extra"} -F "$target/resources.ap_"
# the first commit holds its own Manifest.java
rm -f "$target/generated-sources/r/net/rd/android/membercentric/Manifest.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=net.rd.android.membercentric
PROPS
