#!/bin/bash
# Stops the back end that start.sh started.
run=${BACKEND_RUN:-/tmp/utracdriver-backend}
[ -f "$run/server.pid" ] && kill "$(cat "$run/server.pid")" 2>/dev/null
pgbin=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -1)
[ -d "$run/pg" ] && su postgres -c "$pgbin/pg_ctl -D $run/pg -m fast -w stop" >/dev/null 2>&1
rm -f "$run/server.pid"
exit 0
