#!/usr/bin/env bash
# Runs the named test classes (serialized between parallel callers): tools/test.sh ClassName[,Other]
cd "$(dirname "$0")/.." && flock /tmp/build.lock mvn -B -o -q test -Dsurefire.failIfNoSpecifiedTests=false -Dtest="$1" > target/test-$$.log 2>&1
rc=$?; grep -E "Tests run|FAIL|ERROR|Exception|expected|at com.valtavo" target/test-$$.log | head -150; echo "exit $rc (full log target/test-$$.log)"
