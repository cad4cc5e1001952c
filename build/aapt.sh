#!/bin/bash
# app, generate-sources: Debian's aapt over the app's res and every AAR's res.
#   -> target/generated-sources/r/**/R.java (the app's package and each library's)
#   -> target/resources.ap_ (resource table, manifest and assets: what Robolectric loads)
#   -> target/test-classes/com/android/tools/test_config.properties (read by Robolectric)
set -euo pipefail
MANIFEST=$1; APP_RES=$2; ASSETS=$3; AARS=$4; TARGET=$5; FRAMEWORK_RES=$6
mkdir -p "$TARGET/generated-sources/r" "$TARGET/test-classes/com/android/tools"
RES_ARGS=(-S "$APP_RES")   # the first -S wins
[ -d "$ASSETS" ] && RES_ARGS+=(-A "$ASSETS")
PKGS=()
for aar in "$AARS"/*/; do
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    RES_ARGS+=(-S "${aar%/}/res")
    PKGS+=("$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay -M "$MANIFEST" "${RES_ARGS[@]}" -I "$FRAMEWORK_RES" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -J "$TARGET/generated-sources/r" -F "$TARGET/resources.ap_"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$TARGET/resources.ap_
android_custom_package=$(grep -o 'package="[^"]*"' "$MANIFEST" | head -1 | cut -d'"' -f2)
PROPS
