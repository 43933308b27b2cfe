#!/usr/bin/env bash
# Does what Gradle's Android plugin would do for this Maven build, called by pom.xml: unpacks the
# copied AARs (classes into target/classes, test AARs into target/test-classes), links the app's,
# Capacitor's and the AARs' resources with Debian's aapt into target/resources.ap_, generates the R
# classes of Capacitor and the AARs (never a second co.zalnero.cliente.R), and tells Robolectric
# where the manifest and the resources are. The framework to link against is android-all 14: Debian's
# framework-res.apk lacks android:lStar, and aapt cannot read the android-all 15 jar.
set -euo pipefail
cd "$(dirname "$0")"
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar-x $t/assets $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/test-classes/com/android/tools $t/assets $t/generated-sources/r
res=() extra=()
for aar in $t/aar/*.aar $t/aar-test/*.aar; do
  dir=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  case $aar in $t/aar-test/*) classes=$t/test-classes ;; *) classes=$t/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $classes
  done
  case $aar in $t/aar-test/*) continue ;; esac
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know aapt2's <id name="x"/>.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res \
  "${res[@]}" -A $t/assets -I $t/android-all-14.jar -J $t/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.getcapacitor.android
END
