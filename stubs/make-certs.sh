#!/bin/sh
# Makes the certificate of the backend stand-in server (stub.server.StubServer), because the app
# connects over https to names that need a certificate the test JVM trusts. Writes into
# the folder given (default target/stub-certs/): server.p12 (key + cert), truststore.p12 (the cert), server.pem (for curl).
# Password of both stores: changeit. Does nothing if they already exist.
set -e
cd "$(dirname "$0")/.."
dir=${1:-target/stub-certs}
pw=changeit
[ -f "$dir/server.p12" ] && [ -f "$dir/truststore.p12" ] && [ -f "$dir/server.pem" ] && exit 0
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/truststore.p12" "$dir/server.pem"
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
	-keystore "$dir/server.p12" -storepass "$pw" -keypass "$pw" -dname "CN=app.example" \
	-ext "SAN=dns:app.example,dns:service.example,dns:api.example,dns:webcast.example,dns:media.example,dns:maps.googleapis.com"
keytool -exportcert -rfc -alias server -keystore "$dir/server.p12" -storepass "$pw" -file "$dir/server.pem"
keytool -importcert -noprompt -alias stub-server -file "$dir/server.pem" -storetype PKCS12 \
	-keystore "$dir/truststore.p12" -storepass "$pw"
