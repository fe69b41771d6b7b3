#!/usr/bin/env bash
# Starts a one-node Redis cluster on 127.0.0.1:${REDIS_PORT:-7379} (Debian's redis-server),
# all 16384 slots on that node, unless one already answers there.
set -euo pipefail
PORT=${REDIS_PORT:-7379}
DIR=${REDIS_DIR:-/tmp/amber-redis-$PORT}
if ! redis-cli -p "$PORT" ping >/dev/null 2>&1; then
  mkdir -p "$DIR"
  redis-server --port "$PORT" --bind 127.0.0.1 --cluster-enabled yes --cluster-config-file nodes.conf \
    --dir "$DIR" --save "" --appendonly no --daemonize yes --logfile "$DIR/redis.log"
  for _ in $(seq 50); do redis-cli -p "$PORT" ping >/dev/null 2>&1 && break; sleep 0.2; done
fi
if redis-cli -p "$PORT" cluster info | grep -q '^cluster_slots_assigned:0'; then
  redis-cli -p "$PORT" cluster addslotsrange 0 16383 >/dev/null
fi
for _ in $(seq 50); do
  redis-cli -p "$PORT" cluster info | grep -q '^cluster_state:ok' && { echo "redis cluster up on 127.0.0.1:$PORT"; exit 0; }
  sleep 0.2
done
echo "redis cluster on port $PORT did not come up" >&2
exit 1
