#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that copy-dependencies left in
# target/aars, puts their classes on the class paths, makes R with Debian's aapt and writes the
# test_config.properties through which Robolectric finds the app's manifest and resources.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
packages=()
resdirs=()
for scope in main test; do
  classes=$target/classes
  [ $scope = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$target"/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ $scope = main ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
      [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
    fi
  done
done
gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen" "$base/src/main/assets"
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${resdirs[@]}" -A "$base/src/main/assets" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.brabelia
PROPS
