#!/bin/bash
# Installs MariaDB from Debian's packages when missing, starts it, creates the database xcell and
# its user (as in config.properties) and loads schema.sql.
set -e
cd "$(dirname "$0")"
if [ ! -x /usr/sbin/mariadbd ]; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
mysqladmin ping --silent 2>/dev/null || service mariadb start
mysql -u root <<'SQL'
CREATE DATABASE IF NOT EXISTS xcell CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'xcell'@'localhost' IDENTIFIED BY 'xcell';
GRANT ALL ON xcell.* TO 'xcell'@'localhost';
SQL
mysql -u root xcell < src/main/resources/schema.sql
