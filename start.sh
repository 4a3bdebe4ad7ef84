#!/usr/bin/env bash
# Starts the plug-in in the console server stand-in, in the folder given (run/ by default), with its bot
# logged in to the Discord stand-in; builds what is missing first. Data and message files stay between runs.
set -e
cd "$(dirname "$0")"
root=$(pwd)
folder=${1:-run}
[ -f stubs/target/stubs-1.0.jar ] || mvn -q -B -f stubs install
[ -f target/DCVerifier-1.0.jar ] || mvn -q -B package
keys=stubs/target/discord.p12
[ -f $keys ] || keytool -genkeypair -keystore $keys -storepass changeit -keyalg RSA -alias discord -validity 3650 \
    -dname CN=discord.com -ext san=dns:discord.com,dns:gateway.discord.gg 2>/dev/null
mkdir -p "$folder/plugins/DCVerifier"
cp target/DCVerifier-1.0.jar "$folder/plugins/"
config="$folder/plugins/DCVerifier/config.yml"
grep -qs '^token:' "$config" || java -cp stubs/target/stubs-1.0.jar stubs.Discord >> "$config"
cd "$folder"
exec java -Djdk.net.hosts.file="$root/stubs/hosts" -Djavax.net.ssl.trustStore="$root/$keys" -Djavax.net.ssl.trustStorePassword=changeit \
    -Djava.util.logging.SimpleFormatter.format='[%4$s] [%3$s] %5$s%n' -jar "$root/stubs/target/stubs-1.0.jar"
