#!/usr/bin/env bash
# Starts the MongoDB stand-in (stubs/mongo) on port 27017, loading the seed file given as the first
# argument if any, then the service with `mvn jetty:run` on http://localhost:8080/. Extra Maven
# arguments, such as -Dsync.upload.path=..., follow the seed file. Ctrl-C stops both.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/stubs.classpath
seed=()
if [ $# -gt 0 ] && [ "${1#-}" = "$1" ]; then seed=("$1"); shift; fi
java -cp "$(cat target/stubs.classpath)" stubs/mongo/MongoStandIn.java 27017 "${seed[@]}" &
trap 'kill $! 2>/dev/null' EXIT
mvn -q jetty:run "$@"
