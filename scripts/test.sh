#!/usr/bin/env bash
# Builds the library and runs its tests: starts the one-node Redis cluster they use, then Maven.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/redis-cluster.sh
mvn -B test
