#!/usr/bin/env bash
# Starts the stand-in hosts: the light controller behind a pseudo-terminal linked as /dev/ttyUSB0,
# and, where no sound server runs, PulseAudio with a null sink that plays in real time.
# Usage: bash stubs/hosts.sh [LIGHTS [TLMC|TLM2]]; the controller logs its frames to /tmp/tlm.log.
here=$(cd "$(dirname "$0")" && pwd)
pkill -f 'PTY,link=/dev/ttyUSB0' && sleep 0.5
socat PTY,link=/dev/ttyUSB0,raw,echo=0 EXEC:"java $here/TlmDevice.java ${1:-12} ${2:-TLM2}" 2>/tmp/tlm.log &
if ! pactl info >/dev/null 2>&1; then
  pulseaudio -D --exit-idle-time=-1 --system=false -n \
    -L module-null-sink -L module-native-protocol-unix -L module-always-sink 2>/dev/null
fi
for i in $(seq 50); do [ -e /dev/ttyUSB0 ] && break; sleep 0.1; done
