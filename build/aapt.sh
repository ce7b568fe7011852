#!/bin/bash
# Puts the AARs' classes on the class path, makes R with Debian's aapt from src/main/res and the
# AARs' resources, and tells Robolectric where the manifest and the resources apk are.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
RES=(-S src/main/res)
PKGS=()
for a in $T/aars/*.aar; do
  d=${a%.aar}/
  [ -d "$d" ] || (mkdir -p "$d" && cd "$d" && jar xf "../$(basename "$a")")
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && (cd $T/classes && jar xf "$OLDPWD/$j" && rm -rf META-INF)
  done
  if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then
    RES+=(-S "$d"res)
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.calvatro.smsgatewayapp
P
