#!/bin/bash
# Makes the stub server's TLS key and the trust store the test JVM uses (idempotent):
#   <dir>/stub-server.p12  key and certificate of the stub server (SAN localhost, updates.example, 127.0.0.1)
#   <dir>/stub-trust.p12   that certificate alone, for -Djavax.net.ssl.trustStore
# Both stores use the password changeit. Usage: tls.sh [dir, default target]
set -e
dir=${1:-target}
[ -s "$dir/stub-server.p12" ] && [ -s "$dir/stub-trust.p12" ] && exit 0
mkdir -p "$dir"
rm -f "$dir/stub-server.p12" "$dir/stub-trust.p12" "$dir/stub.cer"
keytool -genkeypair -noprompt -alias stub -keyalg EC -groupname secp256r1 -validity 3650 -dname CN=localhost \
  -ext san=dns:localhost,dns:updates.example,ip:127.0.0.1 -storetype PKCS12 -keystore "$dir/stub-server.p12" -storepass changeit
keytool -exportcert -alias stub -keystore "$dir/stub-server.p12" -storepass changeit -file "$dir/stub.cer"
keytool -importcert -noprompt -alias stub -file "$dir/stub.cer" -storetype PKCS12 -keystore "$dir/stub-trust.p12" -storepass changeit
rm -f "$dir/stub.cer"
