#!/bin/bash
# Lays out the stand-ins under DIR: DIR/install, the install folder of the application that bup
# updates (bin/java, bin/bup.jar from target/bup.jar, Buoy.sh), and DIR/server, the update server's
# files (those of stubs/sssick and the release archive sssick/buoy/buoy_release.tar.gz: bin/java,
# bin/bup.jar, Buoy.sh and new_release.txt, the file that marks the new version).
set -e
stubs=$(cd "$(dirname "$0")" && pwd)
dir=$1
rm -rf "$dir/install" "$dir/server" "$dir/release"
mkdir -p "$dir/install/bin" "$dir/release/bin" "$dir/server"
for d in install release; do
    cp "$stubs/bin/java" "$(dirname "$stubs")/target/bup.jar" "$dir/$d/bin/"
    cp "$stubs/Buoy.sh" "$dir/$d/"
done
echo 6 > "$dir/release/new_release.txt"
cp -r "$stubs/sssick" "$dir/server/"
tar czf "$dir/server/sssick/buoy/buoy_release.tar.gz" -C "$dir/release" bin Buoy.sh new_release.txt
