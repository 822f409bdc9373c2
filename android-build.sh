#!/usr/bin/env bash
# Called by Maven in generate-sources: unpacks the libraries that dependency:copy fetched (AARs and
# jars) onto the class path, and packages the app's, Capacitor's and the AARs' resources with
# Debian's aapt for Robolectric. Argument: Capacitor's src/main folder.
set -euo pipefail
cap=$1 t=$PWD/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar" "$t/assets"
unpack() { unzip -qo "$1" -d "$2"; rm -f "$2/module-info.class"; }
for jar in "$t"/deps/*.jar; do unpack "$jar" "$t/classes"; done
res=() packages=com.getcapacitor.android
for aar in "$t"/deps/*.aar "$t"/deps/test/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar) out=$t/classes
  [[ $aar == */test/* ]] && out=$t/test-classes
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unpack "$jar" "$out"; done
  packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  if [ -d "$dir/res" ]; then
    # aapt 1 knows neither android:lStar nor the <id name=".."/> shorthand.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E '/android:lStar/d; s#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
done
cp -r "$cap"/assets/. src/main/assets/. "$t/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S "$cap/res" "${res[@]}" \
  -A "$t/assets" -F "$t/resources.apk" -J "$t/generated-sources/r" --extra-packages "$packages"
# The hand-written com.cyvelix.app.R stays.
rm "$t/generated-sources/r/com/cyvelix/app/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.apk
android_custom_package=com.cyvelix.app
END
