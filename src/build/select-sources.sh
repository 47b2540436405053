#!/usr/bin/env bash
# Copies src/main/java, src/test/java and src/start/java to <build>/selected-sources/{main,test,start},
# less the files of fragments that do not compile yet (the pom's exclude.* properties: shell globs
# relative to those folders, extglob on). The compilers read the copies.
# Usage: select-sources.sh <project.basedir> <project.build.directory> "<glob> <glob> ..."
set -euo pipefail
shopt -s extglob nullglob
base=$1
out=$2/selected-sources
rm -rf "$out"
for part in main test start; do
  mkdir -p "$out/$part"
  [ -d "$base/src/$part/java" ] && cp -r "$base/src/$part/java/." "$out/$part/"
  (
    cd "$out/$part"
    for pattern in ${3:-}; do
      for f in $pattern; do rm -rf "$f"; done
    done
  )
done
