#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes, res for aapt),
# then compiles the app's resources with Debian's aapt into target/app.ap_ and the R classes,
# and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar-unpacked $T/generated-sources/aapt
mkdir -p $T/aar-unpacked $T/classes $T/generated-sources/aapt $T/test-classes/com/android/tools
res_args=() packages=(br.com.fenrora androidx.media)
for aar in $T/aars/*.aar; do
  d=$T/aar-unpacked/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/aapt -F $T/app.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}" | tr -s ':')"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=br.com.fenrora.services\n' "$(pwd)/$T/app.ap_" "$(pwd)/src/main/AndroidManifest.xml" \
  > $T/test-classes/com/android/tools/test_config.properties
