#!/usr/bin/env bash
# Installs MariaDB from Debian's packages, starts it on loopback only, and creates the test database
# and user that the MySQL tests run against. Run as root. Progress goes to stderr; stdout holds only
# the `export XT_MYSQL_...` lines the tests read, so a caller can do: eval "$(.ci/mariadb.sh)"
set -euo pipefail

DATABASE=${XT_MYSQL_DATABASE:-xteleport_test}
USER_NAME=${XT_MYSQL_USER:-xteleport}
PASSWORD=${XT_MYSQL_PASSWORD:-xteleport-test}
PORT=${XT_MYSQL_PORT:-3306}

if ! command -v mariadbd >/dev/null; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get update >&2
    apt-get install -y --no-install-recommends mariadb-server mariadb-client >&2
fi

# Started by hand rather than as a service, since CI machines often have no init system.
if ! mariadb-admin ping >/dev/null 2>&1; then
    install -d -o mysql -g mysql /run/mysqld
    # The package's setup creates the data folder; a bare install may not have.
    [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql --datadir=/var/lib/mysql >&2
    mysqld_safe --user=mysql --bind-address=127.0.0.1 --port="$PORT" >/dev/null 2>&1 &
    for _ in $(seq 60); do
        mariadb-admin ping >/dev/null 2>&1 && break
        sleep 1
    done
    mariadb-admin ping >/dev/null 2>&1 || { echo "MariaDB did not start" >&2; exit 1; }
fi

# root logs in through the socket; the test user through TCP on 127.0.0.1 (or the socket as localhost).
mariadb -uroot <<SQL
CREATE DATABASE IF NOT EXISTS \`$DATABASE\` CHARACTER SET utf8mb4;
CREATE OR REPLACE USER '$USER_NAME'@'127.0.0.1' IDENTIFIED BY '$PASSWORD';
CREATE OR REPLACE USER '$USER_NAME'@'localhost' IDENTIFIED BY '$PASSWORD';
GRANT ALL PRIVILEGES ON \`$DATABASE\`.* TO '$USER_NAME'@'127.0.0.1', '$USER_NAME'@'localhost';
SQL
echo "MariaDB is ready on 127.0.0.1:$PORT, database $DATABASE" >&2

cat <<VARS
export XT_MYSQL_HOST=127.0.0.1
export XT_MYSQL_PORT=$PORT
export XT_MYSQL_DATABASE=$DATABASE
export XT_MYSQL_USER=$USER_NAME
export XT_MYSQL_PASSWORD=$PASSWORD
VARS
