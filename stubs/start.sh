#!/bin/bash
# Starts bup against the stand-ins, on the current DISPLAY: lays them out under target/ (layout.sh),
# serves target/server with python3's http.server on the port that the check file names, starts
# Buoy.sh as the running application, then runs bin/java -jar bin/bup.jar ARGS... in target/install.
set -e
stubs=$(cd "$(dirname "$0")" && pwd)
target=$(dirname "$stubs")/target
[ -f "$target/bup.jar" ] || (cd "$stubs/.." && mvn -B -q package -DskipTests)
"$stubs/layout.sh" "$target"
port=$(grep -o 'localhost:[0-9]*' "$stubs/sssick/buoy/buoy_check.xml" | head -1 | cut -d: -f2)
python3 -m http.server "$port" --bind 127.0.0.1 --directory "$target/server" >/dev/null 2>&1 &
trap "kill $!" EXIT
until (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; do sleep 0.2; done
cd "$target/install"
./Buoy.sh &
bin/java -Dbup.proto=http:// -Dbup.server=localhost:$port/ -jar bin/bup.jar "$@"
