#!/usr/bin/env bash
# Compiles main sources (serialized between parallel callers); prints the compiler's errors.
cd "$(dirname "$0")/.." && flock /tmp/build.lock mvn -B -o -q compile "$@" > target/compile.log 2>&1
rc=$?; grep -E "^\[ERROR\]|^e: |error:" target/compile.log | grep -v "^\[ERROR\] *$\|Help 1\|re-run Maven\|full stack trace\|following articles" | head -400; echo "exit $rc"
