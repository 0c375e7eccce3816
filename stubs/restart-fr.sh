#!/bin/sh
# Restart command for the plain FR stand-in: ends PID, then starts a new one with start-fr.sh.
kill "$1"
while kill -0 "$1" 2>/dev/null; do sleep 1; done
exec "$(dirname "$0")/start-fr.sh"
