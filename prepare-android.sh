#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of each AndroidX AAR into target/classes,
# packages the app's resources with aapt (R classes for the two AndroidX packages), and makes the key store
# that the stand-ins in stubs/ serve and the app trusts.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/generated-sources/r
for aar in $t/aar/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "$t/aar/$name" && mkdir -p "$t/aar/$name"
  (cd "$t/aar/$name" && jar xf "../$name.aar")
  if [ -f "$t/aar/$name/classes.jar" ]; then (cd $t/classes && jar xf "../aar/$name/classes.jar"); fi
done
rm -rf $t/classes/META-INF
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -S $t/aar/swiperefreshlayout/res \
  -S $t/aar/core/res --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -F $t/resources.ap_ -J $t/generated-sources/r --custom-package androidx.swiperefreshlayout \
  --extra-packages androidx.core
hosts=$(awk '$1=="127.0.0.1" {for (i=2; i<=NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' stubs/hosts)
if [ ! -f $t/stubs.p12 ]; then
  keytool -genkeypair -keystore $t/stubs.p12 -storetype PKCS12 -storepass stubpass -keypass stubpass \
    -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs -ext "SAN=$hosts" >/dev/null 2>&1
fi
