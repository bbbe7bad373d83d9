#!/usr/bin/env bash
# STAND-IN launcher, not part of the product: starts the daemon built by `mvn package`
# (target/dsc-signer.jar) with the token and reader stand-in in place of the Windows certificate
# store and the PC/SC reader. The token file is DSC_TOKEN (default target/token.p12, made by
# make-token.sh when missing); removing it unplugs the token. Arguments go to nic.dsc.Main.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
top=$(dirname "$here")
token=${DSC_TOKEN:-$top/target/token.p12}
pin=${DSC_TOKEN_PIN:-token-pin}
javac -d "$top/target/stubs" "$here"/src/tokenstub/*.java
[ -f "$token" ] || bash "$here/make-token.sh" "$token" "$pin" >/dev/null 2>&1
# The environment reaches every worker child JVM that the daemon starts, so they get the same
# stand-in.
export JAVA_TOOL_OPTIONS="-Djava.security.properties=$here/java.security -Ddsc.stub.token=$token -Ddsc.stub.pin=$pin"
exec java -cp "$top/target/dsc-signer.jar:$top/target/stubs" nic.dsc.Main "$@"
