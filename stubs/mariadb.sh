#!/bin/sh
# STAND-IN for TBDB's Oracle server: starts MariaDB (Debian's mariadb-server) for this project on
# loopback, with its own data folder, and makes the database and user that TBDB is configured with.
# TBDB reaches it through stubs/com/pelrivo/stubs/OracleModeDriver.java, in MariaDB's Oracle mode.
#   stubs/mariadb.sh            start it (if it is not running yet)
#   stubs/mariadb.sh stop       stop it
# Settings: TBDB_DB_DIR (default ./var/mariadb), TBDB_DB_PORT (default 3307); database, user and
# password are all "tbdb". The user has a second database, tbdb_other, for tables of another schema.
cd "$(dirname "$0")/.." || exit 1
PATH=$PATH:/usr/sbin
dir=${TBDB_DB_DIR:-./var/mariadb}
port=${TBDB_DB_PORT:-3307}
mkdir -p "$dir"
dir=$(cd "$dir" && pwd)
client() { mariadb --no-defaults -S "$dir/mariadb.sock" -u root "$@"; }

if [ "$1" = "stop" ]; then
  mariadb-admin --no-defaults -S "$dir/mariadb.sock" -u root shutdown
  exit $?
fi
if mariadb-admin --no-defaults -S "$dir/mariadb.sock" -u root ping >/dev/null 2>&1; then
  exit 0
fi
if [ ! -d "$dir/data/mysql" ]; then
  mariadb-install-db --no-defaults --user="$(id -un)" --datadir="$dir/data" >"$dir/install.log" 2>&1 || {
    cat "$dir/install.log"; exit 1; }
fi
mariadbd --no-defaults --user="$(id -un)" --datadir="$dir/data" --bind-address=127.0.0.1 --port="$port" \
  --socket="$dir/mariadb.sock" --pid-file="$dir/mariadb.pid" --log-error="$dir/error.log" >/dev/null 2>&1 &
for i in $(seq 1 60); do
  if client -e "select 1" >/dev/null 2>&1; then
    client -e "create database if not exists tbdb; create database if not exists tbdb_other;
      create user if not exists 'tbdb'@'%' identified by 'tbdb';
      create user if not exists 'tbdb'@'localhost' identified by 'tbdb';
      grant all on tbdb.* to 'tbdb'@'%';
      grant all on tbdb.* to 'tbdb'@'localhost';
      grant all on tbdb_other.* to 'tbdb'@'%'; grant all on tbdb_other.* to 'tbdb'@'localhost';"
    exit $?
  fi
  sleep 1
done
cat "$dir/error.log"
exit 1
