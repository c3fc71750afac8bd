#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/ (it puts none on a class path) and makes R.java and
# the resource APK in one call of Debian's aapt, so that the ids in both match. Run by Maven's
# generate-sources phase (maven-antrun-plugin in pom.xml).
set -euo pipefail
cd "$(dirname "$0")/target"
args=() packages=()
for aar in aar-all/*.aar; do
    dir=unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" classes test-classes && unzip -qo "$aar" -d "$dir"
    # The AARs that only the tests bring go with the test classes.
    classes=classes && [ -e "aar/$(basename "$aar")" ] || classes=test-classes
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    if [ -d "$dir/res" ]; then
        # Debian's aapt (v1) rejects <id name="x"/>.
        { grep -rlZ '<id name=' "$dir/res" || true; } | xargs -0r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
        args+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
mkdir -p generated-sources/r android test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F android/resources.ap_
# Robolectric reads where the resources are from here.
cat > test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/android/resources.ap_
android_merged_manifest=$(cd ..; pwd)/src/main/AndroidManifest.xml
android_custom_package=com.prirorel.biometricscapture
END
