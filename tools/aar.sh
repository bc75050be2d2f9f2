#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar/{main,test}: their classes go to target/classes
# (test-only AARs to target/test-classes); their res/ is patched for aapt v1; then one aapt run makes
# R for the app and for every library package, and the resource package that Robolectric loads.
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/test-manifest
if [ ! -f $T/aar/.stamp ] || [ pom.xml -nt $T/aar/.stamp ]; then
  rm -rf $T/aar/res $T/aar/x; mkdir -p $T/aar/res $T/aar/x
  : > $T/aar/packages
  for scope in main test; do
    dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
    for a in $T/aar/$scope/*.aar; do
      n=$(basename "$a" .aar); x=$T/aar/x/$n
      [ -d $x ] && continue
      mkdir -p $x; unzip -qo "$a" -d $x
      for j in $x/classes.jar $x/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $dest -x 'META-INF/MANIFEST.MF' 2>/dev/null || true; done
      if [ -d $x/res ] && [ -n "$(ls -A $x/res)" ]; then
        cp -r $x/res $T/aar/res/$n
        if [ -s $x/R.txt ]; then
          sed -n 's/.*package="\([^"]*\)".*/\1/p' $x/AndroidManifest.xml | head -1 >> $T/aar/packages
        fi
      fi
    done
  done
  grep -rl '<id name=' $T/aar/res | xargs -r sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g'
  grep -rl 'android:lStar' $T/aar/res | xargs -r sed -i '/<attr name="android:lStar"\/>/d;/android:lStar/d'
  touch $T/aar/.stamp
fi
# Robolectric's manifest: the app's own, plus the activity that Compose's test rule starts.
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/></application>#' \
  src/main/AndroidManifest.xml > $T/test-manifest/AndroidManifest.xml
args=()
for d in $T/aar/res/*/; do args+=(-S "$d"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${args[@]}" -A src/main/assets \
  --extra-packages "$(sort -u $T/aar/packages | grep -v '^com.speed.vpn.compose$' | paste -sd:)" \
  -J $T/generated-sources/r -F $T/resources.ap_
