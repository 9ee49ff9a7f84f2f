# Run by Maven: unpacks the AARs and links all resources for Robolectric.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
S= P=com.getcapacitor.android
for a in dependency/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d classes
  if [ -d $d/res ]; then
    S="$S -S $d/res" P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  fi
done
sed -i 's/<id name/<item type="id" name/' dependency/*/res/values/values.xml
mkdir -p assets r
cp -r ../src/main/assets/. $cap/assets/. assets
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S $cap/res $S -A assets -F app.ap_ -m -J r --extra-packages $P
