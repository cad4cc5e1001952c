#!/bin/bash
# android-deps, process-resources: explode each copied .aar; its classes go to this module's
# target/classes (test-only AARs to target/test-aar-classes), its res/ stays for aapt.
set -euo pipefail
TARGET=$1
explode() { # $1 = folder of .aar files, $2 = where they are exploded, $3 = where their classes go
  mkdir -p "$2" "$3"
  [ -d "$1" ] || return 0
  for f in "$1"/*.aar; do
    [ -f "$f" ] || continue
    d="$2/$(basename "$f" .aar)"
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -x 'META-INF/*' -d "$3" 2>/dev/null || [ $? -eq 11 ]; fi  # 11: nothing to exclude
    done
  done
}
explode "$TARGET/aar-files/main" "$TARGET/aars" "$TARGET/classes"
explode "$TARGET/aar-files/test" "$TARGET/test-aars" "$TARGET/test-aar-classes"
