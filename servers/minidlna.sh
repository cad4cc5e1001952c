#!/bin/bash
# Debian's minidlna (README "Servers on this machine"): a DLNA media server of PHOTOS_DIR's photos on the loopback
# interface (SSDP on its multicast group, HTTP on a free port of 127.0.0.1), its config, database and log in a temp dir.
# usage: servers/minidlna.sh PHOTOS_DIR [NAME]; prints pid=, port=, name=, udn=; stopped by kill PID
set -euo pipefail
photos=$(realpath "${1:?usage: servers/minidlna.sh PHOTOS_DIR [NAME]}")
name=${2:-Photo frame photos}
dir=$(mktemp -d)
port=8200
while (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do port=$((port + 1)); done
uuid=$(cat /proc/sys/kernel/random/uuid)
cat > "$dir/minidlna.conf" <<CONF
port=$port
network_interface=lo
media_dir=P,$photos
root_container=B
db_dir=$dir
log_dir=$dir
inotify=no
friendly_name=$name
uuid=$uuid
CONF
/usr/sbin/minidlnad -f "$dir/minidlna.conf" -P "$dir/pid" -R
# answers once its photos are scanned
for _ in $(seq 100); do grep -qs 'Scanning .* finished' "$dir/minidlna.log" && [ -s "$dir/pid" ] && break; sleep 0.1; done
echo "pid=$(cat "$dir/pid")"
echo "port=$port"
echo "name=$name"
echo "udn=uuid:$uuid"
