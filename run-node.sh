#!/usr/bin/env bash
# Starts one example node in the foreground (see README), after bringing up Redis and ZooKeeper on
# this machine when they are not running. Every address and port is a setting below.
set -euo pipefail
cd "$(dirname "$0")"
NODE_ADDRESS=${NODE_ADDRESS:-127.0.0.2}
HTTP_PORT=${HTTP_PORT:-8080}
TELNET_PORT=${TELNET_PORT:-3661}
ARTHAS_HTTP_PORT=${ARTHAS_HTTP_PORT:-8665}
RPC_PORT=${RPC_PORT:-7911}
REDIS_PORT=${REDIS_PORT:-6379}
ZK_PORT=${ZK_PORT:-2181}

if [ ! -f target/classpath.txt ] || [ ! -f target/arthas/qing-arthas-agent.jar ]; then
  mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
fi
CP="target/classes:$(cat target/classpath.txt)"

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_port() { for _ in $(seq 100); do port_open "$1" && return 0; sleep 0.1; done; echo "port $1 did not open" >&2; return 1; }

if ! port_open "$REDIS_PORT"; then
  redis-server --port "$REDIS_PORT" --bind 127.0.0.1 --save '' --appendonly no --daemonize yes
  wait_port "$REDIS_PORT"
fi
if ! port_open "$ZK_PORT"; then
  mkdir -p target/zookeeper
  nohup java -Dzookeeper.admin.enableServer=false -cp "$CP" org.apache.zookeeper.server.ZooKeeperServerMain \
    "$ZK_PORT" target/zookeeper > target/zookeeper.log 2>&1 &
  wait_port "$ZK_PORT"
fi

exec java -cp "$CP" \
  -Djava.rmi.server.hostname="$NODE_ADDRESS" \
  -Dqing.http.port="$HTTP_PORT" \
  -Dqing.rpc.port="$RPC_PORT" \
  -Dqing.redis.address="127.0.0.1:$REDIS_PORT" \
  -Dqing.profiler.zk.address="127.0.0.1:$ZK_PORT" \
  -Dqing.profiler.zk.basepath=/qing \
  -Dqing.profiler.arthas.telnetPort="$TELNET_PORT" \
  -Dqing.profiler.arthas.httpPort="$ARTHAS_HTTP_PORT" \
  -Dqing.arthas.home="$PWD/target/arthas" \
  -Dqing.tempfile.dir="$PWD/target/qing-temp" \
  -Dqing.tempfile.impl=com.dornemex.bos.qing.filesystem.manager.localimpl.LocalTempQingFile \
  -Dqing.profiler.account.devuser='{"user":"dev","pwd":"dev123"}' \
  -Dqing.profiler.account.adminuser='{"user":"admin","pwd":"admin123"}' \
  -DclusterName=demo -DappName=qing \
  com.dornemex.bos.qing.example.ExampleNode
