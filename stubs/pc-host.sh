#!/bin/sh
# Runs the PC stand-in (MousetrackServer.java) as its own host, since the app binds the same UDP
# port that it sends to. As root: a network namespace holds the PC at 10.45.45.2/24; this
# machine's side of the veth pair is 10.45.45.1/24, the address to give the app's device. All of
# it is removed when the server ends.  Usage: sh stubs/pc-host.sh [port]
set -e
ip netns add mousetrack-pc
trap 'ip netns del mousetrack-pc' EXIT INT TERM
ip link add mousetrack0 type veth peer name mousetrack1
ip link set mousetrack1 netns mousetrack-pc
ip addr add 10.45.45.1/24 dev mousetrack0
ip link set mousetrack0 up
ip netns exec mousetrack-pc ip addr add 10.45.45.2/24 dev mousetrack1
ip netns exec mousetrack-pc ip link set mousetrack1 up
ip netns exec mousetrack-pc java "$(dirname "$0")/MousetrackServer.java" "${1:-45454}"
