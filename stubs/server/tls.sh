#!/bin/bash
# Makes the stub server's TLS key and the trust store the test JVM uses, and the key that signs the
# app's build the stub update server serves (the keys once, the signature on each build):
#   <dir>/stub-server.p12   key and certificate of the stub server (SAN localhost, updates.example, 127.0.0.1)
#   <dir>/stub-trust.p12    that certificate alone, for -Djavax.net.ssl.trustStore
#   <dir>/stub-signing.p12  the app's signing key; DeviceStandIns gives the installed app its certificate
#   <dir>/stub-update.apk   (made by build/resources.sh) signed with it by jarsigner
# All stores use the password changeit. Usage: tls.sh [dir, default target]
set -e
dir=${1:-target}
mkdir -p "$dir"
if ! [ -s "$dir/stub-server.p12" ] || ! [ -s "$dir/stub-trust.p12" ]; then
  rm -f "$dir/stub-server.p12" "$dir/stub-trust.p12" "$dir/stub.cer"
  keytool -genkeypair -noprompt -alias stub -keyalg EC -groupname secp256r1 -validity 3650 -dname CN=localhost \
    -ext san=dns:localhost,dns:updates.example,ip:127.0.0.1 -storetype PKCS12 -keystore "$dir/stub-server.p12" -storepass changeit
  keytool -exportcert -alias stub -keystore "$dir/stub-server.p12" -storepass changeit -file "$dir/stub.cer"
  keytool -importcert -noprompt -alias stub -file "$dir/stub.cer" -storetype PKCS12 -keystore "$dir/stub-trust.p12" -storepass changeit
  rm -f "$dir/stub.cer"
fi
[ -s "$dir/stub-signing.p12" ] || keytool -genkeypair -noprompt -alias app -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=app -storetype PKCS12 -keystore "$dir/stub-signing.p12" -storepass changeit
[ -s "$dir/stub-update.apk" ] && jarsigner -keystore "$dir/stub-signing.p12" -storepass changeit "$dir/stub-update.apk" app >/dev/null
