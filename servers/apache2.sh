#!/bin/bash
# Debian's apache2 with mod_dav as an ownCloud/NextCloud server (README "Servers on this machine"): serves PHOTOS_DIR
# as the WebDAV tree at URL/remote.php/webdav, over HTTPS with its own self-signed certificate, behind basic authentication.
# usage: servers/apache2.sh PHOTOS_DIR [USER [PASSWORD]]; prints url= (the server's address for the app), user=, password=
# and pid=, and leaves the server running; stopped by kill PID.
set -euo pipefail
photos=$(realpath "$1"); user=${2:-photos}; password=${3:-frame}
dir=$(mktemp -d); chmod 755 "$dir"
# started as root, apache serves as www-data, which reads a copy of the photos and may write only its lock database
cp -rp "$photos" "$dir/photos"; chmod -R a+rX "$dir/photos"
mkdir "$dir/lock"; [ "$(id -u)" = 0 ] && chown www-data: "$dir/lock"
port=$((20000 + RANDOM % 20000))
while (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do port=$((20000 + RANDOM % 20000)); done
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=127.0.0.1 -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
htpasswd -bc "$dir/htpasswd" "$user" "$password" 2>/dev/null
m=/usr/lib/apache2/modules
{
  for mod in mpm_event authz_core authz_user authn_core authn_file auth_basic alias mime ssl dav dav_fs; do
    echo "LoadModule ${mod}_module $m/mod_$mod.so"
  done
  [ "$(id -u)" = 0 ] && echo "User www-data"$'\n'"Group www-data"
  cat <<CONF
ServerName 127.0.0.1
ServerRoot $dir
DefaultRuntimeDir $dir
PidFile $dir/apache2.pid
ErrorLog $dir/error.log
CustomLog $dir/access.log "%r %>s"
TypesConfig /etc/mime.types
Listen 127.0.0.1:$port
SSLEngine on
SSLCertificateFile $dir/cert.pem
SSLCertificateKeyFile $dir/key.pem
DavLockDB $dir/lock/davlock
Alias /owncloud/remote.php/webdav $dir/photos
<Directory $dir/photos>
  Dav On
  AuthType Basic
  AuthName ownCloud
  AuthUserFile $dir/htpasswd
  Require valid-user
</Directory>
CONF
} > "$dir/httpd.conf"
/usr/sbin/apache2 -f "$dir/httpd.conf" -k start
for _ in $(seq 100); do [ -s "$dir/apache2.pid" ] && break; sleep 0.1; done
echo "url=https://127.0.0.1:$port/owncloud"
echo "user=$user"
echo "password=$password"
echo "pid=$(cat "$dir/apache2.pid")"
