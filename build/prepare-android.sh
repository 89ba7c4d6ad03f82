#!/usr/bin/env bash
# Run by Maven (initialize phase) after the AARs are copied to target/aars/{main,all}.
# Unpacks each AAR's classes (test-only ones into target/test-classes), links the app's and the
# libraries' resources with Debian's aapt into R classes and a resources apk, writes Robolectric's
# resource config, and makes the self-signed TLS key the stand-in server uses and the tests trust.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
t=$root/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-unpacked" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/assets"

res=()
packages=()
for aar in "$t"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-unpacked/$name
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  dest=$t/test-classes
  [[ -e $t/aars/main/$name.aar ]] && dest=$t/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -qo "$jar" -d "$dest"
  done
  [[ $dest == "$t/classes" ]] || continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [[ -d $dir/res ]]; then
    # aapt 1 knows neither <id> in values nor API 31's android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' \
      -e 's/ android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"/d' -e '/<item name="android:lStar"/d' {} +
    res+=(-S "$dir/res")
  fi
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/assets
android_custom_package=co.syletia.locreporter
PROPS

if [[ ! -f $t/tls/trust.p12 ]]; then
  mkdir -p "$t/tls"
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext san=dns:localhost,ip:127.0.0.1 -keystore "$t/tls/stub.p12" -storetype PKCS12 -storepass changeit
  keytool -exportcert -rfc -alias stub -keystore "$t/tls/stub.p12" -storepass changeit -file "$t/tls/stub.crt"
  keytool -importcert -noprompt -alias stub -file "$t/tls/stub.crt" -keystore "$t/tls/trust.p12" \
    -storetype PKCS12 -storepass changeit
fi
