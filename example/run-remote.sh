#!/usr/bin/env bash
# Starts the services, publishes the example's config as the console would, then runs the
# example in Jetty in remote mode (http://localhost:8080/config?file=app.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/services.sh
printf 'greeting=hello from the configuration centre\n' > /tmp/amber-example-app.properties
printf 'welcome=welcome from the configuration centre\n' > /tmp/amber-example-message.properties
bash scripts/console.sh publish app.properties /tmp/amber-example-app.properties
bash scripts/console.sh publish message.properties /tmp/amber-example-message.properties
bash scripts/console.sh inline sys-param '{"effectImmediately":"true"}'
bash scripts/console.sh inline relationinfo '[]'
exec mvn -B -f example/pom.xml jetty:run -Dapp.zk_address=127.0.0.1:2181 -Dtracker_server=127.0.0.1:22122
