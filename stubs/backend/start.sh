#!/bin/bash
# Starts the app's back end on this machine: PostgreSQL on a fresh database, then parse-server with
# its LiveQuery server and the cloud code in cloud/main.js. Stop it with stop.sh.
set -e
here=$(cd "$(dirname "$0")" && pwd)
run=${BACKEND_RUN:-/tmp/utracdriver-backend}
pgport=${PG_PORT:-5433}
port=${PARSE_PORT:-1337}
"$here/stop.sh" >/dev/null 2>&1 || true
rm -rf "$run"; mkdir -p "$run"; chmod 777 "$run"
pgbin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
su postgres -c "$pgbin/initdb -A trust -D $run/pg" >"$run/initdb.log"
su postgres -c "$pgbin/pg_ctl -D $run/pg -l $run/pg.log -o '-p $pgport -k /tmp' -w start" >/dev/null
su postgres -c "$pgbin/createdb -h /tmp -p $pgport parse"
cd "$run"
PG_PORT=$pgport PARSE_PORT=$port nohup node "$here/server.js" >"$run/server.log" 2>&1 &
echo $! >"$run/server.pid"
for i in $(seq 1 120); do
  if grep -q '^ready' "$run/server.log"; then echo "back end up on http://127.0.0.1:$port/parse"; exit 0; fi
  if ! kill -0 "$(cat "$run/server.pid")" 2>/dev/null; then cat "$run/server.log"; exit 1; fi
  sleep 0.5
done
cat "$run/server.log"; exit 1
