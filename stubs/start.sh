#!/bin/bash
# Starts bup against the stand-ins, on the current DISPLAY: lays out a scratch install folder
# (target/install: bin/java, bin/bup.jar, Buoy.sh) and a scratch update server (target/server: the
# files of stubs/sssick and a release archive built from target/bup.jar), serves it with python3's
# http.server on the port that the check file names, starts Buoy.sh as the running application,
# then runs bin/java -jar bin/bup.jar ARGS... in the install folder.
set -e
stubs=$(cd "$(dirname "$0")" && pwd)
target=$(dirname "$stubs")/target
[ -f "$target/bup.jar" ] || (cd "$stubs/.." && mvn -B -q package -DskipTests)
rm -rf "$target/install" "$target/server" "$target/release"
mkdir -p "$target/install/bin" "$target/release/bin" "$target/server"
for d in install release; do
    cp "$stubs/bin/java" "$target/bup.jar" "$target/$d/bin/"
    cp "$stubs/Buoy.sh" "$target/$d/"
done
echo 6 > "$target/release/new_release.txt"
cp -r "$stubs/sssick" "$target/server/"
tar czf "$target/server/sssick/buoy/buoy_release.tar.gz" -C "$target/release" bin Buoy.sh new_release.txt
port=$(grep -o 'localhost:[0-9]*' "$stubs/sssick/buoy/buoy_check.xml" | head -1 | cut -d: -f2)
python3 -m http.server "$port" --bind 127.0.0.1 --directory "$target/server" >/dev/null 2>&1 &
trap "kill $!" EXIT
until (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; do sleep 0.2; done
cd "$target/install"
./Buoy.sh &
bin/java -Dbup.proto=http:// -Dbup.server=localhost:$port/ -jar bin/bup.jar "$@"
