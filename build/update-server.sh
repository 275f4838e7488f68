# Sourced by .ci/run and build/start.sh: starts the update server stand-in on 127.0.0.1:8765 (the
# address in res/values/strings_start.xml) unless one answers there already, and stops it on exit.
if ! curl -s -o /dev/null http://127.0.0.1:8765/app/version 2>/dev/null; then
  mkdir -p target
  java stubs/update-server/UpdateServer.java 8765 stubs/update-server/releases > target/update-server.log 2>&1 &
  UPDATE_SERVER_PID=$!
  trap 'kill $UPDATE_SERVER_PID 2>/dev/null || true' EXIT
  for _ in $(seq 1 30); do curl -s -o /dev/null http://127.0.0.1:8765/app/version && break; sleep 1; done
fi
