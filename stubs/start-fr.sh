#!/bin/sh
# Starts the plain FR stand-in (stubs/FrServer.java) in the background as FR's JVM would run, and
# prints its pid. Settings: FR_PORT (8075), FR_MB (50), operation.log.path as OPERATION_LOG_PATH (logs).
dir=$(cd "$(dirname "$0")" && pwd)
log=${OPERATION_LOG_PATH:-logs}
mkdir -p "$log"
nohup java -XX:+UseParallelGC -Xmx64m -Dcom.sun.management.jmxremote -Xlog:gc:file="$log/gc.log" \
    "$dir/FrServer.java" "${FR_PORT:-8075}" "${FR_MB:-50}" >>"$log/fr.out" 2>&1 &
echo $!
