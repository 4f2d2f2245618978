#!/usr/bin/env bash
# Starts a local Prosody (real XMPP server, Debian package `prosody`) on 127.0.0.1:5222 for the
# MIDlet and its tests, with users alice@localhost/alicepw and bob@localhost/bobpw.
# Usage: stubs/start-prosody.sh [stop]   Folder: $DORNELIN_PROSODY_DIR (default /tmp/dornelin-prosody).
# Installs nothing: CI (.ci/run) does `apt-get install prosody`. A fresh start wipes the data,
# so rosters start empty; if it already listens on 5222 it only re-registers the users.
set -euo pipefail
export DORNELIN_PROSODY_DIR="${DORNELIN_PROSODY_DIR:-/tmp/dornelin-prosody}"
dir=$DORNELIN_PROSODY_DIR cfg=$DORNELIN_PROSODY_DIR/prosody.cfg.lua  # a copy: the prosody user reads it
listening() { (: </dev/tcp/127.0.0.1/5222) 2>/dev/null; }
if [ "${1:-}" = stop ]; then
  pid=$(cat "$dir/prosody.pid" 2>/dev/null || true)
  [ -n "$pid" ] && kill "$pid" 2>/dev/null || { echo "prosody: not running (from $dir)"; exit 0; }
  for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
  rm -f "$dir/prosody.pid"; echo "prosody: stopped (pid $pid)"; exit 0
fi
command -v prosody >/dev/null || { echo "prosody is not installed: apt-get install -y prosody" >&2; exit 1; }
register() { prosodyctl --config "$cfg" register alice localhost alicepw
             prosodyctl --config "$cfg" register bob localhost bobpw; }
if listening; then [ -f "$cfg" ] || cfg="$(dirname "$0")/prosody.cfg.lua"; register; echo "prosody: already listening on 127.0.0.1:5222"; exit 0; fi
rm -rf "$dir/data"; mkdir -p "$dir/data" "$dir/certs"; cp "$(dirname "$0")/prosody.cfg.lua" "$cfg"
chown -R prosody:prosody "$dir"; register
nohup setsid runuser -u prosody -- prosody -F --config "$cfg" >>"$dir/stdout.log" 2>&1 </dev/null &
for _ in $(seq 60); do listening && break; sleep 0.5; done
listening || { echo "prosody did not listen on 5222 within 30 s; see $dir/prosody.log" >&2; exit 1; }
echo "prosody: listening on 127.0.0.1:5222, pid file $dir/prosody.pid (pid $(cat "$dir/prosody.pid" 2>/dev/null))"
