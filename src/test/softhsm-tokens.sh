#!/usr/bin/env bash
# Test data: makes the SoftHSM2 tokens that the tests run on, in folder $1 with module $2:
# "demo" holds an RSA key and certificate that keytool makes through SunPKCS11, "empty" none.
set -euo pipefail
dir=$1
rm -rf "$dir"
mkdir -p "$dir/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF=$dir/softhsm2.conf
slot=$(softhsm2-util --init-token --free --label demo --pin 1234 --so-pin 12345678 | sed -n 's/.*to slot //p')
softhsm2-util --init-token --free --label empty --pin 1234 --so-pin 12345678
printf 'name = demo\nlibrary = %s\nslot = %s\nattributes(generate, CKO_PUBLIC_KEY, *) = {\n  CKA_TOKEN = true\n  CKA_LABEL = 0h64656d6f\n}\n' \
  "$2" "$slot" > "$dir/pkcs11.cfg"
keytool -genkeypair -alias demo -keyalg RSA -keysize 2048 -validity 365 -dname "CN=Demo User, O=Ellaria Demo" \
  -keystore NONE -storetype PKCS11 -addprovider SunPKCS11 -providerArg "$dir/pkcs11.cfg" -providerName SunPKCS11-demo -storepass 1234
