#!/usr/bin/env bash
# The setting that points the app at this machine: a hosts file that maps
# every sharing host the code and the server stand-in's data name to a loopback address, and a PKCS12
# key store (made once by keytool) that the server stand-in serves TLS with and the app's JVM trusts.
set -euo pipefail
target=$1 address=$2
here=$(cd "$(dirname "$0")/.." && pwd)
out=$target/stand-ins
mkdir -p "$out"
hosts=$(grep -rhoE 'https://[A-Za-z0-9.-]+\.example' "$here/src/main/java" "$here/stubs/host/resources" \
    | sed 's|https://||' | sort -u)
{ for host in $hosts localhost; do echo "$address $host"; done; } > "$out/hosts"
if [ ! -e "$out/keystore.p12" ]; then
    san=$(for host in $hosts localhost; do printf 'dns:%s,' "$host"; done)ip:127.0.0.1,ip:$address
    keytool -genkeypair -alias sharing -keyalg RSA -keysize 2048 -validity 3650 -dname CN=sharing.example \
        -ext "SAN=$san" -storetype PKCS12 -keystore "$out/keystore.p12" -storepass stand-in -keypass stand-in \
        >/dev/null 2>&1
fi
