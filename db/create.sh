#!/bin/bash
# Creates a new Koguja database and its first superuser login.
#
# Usage: bash db/create.sh DBNAME LOGIN PASSWORD CONGREGATION_NAME
#
# Connects to PostgreSQL as a superuser through the standard libpq variables (PGHOST, PGPORT, PGUSER,
# PGPASSWORD...). Creates database DBNAME, loads every db/[0-9]*.sql into it in name order, then creates the
# Koguja superuser LOGIN (a PostgreSQL login role in the group role koguja_user; the program lower-cases the
# name typed at login, so LOGIN is lower-cased too) with PASSWORD, and the congregation CONGREGATION_NAME,
# where LOGIN gets admin access. A LOGIN role that already exists on the cluster gets the new password.
set -euo pipefail

if [ $# -ne 4 ]; then
	echo "Usage: bash $0 DBNAME LOGIN PASSWORD CONGREGATION_NAME" >&2
	exit 2
fi
DBNAME=$1
LOGIN=$(printf '%s' "$2" | tr '[:upper:]' '[:lower:]')
PASSWORD=$3
CONGREGATION=$4
DIR=$(cd "$(dirname "$0")" && pwd)

PSQL=(psql -X -q -v ON_ERROR_STOP=1)

# the database, and the group role of all logins (roles are cluster-wide)
"${PSQL[@]}" -d postgres -v db="$DBNAME" <<'EOF'
SET client_min_messages = warning;
SELECT format('CREATE DATABASE %I ENCODING ''UTF8'' TEMPLATE template0', :'db') \gexec
SELECT 'CREATE ROLE koguja_user NOLOGIN' WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'koguja_user') \gexec
EOF

for f in "$DIR"/[0-9]*.sql; do
	echo "Loading $(basename "$f")"
	"${PSQL[@]}" -d "$DBNAME" -1 -f "$f"
done

# privileges on the objects of every file, and the first superuser with its congregation
"${PSQL[@]}" -d "$DBNAME" -v login="$LOGIN" -v password="$PASSWORD" -v cong="$CONGREGATION" <<'EOF'
SET client_min_messages = warning;
BEGIN;
SELECT format('GRANT SELECT ON %I TO koguja_user', viewname) FROM pg_views
	WHERE schemaname = 'public' AND viewname LIKE 'v\_%' \gexec
GRANT EXECUTE ON ALL FUNCTIONS IN SCHEMA public TO koguja_user;
SELECT format('%s ROLE %I LOGIN PASSWORD %L',
	CASE WHEN EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'login') THEN 'ALTER' ELSE 'CREATE' END,
	:'login', :'password') \gexec
SELECT format('GRANT koguja_user TO %I', :'login') \gexec
WITH c AS (INSERT INTO congregations (name) VALUES (:'cong') RETURNING id),
	u AS (INSERT INTO users (username, congregation_id, is_superuser) SELECT :'login', id, true FROM c
		RETURNING id, congregation_id)
INSERT INTO user_congregations (user_id, congregation_id, access_level) SELECT id, congregation_id, 2 FROM u;
COMMIT;
EOF

echo "Database $DBNAME is ready; superuser login $LOGIN, congregation $CONGREGATION"
