#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AAR dependencies that Maven copied to target/aars,
# puts their classes on the class path, and links the app's and the libraries' resources with
# Debian's aapt into R.java and a resources apk that Robolectric reads (test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$(realpath -m "${1:-target}")
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar $T/generated-sources/r
res_args=(); pkgs=()
for scope in main test; do
  for aar in $T/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); dir=$T/aar/$name
    rm -rf "$dir"; mkdir -p "$dir"; (cd "$dir" && jar xf "$aar")
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    [ -f "$dir/classes.jar" ] && (cd $out && jar xf "$dir/classes.jar") && rm -rf $out/META-INF
    if [ $scope = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt 1 does not know <id name="..."/> in values: write it as an item of type id.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
      res_args+=(-S "$dir/res")
      pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" ${extra:+--extra-packages "$extra"} -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.ellazo
PROPS
