#!/usr/bin/env bash
# STAND-IN, not part of the product: makes the token file that the token stand-in serves as the
# Windows-MY store, with keytool. It holds one signer key whose certificate a separate test CA
# issued (key usage digitalSignature and nonRepudiation, valid from now for a year), stored with
# its chain [signer, CA]. The CA's own key is thrown away.
# Usage: make-token.sh <token.p12> <pin> [signer distinguished name]
set -eu
token=$1 pin=$2 dname=${3:-"CN=Test Signer, O=Token Stand-in, C=IN"}
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
rm -f "$token"
kt() { keytool -noprompt -storetype PKCS12 "$@"; }

kt -genkeypair -keystore "$work/ca.p12" -storepass "$pin" -alias ca -keyalg RSA -keysize 2048 \
   -dname "CN=Token Stand-in Test CA" -validity 730 -ext bc:c -ext KeyUsage:critical=keyCertSign,cRLSign
kt -exportcert -keystore "$work/ca.p12" -storepass "$pin" -alias ca -rfc -file "$work/ca.pem"

kt -genkeypair -keystore "$token" -storepass "$pin" -alias signer -keyalg RSA -keysize 2048 \
   -dname "$dname" -validity 365
kt -certreq -keystore "$token" -storepass "$pin" -alias signer -file "$work/signer.csr"
kt -gencert -keystore "$work/ca.p12" -storepass "$pin" -alias ca -infile "$work/signer.csr" \
   -outfile "$work/signer.pem" -rfc -validity 365 -ext KeyUsage:critical=digitalSignature,nonRepudiation
# keytool takes a CA reply only when it can reach a trusted root, so the CA is trusted for the
# import and removed after it; the chain stays with the signer's key entry.
kt -importcert -keystore "$token" -storepass "$pin" -alias ca -file "$work/ca.pem"
kt -importcert -keystore "$token" -storepass "$pin" -alias signer -file "$work/signer.pem"
kt -delete -keystore "$token" -storepass "$pin" -alias ca
