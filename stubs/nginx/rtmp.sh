#!/usr/bin/env bash
# Starts or stops the RTMP ingest stand-in (nginx with the rtmp module) by its own pid.
# Usage: rtmp.sh start|stop   (RTMP_PORT, default 19350; files under target/rtmp)
set -eu
here=$(cd "$(dirname "$0")" && pwd)
prefix=${RTMP_PREFIX:-$here/../../target/rtmp}
port=${RTMP_PORT:-19350}
mkdir -p "$prefix/record"
chmod 777 "$prefix/record"  # the workers run as nobody
prefix=$(cd "$prefix" && pwd)
case "${1:-start}" in
  start)
    [ -f "$prefix/nginx.pid" ] && kill "$(cat "$prefix/nginx.pid")" 2>/dev/null && sleep 0.5 || true
    sed "s#PREFIX#$prefix#g; s#PORT#$port#g" "$here/nginx.conf" > "$prefix/nginx.conf"
    nginx -p "$prefix" -c "$prefix/nginx.conf" -g "error_log $prefix/error.log;"
    echo "rtmp ingest on rtmp://127.0.0.1:$port/live (records in $prefix/record)";;
  stop)
    [ -f "$prefix/nginx.pid" ] && kill "$(cat "$prefix/nginx.pid")" 2>/dev/null || true;;
esac
