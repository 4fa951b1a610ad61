#!/bin/bash
# Links the app's and the libraries' resources with aapt, writes R classes and the
# resource package that Robolectric loads, and unpacks the libraries' classes.
set -e
T=target
mkdir -p $T/generated-sources/r $T/classes $T/test-classes
RES=(); PKGS=()
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; mkdir -p $d; unzip -qo $a -d $d
  # Debian's aapt is older than these libraries: it takes no format on android: attributes
  # and no @id/ reference ahead of the @+id/ that declares it.
  [ -d $d/res ] && find $d/res -name '*.xml' -exec sed -i -E 's/(<attr) format="[^"]*" (name="android:)/\1 \2/g; s/"@id\//"@+id\//g' {} +
  [ -f "$d/classes.jar" ] && (cd $T/classes && unzip -qo "../../$d/classes.jar" -x 'META-INF/*')
  if [ -d "$d/res" ]; then RES+=(-S "$d/res"); PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")); fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=jp.branotix.nobapp.soundanalyzer
P
