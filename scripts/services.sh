#!/usr/bin/env bash
# Starts the services of remote mode on this machine: ZooKeeper (ZooKeeperServerMain from the
# Maven Central artifact) on 127.0.0.1:2181, the one-node Redis cluster on 127.0.0.1:7379 and the
# FastDFS stand-in on 127.0.0.1:22122 with its files in /tmp/amber-dfs.
# "bash scripts/services.sh stop" stops ZooKeeper and the stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
RUN=/tmp/amber-services
mkdir -p "$RUN"
if [ "${1:-}" = stop ]; then
  for p in zk dfs; do [ -f "$RUN/$p.pid" ] && kill "$(cat "$RUN/$p.pid")" 2>/dev/null || true; rm -f "$RUN/$p.pid"; done
  exit 0
fi
mvn -q -B install -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
start() { # name port main args...
  local name=$1 port=$2; shift 2
  if listening "$port"; then echo "$name already up on 127.0.0.1:$port"; return; fi
  nohup java -cp "$CP" "$@" >"$RUN/$name.log" 2>&1 &
  echo $! >"$RUN/$name.pid"
  for _ in $(seq 100); do listening "$port" && { echo "$name up on 127.0.0.1:$port"; return; }; sleep 0.2; done
  echo "$name did not start, see $RUN/$name.log" >&2; exit 1
}
start zk 2181 -Dzookeeper.admin.enableServer=false org.apache.zookeeper.server.ZooKeeperServerMain 2181 "$RUN/zk-data"
start dfs 22122 standin.fastdfs.FastDfsStandIn 22122 /tmp/amber-dfs
bash scripts/redis-cluster.sh
