#!/bin/sh
# Writes stubs/hosts (every host the code names, pointed at this machine) and stubs/vendor.p12 (a
# self-signed certificate naming those hosts, for VendorServer and as the JVM's trust store).
# Run from the project root after a host is added to src/: sh stubs/make-hosts-and-keystore.sh
set -e
hosts=$(grep -rhoE "https?://[A-Za-z0-9.-]+" src | sed -E 's#https?://##' | sort -u)
echo "127.0.0.1" $hosts > stubs/hosts
san=$(echo $hosts | sed -E 's/([^ ]+)/dns:\1/g; s/ /,/g')
rm -f stubs/vendor.p12
keytool -genkeypair -alias vendor -keyalg RSA -keysize 2048 -validity 36500 -dname CN=vendor-stand-in \
  -ext SAN=$san -storetype PKCS12 -keystore stubs/vendor.p12 -storepass changeit -keypass changeit
