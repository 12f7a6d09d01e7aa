#!/usr/bin/env bash
# Copies the two source roots, src/main/java and stubs/java, into target/src, less the files
# named in README.md's section "## Files left out of the build". Maven compiles target/src.
# target/classes is emptied too, so that no class of a file now left out stays behind
# (build/aapt.sh puts the AARs' classes back).
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/src
rm -rf "$out" target/classes
mkdir -p "$out"
for root in src/main/java stubs/java; do
  if [ -d "$root" ]; then cp -pR "$root/." "$out/"; fi
done
rm -f "$out/.gitkeep"
if [ -f README.md ]; then
  awk '/^## /{on = ($0 ~ /^## Files left out of the build/); next} on && /^- `/' README.md |
    sed -E 's/^- `([^`]*)`.*/\1/' | while IFS= read -r f; do
      rel=${f#src/main/java/}; rel=${rel#stubs/java/}
      rm -f "$out/$rel"
    done
fi
