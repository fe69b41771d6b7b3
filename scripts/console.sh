#!/usr/bin/env bash
# Stand-in for the configuration centre's console (a host program): publishes config the way it
# does. Needs scripts/services.sh to have run.
#   bash scripts/console.sh publish NAME FILE   put FILE into the FastDFS stand-in, then write
#                                               "yyyyMMddHHmmss" + its DFS id into the node NAME
#   bash scripts/console.sh inline NAME JSON    write "yyyyMMddHHmmss" + JSON (sys-param, relationinfo)
# The node is /amber/config/$APP_NAME/$APP_ENV/$APP_VERSION/NAME (defaults: the example's).
set -euo pipefail
cd "$(dirname "$0")/.."
NODE="/amber/config/${APP_NAME:-amber-example}/${APP_ENV:-dev}/${APP_VERSION:-1.0}/$2"
STAMP=$(date +%Y%m%d%H%M%S)
case "$1" in
  publish)
    REL="console/$STAMP-$RANDOM-$(basename "$3")"
    mkdir -p "/tmp/amber-dfs/console"
    cp "$3" "/tmp/amber-dfs/$REL"
    DATA="${STAMP}group1/$REL" ;;
  inline) DATA="$STAMP$3" ;;
  *) echo "usage: console.sh publish NAME FILE | inline NAME JSON" >&2; exit 2 ;;
esac
java -Dorg.slf4j.simpleLogger.defaultLogLevel=warn -cp "target/classes:$(cat target/classpath.txt)" scripts/ZkPut.java "${ZK:-127.0.0.1:2181}" "$NODE" "$DATA"
echo "$NODE = $DATA"
