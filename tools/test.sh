#!/usr/bin/env bash
# Runs the named test classes (serialized between parallel callers): tools/test.sh ClassName[,Other]
# Recompiles only when a source changed since the last compile.
cd "$(dirname "$0")/.." || exit 1
log=target/test-$$.log
(
  flock 9
  if [ ! -f target/.compiled ] || [ -n "$(find src stubs pom.xml -newer target/.compiled -type f | head -1)" ]; then
    touch target/.compiling; mvn -B -o -q test-compile > $log 2>&1 || exit 1; mv target/.compiling target/.compiled
  fi
  mvn -B -o -q surefire:test -Dsurefire.failIfNoSpecifiedTests=false -Dtest="$1" >> $log 2>&1
) 9>/tmp/build.lock
rc=$?; grep -E "Tests run|FAIL|ERROR\]|Exception|expected|at com.valtavo|^\[ERROR\] /" $log | head -150; echo "exit $rc (full log $log)"
