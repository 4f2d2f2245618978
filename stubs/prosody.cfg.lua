-- A local Prosody (a real XMPP server, Debian package `prosody`) for the MIDlet and its tests
-- to talk to: plain TCP on 127.0.0.1:5222, SASL PLAIN without TLS, users alice and bob@localhost.
-- Started in the foreground (prosody -F) by stubs/start-prosody.sh, which copies this file into
-- $DORNELIN_PROSODY_DIR (default /tmp/dornelin-prosody) with the data, log and pid file. No certificates, so no TLS.
local dir = ENV_DORNELIN_PROSODY_DIR or "/tmp/dornelin-prosody"
pidfile = dir .. "/prosody.pid"
data_path = dir .. "/data"
log = { info = dir .. "/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = {}
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
-- presence, message, iq, c2s and posix (pidfile) are core modules that Prosody always loads
modules_enabled = { "roster"; "saslauth"; "disco"; "ping" }
VirtualHost "localhost"
