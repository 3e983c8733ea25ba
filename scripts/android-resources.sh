#!/usr/bin/env bash
# Unpacks the libraries' AARs and makes the R classes and the resources apk with Debian's aapt.
# Usage: android-resources.sh TARGET_DIR FRAMEWORK_RES_APK (run by the pom in generate-sources).
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
packages=()
res_dirs=()
for scope in main test; do
    for aar in "$target"/aars/$scope/*.aar; do
        dir="$target/aar/$scope/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -qo "$aar" 'classes.jar' 'libs/*' 'R.txt' 'res/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
            # aapt 10 reads no <id> tags and knows no android:lStar (API 31): write ids as items, drop lStar.
            [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' \
                -e 's/<attr name="android:lStar"\/>//g' -e 's/ android:lStar="[^"]*"//g' {} +
        fi
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
            [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
        fi
    done
done
gen="$target/generated-sources/r"
mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_dirs[@]}" --extra-packages "$extra" -I "$framework" \
    -F "$target/android-resources.apk"
config="$target/android-test-config/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/android-resources.apk
android_custom_package=com.DORVONO.player
PROPS
