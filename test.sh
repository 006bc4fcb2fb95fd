#!/usr/bin/env bash
# Builds everything and runs the tests; installs the Debian packages the tests need when missing.
set -e
cd "$(dirname "$0")"
missing=""
for p in socat mosquitto; do
    command -v "$p" >/dev/null 2>&1 || [ -x "/usr/sbin/$p" ] || missing="$missing $p"
done
if [ -n "$missing" ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing
fi
mvn -B test
