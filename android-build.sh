#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that copy-dependencies left in target/aars,
# links every resource with Debian's aapt into R classes and target/resources.ap_, and makes the
# host's side of an update: a keystore and a signed APK of this package with a higher version.
set -euo pipefail
cd "$(dirname "$0")"
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar target/assets target/generated-sources/r
mkdir -p target/aar target/assets target/classes target/generated-sources/r
packages=com.getcapacitor.android
res=(-S src/main/res -S "$capacitor/res")
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ ! -f "$jar" ] || unzip -qo "$jar" -d target/classes
    done
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    if [ -d "$dir/res" ]; then
        values=$dir/res/values/values.xml
        # aapt v1 knows neither <id name=".."/> nor android:lStar (API 31): the older spelling of
        # the one, and an app attribute that keeps the R field ColorStateListItem_android_lStar.
        [ ! -f "$values" ] || sed -i -e 's/<id name=/<item type="id" name=/' \
            -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' "$values"
        res+=(-S "$dir/res")
    fi
done
cp -r "$capacitor/assets/." src/main/assets/. target/assets/
link=(aapt package -f --auto-add-overlay "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk)
"${link[@]}" -M src/main/AndroidManifest.xml -m -J target/generated-sources/r --extra-packages "$packages" \
    -A target/assets -F target/resources.ap_

# The update server's side: TLS for localhost and the signer that the installed app and its update share.
rm -rf target/host.p12 target/update target/update.apk
mkdir target/update
keytool -genkeypair -keystore target/host.p12 -storepass vault-host -alias host -keyalg RSA -keysize 3072 \
    -dname CN=localhost -ext san=dns:localhost -validity 3650 2>/dev/null
sed -e 's/versionCode="1"/versionCode="2"/' -e 's/versionName="1.0.0"/versionName="1.1.0"/' \
    src/main/AndroidManifest.xml > target/update/AndroidManifest.xml
"${link[@]}" -M target/update/AndroidManifest.xml -F target/update/unsigned.apk
zipalign -f 4 target/update/unsigned.apk target/update/aligned.apk
apksigner sign --ks target/host.p12 --ks-pass pass:vault-host --v1-signing-enabled false \
    --v4-signing-enabled false --out target/update.apk target/update/aligned.apk
