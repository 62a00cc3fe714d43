#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies into target/classes,
# compiles the resources with Debian's aapt into R classes and target/resources.ap_ (which
# Robolectric loads), writes BuildConfig, and makes the stand-in backend's TLS certificate.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/generated-sources/r

res_args=()
packages=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes -x 'META-INF/*'
    done
  fi
  # androidx.core's attrs clash with support-compat's; its R still comes from the merged table.
  if [ -d "$dir/res" ] && [ "$name" != "core-1.0.0" ]; then res_args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
# The Screenings files read the app's ids through this package's R.
packages+=(com.truemobilehealth.insight)

aapt package -f -m --auto-add-overlay --no-crunch \
  -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_

mkdir -p $T/generated-sources/r/com/solvitra/truemobilehealth
cat > $T/generated-sources/r/com/solvitra/truemobilehealth/BuildConfig.java <<'JAVA'
package com.solvitra.truemobilehealth;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "com.solvitra.truemobilehealth";
  public static final String FLAVOR = "trueMobileHealth";
  public static final int VERSION_CODE = 4500;
  public static final String VERSION_NAME = "4.1.0";
}
JAVA

# Certificate of the stand-in backend (localhost), and the trust store runs and tests use.
if [ ! -f $T/standin.p12 ]; then
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 \
    -keystore $T/standin.p12 -storetype PKCS12 -storepass standin -keypass standin >/dev/null 2>&1
  keytool -exportcert -alias standin -keystore $T/standin.p12 -storepass standin -file $T/standin.crt >/dev/null 2>&1
  keytool -importcert -noprompt -alias standin -file $T/standin.crt \
    -keystore $T/standin-trust.p12 -storetype PKCS12 -storepass standin >/dev/null 2>&1
fi
