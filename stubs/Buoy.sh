#!/bin/bash
# Stand-in for the application that bup updates (its launcher Buoy.sh): appends its pid to buoy.pids
# beside it, then keeps running until it is stopped.
echo $$ >> "$(dirname "$0")/buoy.pids"
while :; do sleep 1; done
