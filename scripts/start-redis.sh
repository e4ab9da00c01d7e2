#!/usr/bin/env bash
# Installs Debian's redis-server when missing, then starts a fresh Redis Cluster of three masters on
# 127.0.0.1:7000, 7001 and 7002, and one standalone Redis on 127.0.0.1:7003 for Redisson. Nothing is
# persisted; the nodes keep their files in a temporary folder. Returns once the cluster is ok.
set -eu
if ! command -v redis-server >/dev/null || ! command -v redis-cli >/dev/null; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -q
  apt-get install -y -q redis-server
fi
ports="7000 7001 7002 7003"
for port in $ports; do
  redis-cli -p "$port" shutdown nosave >/dev/null 2>&1 || true
  while redis-cli -p "$port" ping >/dev/null 2>&1; do sleep 0.1; done
done
dir=$(mktemp -d)
for port in $ports; do
  cluster=yes
  [ "$port" = 7003 ] && cluster=no
  redis-server --port "$port" --bind 127.0.0.1 --dir "$dir" --save "" --appendonly no \
    --cluster-enabled "$cluster" --cluster-config-file "nodes-$port.conf" \
    --daemonize yes --logfile "$dir/$port.log"
done
for port in $ports; do
  until redis-cli -p "$port" ping >/dev/null 2>&1; do sleep 0.1; done
done
redis-cli --cluster create 127.0.0.1:7000 127.0.0.1:7001 127.0.0.1:7002 --cluster-replicas 0 --cluster-yes >/dev/null
until redis-cli -p 7000 cluster info | grep -q cluster_state:ok; do sleep 0.2; done
echo "Redis Cluster ok on 127.0.0.1:7000-7002, standalone Redis on 127.0.0.1:7003"
