#!/usr/bin/env bash
# Starts the program in its host, Robolectric: App and the launcher DeviceScanActivity, with the update
# server stand-in running on this machine. Prints the screen's title and menu items and saves the screen
# as target/start-screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
source build/update-server.sh
mvn -B -q test -Dtest=StartScreenTest#startShowsTheScanScreenWithItsMenu -Dsurefire.failIfNoSpecifiedTests=false -Dstart.print=true
