#!/usr/bin/env bash
# Stop what parse-start.sh started (by PID; PostgreSQL only if parse-start.sh started it). Idempotent.
RUN=${PARSE_RUN_DIR:-/tmp/parse-server-run}
if [ -s "$RUN/parse.pid" ]; then
  pid=$(cat "$RUN/parse.pid")
  kill "$pid" 2>/dev/null && for _ in $(seq 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
  kill -9 "$pid" 2>/dev/null; rm -f "$RUN/parse.pid"
fi
if [ -f "$RUN/pg-started-by-us" ]; then
  PGVER=$(ls /usr/lib/postgresql | sort -V | tail -1)
  pg_ctlcluster "$PGVER" main stop -m fast 2>/dev/null || true; rm -f "$RUN/pg-started-by-us"
fi
exit 0
