#!/bin/bash
# Debian's OpenSSH server for the SSH/SFTP source (README "Servers on this machine"), run as root:
#   servers/sftp.sh FOLDER [PORT]
# serves a read-only copy of FOLDER over SFTP on 127.0.0.1 (a free port unless PORT is given), with a new host key
# of its own, to the system user `photoframe` (created if absent, no shell) with the password `frame123`; prints pid=, port=,
# user=, password=, folder= and hostkey= (the key's MD5 fingerprint, as the app shows it). `kill PID` stops it and removes its files.
set -euo pipefail
folder=$(realpath "${1:?usage: servers/sftp.sh FOLDER [PORT]}")
user=photoframe
password=frame123
id "$user" >/dev/null 2>&1 || useradd --system --no-create-home --home-dir /nonexistent --shell /usr/sbin/nologin "$user"
echo "$user:$password" | chpasswd
dir=$(mktemp -d)
chmod 755 "$dir"
cp -r "$folder" "$dir/photos"
chown -R "$user" "$dir/photos"
ssh-keygen -q -t ecdsa -b 256 -N '' -f "$dir/hostkey"
mkdir -p /run/sshd
# a free port, one that nothing answers on; PORT once a server killed there has let it go
port=${2:-0}
for try in $(seq 50); do
  [ "$port" != 0 ] && ! (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
  if [ -z "${2:-}" ]; then port=$((20000 + RANDOM % 40000)); else sleep 0.1; fi
done
cat > "$dir/sshd_config" <<CONF
ListenAddress 127.0.0.1
Port $port
HostKey $dir/hostkey
PidFile $dir/sshd.pid
UsePAM no
PasswordAuthentication yes
KbdInteractiveAuthentication no
AuthorizedKeysFile none
AllowUsers $user
Subsystem sftp internal-sftp
ForceCommand internal-sftp -R -d $dir/photos
CONF
# sshd stays in the foreground of a detached shell, which removes the folder when sshd is killed
setsid bash -c '/usr/sbin/sshd -D -f "$1" -E "$2/sshd.log"; [ -e "$2/started" ] && rm -rf "$2"' _ "$dir/sshd_config" "$dir" </dev/null >/dev/null 2>&1 &
shell=$!
while kill -0 "$shell" 2>/dev/null && [ ! -s "$dir/sshd.pid" ]; do sleep 0.1; done
if [ -s "$dir/sshd.pid" ]; then
  touch "$dir/started"
  echo "pid=$(cat "$dir/sshd.pid")"
  echo "port=$port"
  echo "user=$user"
  echo "password=$password"
  echo "folder=$dir/photos"
  echo "hostkey=$(ssh-keygen -l -E md5 -f "$dir/hostkey.pub" | cut -d" " -f2 | cut -d: -f2-)"
  exit 0
fi
echo "sshd did not start: $(cat "$dir/sshd.log")" >&2
rm -rf "$dir"
exit 1
