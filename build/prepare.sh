#!/usr/bin/env bash
# Build step run by pom.xml: unpacks the AARs copied into target/aar (classes onto the class paths),
# links the app's and the libraries' resources with Debian's aapt into R classes and target/app.apk,
# points Robolectric at them, and makes the Supabase stand-in's self-signed certificate ($1).
set -euo pipefail
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/r
res=() pkgs=()
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  for aar in $t/aar/$kind/*.aar; do
    d=$t/aar/x/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$jar" ]; then unzip -qo "$jar" -d $out; fi; done
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -d "$d/res" ] || continue
    # aapt v10 and the API 29 framework: ids written as items, and no API 31 android:lStar.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    res+=(-S "$d/res")
  done
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/app.apk --extra-packages "$extra"
find $t/r -name '*.java' > $t/r.list && javac -nowarn -d $t/classes @$t/r.list
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.apk
android_custom_package=cat.penyafeed.app
PROPS
[ -f "$1" ] || keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=penyafeed.supabase.co \
  -ext SAN=dns:penyafeed.supabase.co -storetype PKCS12 -keystore "$1" -storepass changeit -keypass changeit
