#!/bin/bash
# Links the resources and unpacks the AARs for the build.
# Called by exec-maven-plugin in generate-sources (cwd = project basedir), after
# maven-dependency-plugin copied the AARs into target/aar/ and target/aar-test/.
set -euo pipefail
T=target GEN=target/generated-sources/r
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $GEN
args=(-S src/main/res) pkgs=()
for a in $T/aar/*.aar $T/aar-test/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  # 1. classes.jar (and libs/*.jar) onto the class path
  case $a in $T/aar-test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $out -x "META-INF/*" 2>/dev/null
  done
  # 2. collect res dirs and manifest packages of the app's AARs that have resources
  [ $out = $T/classes ] && [ -s "$d/R.txt" ] || continue
  [ -d "$d/res" ] && args+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
# one aapt run: app res first (wins), then every AAR's res as overlay; one R per package
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I $FW -J $GEN -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" "${args[@]}"
# 3. Robolectric binary-resources config
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=mobi.nortalia.flashlight
EOT
