#!/bin/sh
# Starts a throw-away MariaDB on 127.0.0.1:3306 for the mysql storage test (no systemd in CI):
# datadir under /tmp, database clanascend, user clanascend / password clanascend.
set -e
DIR=${MARIADB_DIR:-/tmp/clanascend-mariadb}
SOCK=$DIR/mysqld.sock
if ! command -v mariadbd >/dev/null 2>&1; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server >/dev/null
fi
if ! mariadb-admin --socket="$SOCK" -u root ping >/dev/null 2>&1; then
    # A socket left by a server that is gone would block the new one.
    rm -f "$SOCK"
    if [ ! -d "$DIR/data/mysql" ]; then
        mkdir -p "$DIR"
        mariadb-install-db --user=root --datadir="$DIR/data" --auth-root-authentication-method=socket \
            >"$DIR/install.log" 2>&1 || { cat "$DIR/install.log"; exit 1; }
    fi
    mariadbd --user=root --datadir="$DIR/data" --socket="$SOCK" --pid-file="$DIR/mysqld.pid" \
        --bind-address=127.0.0.1 --port=3306 >"$DIR/mysqld.log" 2>&1 &
    for i in $(seq 1 60); do mariadb-admin --socket="$SOCK" -u root ping >/dev/null 2>&1 && break; sleep 1; done
    mariadb-admin --socket="$SOCK" -u root ping >/dev/null 2>&1 || { cat "$DIR/mysqld.log"; exit 1; }
fi
mariadb --socket="$SOCK" -u root <<'SQL'
CREATE DATABASE IF NOT EXISTS clanascend;
CREATE USER IF NOT EXISTS 'clanascend'@'127.0.0.1' IDENTIFIED BY 'clanascend';
CREATE USER IF NOT EXISTS 'clanascend'@'localhost' IDENTIFIED BY 'clanascend';
GRANT ALL PRIVILEGES ON clanascend.* TO 'clanascend'@'127.0.0.1', 'clanascend'@'localhost';
FLUSH PRIVILEGES;
SQL
echo "MariaDB ready on 127.0.0.1:3306 (database clanascend)"
