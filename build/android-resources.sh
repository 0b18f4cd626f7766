#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied into target/aar, puts their classes on the
# compile and test class paths, and runs Debian's aapt over the app's and the AARs' resources:
# it writes the R classes and the resources APK that Robolectric reads.
# Usage: android-resources.sh TARGET_DIR BASE_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1
base=$2
framework=$3
aars=$target/aar
out=$target/aar-unpacked
gen=$target/generated-sources/r
mkdir -p "$out" "$gen" "$target/classes" "$target/test-classes"
res_args=(-S "$base/src/main/res")
packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/$name
  rm -rf "$dir"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  # androidx.test comes with Robolectric: its classes serve the tests only.
  case "$name" in
    androidx.test.*) classes=$target/test-classes ;;
    *) classes=$target/classes ;;
  esac
  if [ -f "$dir/classes.jar" ]; then
    # Exit code 11: the jar holds nothing outside META-INF.
    unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*' || [ $? -eq 11 ]
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
if [ -d "$base/src/main/assets" ]; then
  assets=(-A "$base/src/main/assets")
fi
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  "${res_args[@]}" "${assets[@]}" \
  -I "$framework" \
  -J "$gen" \
  --extra-packages "$extra" \
  -F "$target/resources.ap_"
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.mivorio.dev614087.app993736
PROPS
