#!/usr/bin/env bash
# Builds the native stand-ins, one library per file of stubs/native (name.c -> libname.so), into
# target/native with the machine's gcc; the tests load them from there (java.library.path).
set -euo pipefail
cd "$(dirname "$0")/.."
if [ ! -f "${JAVA_HOME:-}/include/jni.h" ]; then
  JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
out=target/native
mkdir -p "$out"
for src in stubs/native/*.c; do
  name=$(basename "$src" .c)
  gcc -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -shared -fPIC \
    -o "$out/lib$name.so" "$src"
done
