#!/bin/bash
# Build step run by Maven (exec-maven-plugin) after the AARs are copied into target/aar/: unpacks
# them, puts each AAR's classes on the class path (target/classes), compiles src/main/res with every
# AAR's res into target/resources.ap_ by Debian's aapt, generates the R classes, and points
# Robolectric at the result through com/android/tools/test_config.properties.
set -e
T=$PWD/target
mkdir -p "$T/classes" "$T/generated-sources/aapt" "$T/test-classes/com/android/tools"
res=(-S src/main/res)
packages=com.unity3d.plugin.downloader
for a in "$T"/aar/*.aar; do
    d=${a%.aar}
    rm -rf "$d" && unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
    if [ -d "$d/res" ]; then
        # aapt rejects the <id name="..."/> shorthand of newer AARs
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
    fi
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/aapt" \
    --extra-packages "$packages" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=ata.kraken.heckfire
PROPS
