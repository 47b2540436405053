#!/usr/bin/env bash
# Builds the C stand-ins of native libraries: stubs/native/<name>.c -> <build>/native/lib<name>.so,
# found through java.library.path and jna.library.path (see the pom).
# Usage: native-stubs.sh <project.basedir> <project.build.directory> <java.home>
set -euo pipefail
base=$1
out=$2/native
jdk=$3
mkdir -p "$out"
for c in "$base"/stubs/native/*.c; do
  [ -e "$c" ] || continue
  name=$(basename "$c" .c)
  so=$out/lib$name.so
  [ "$so" -nt "$c" ] && continue
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$so" "$c"
done
