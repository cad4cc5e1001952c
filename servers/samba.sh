#!/bin/bash
# Debian's samba (smbd) on 127.0.0.1 port 445 serving PHOTOS_DIR as the share "photos", for both Windows-share
# clients: SMB1 allowed for the old (jcifs), SMB2/3 for the new (smbj). Its config, passdb, locks and logs are
# in a temp dir; the user is the one running this (root, to bind port 445) with a password of its own passdb;
# unknown users are the guest, who may list the shares (browsing) but not open "photos".
# usage: servers/samba.sh PHOTOS_DIR   prints pid, host, port, share, user, password; stop with: kill PID
set -euo pipefail
photos=$(realpath "${1:?usage: servers/samba.sh PHOTOS_DIR}")
(echo >/dev/tcp/127.0.0.1/445) 2>/dev/null && { echo "port 445 of 127.0.0.1 is in use" >&2; exit 1; }
dir=$(mktemp -d /tmp/samba.XXXXXX)
user=$(id -un) password=frame123
mkdir -p "$dir"/{private,lock,state,cache,pid,ncalrpc}
cat > "$dir/smb.conf" <<CONF
[global]
  workgroup = WORKGROUP
  interfaces = 127.0.0.1
  bind interfaces only = yes
  smb ports = 445
  server min protocol = NT1
  map to guest = bad user
  passdb backend = tdbsam:$dir/private/passdb.tdb
  private dir = $dir/private
  lock directory = $dir/lock
  state directory = $dir/state
  cache directory = $dir/cache
  pid directory = $dir/pid
  ncalrpc dir = $dir/ncalrpc
  log file = $dir/log.%m
  load printers = no
  disable spoolss = yes
[photos]
  path = $photos
  read only = yes
  valid users = $user
CONF
printf '%s\n%s\n' "$password" "$password" | smbpasswd -c "$dir/smb.conf" -s -a "$user" >/dev/null
smbd -s "$dir/smb.conf" -D
for _ in $(seq 100); do [ -s "$dir/pid/smbd.pid" ] && (echo >/dev/tcp/127.0.0.1/445) 2>/dev/null && break; sleep 0.1; done
(echo >/dev/tcp/127.0.0.1/445) 2>/dev/null || { echo "smbd did not start; see $dir/log.smbd" >&2; exit 1; }
echo "pid=$(cat "$dir/pid/smbd.pid")"
echo "host=127.0.0.1"
echo "port=445"
echo "share=photos"
echo "user=$user"
echo "password=$password"
