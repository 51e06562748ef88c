#!/usr/bin/env bash
# Build step: unpacks each AAR (target/aar-files) into target/aar/<name>; Debian's aapt reads ids only as <item type="id">.
set -euo pipefail
target=$1
mkdir -p "$target/aar"
for f in "$target"/aar-files/*.aar; do
  dir="$target/aar/$(basename "$f" .aar)"
  [ "$dir" -nt "$f" ] && continue
  rm -rf "$dir"
  unzip -q -o "$f" -d "$dir"
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
done
