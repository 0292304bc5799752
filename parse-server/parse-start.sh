#!/usr/bin/env bash
# Start PostgreSQL (Debian) + Parse Server on loopback. Idempotent; run as root; no systemd needed.
# Env: PARSE_APP_ID PARSE_CLIENT_KEY PARSE_MASTER_KEY PARSE_PORT (defaults in index.js); PARSE_RESET_DB=1 starts empty.
set -euo pipefail
cd "$(dirname "$0")"
RUN=${PARSE_RUN_DIR:-/tmp/parse-server-run}; mkdir -p "$RUN"
PORT=${PARSE_PORT:-1337}
health() { curl -fsS "http://127.0.0.1:$PORT/parse/health" 2>/dev/null | grep -q '"ok"'; }
if [ -s "$RUN/parse.pid" ] && kill -0 "$(cat "$RUN/parse.pid")" 2>/dev/null && health; then echo "parse-server already up"; exit 0; fi

# 1. PostgreSQL from Debian, Debian's cluster "main"
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
  touch "$RUN/pg-started-by-us"   # the install may have started it
fi
PGVER=$(ls /usr/lib/postgresql | sort -V | tail -1)
cl() { pg_lsclusters -h | awk -v v="$PGVER" '$1==v && $2=="main"' ; }
[ -n "$(cl)" ] || pg_createcluster "$PGVER" main >/dev/null
if [ "$(cl | awk '{print $4}')" != online ]; then pg_ctlcluster "$PGVER" main start; touch "$RUN/pg-started-by-us"; fi
PGPORT=$(cl | awk '{print $3}')
sql() { runuser -u postgres -- psql -p "$PGPORT" -v ON_ERROR_STOP=1 -qtAc "$1"; }
[ "$(sql "select 1 from pg_roles where rolname='parse'")" = 1 ] || sql "create role parse login password 'parse'"
[ "${PARSE_RESET_DB:-0}" != 1 ] || sql "drop database if exists parse with (force)"
[ "$(sql "select 1 from pg_database where datname='parse'")" = 1 ] || sql "create database parse owner parse"
export PARSE_DATABASE_URI="postgres://parse:parse@127.0.0.1:$PGPORT/parse"

# 2. Parse Server from npm (the lock file, if committed, carries no download addresses: see .npmrc)
[ -d node_modules/parse-server ] || { if [ -f package-lock.json ]; then npm ci --no-audit --no-fund; else npm install --no-audit --no-fund; fi; }
setsid node index.js >"$RUN/parse.log" 2>&1 </dev/null &   # own session; not holding CI's stdout
echo $! >"$RUN/parse.pid"
for _ in $(seq 60); do health && { echo "parse-server up: http://127.0.0.1:$PORT/parse (pid $(cat "$RUN/parse.pid"))"; exit 0; }; sleep 0.5; done
echo "parse-server did not start; log:" >&2; cat "$RUN/parse.log" >&2; exit 1
