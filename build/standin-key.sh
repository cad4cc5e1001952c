#!/bin/bash
# The replacement servers' TLS key (stubs/.../standin), which the test and run JVMs trust (javax.net.ssl.trustStore):
# one self-signed certificate for every host name of the hosts file. The Dropbox SDK trusts only its own list of roots
# (the class-path resource com/dropbox/core/trusted-certs.raw: 2-byte lengths and DER certificates, ending in 0 0),
# so the same certificate goes into such a list in the test classes, which come first on the class path.
# usage: standin-key.sh HOSTS_FILE STORE.p12 TEST_CLASSES_DIR
set -euo pipefail
hosts=$1 store=$2 roots=$3/com/dropbox/core/trusted-certs.raw
[ "$store" -nt "$hosts" ] && [ -f "$roots" ] && exit 0
rm -f "$store"
san=$(grep -v '^#' "$hosts" | awk '{ for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }')
keytool -genkeypair -keystore "$store" -storetype PKCS12 -storepass standin -alias standin -keyalg RSA -keysize 2048 \
  -validity 3650 -dname CN=standin -ext "SAN=$san"
keytool -exportcert -keystore "$store" -storepass standin -alias standin -file "$store.der"
mkdir -p "$(dirname "$roots")"
len=$(stat -c %s "$store.der")
{ printf "\\$(printf %03o $((len >> 8)))\\$(printf %03o $((len & 255)))"; cat "$store.der"; printf '\0\0'; } > "$roots"
