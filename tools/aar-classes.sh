#!/bin/bash
# usage: aar-classes.sh <dir with *.aar> <output classes dir> [<runtime-only classes dir>]
# Extracts classes.jar and libs/*.jar of every AAR into the output dir. With a third dir, AndroidX's
# fragment classes go there instead: the libraries need them at run time, but kotlinc's Android
# Extensions bind kotlinx.android.synthetic to AndroidX's Fragment whenever it can see one, and
# this app's fragments are the support library's.
set -euo pipefail
SRC="$1"; OUT="$2"; RUNTIME_ONLY="${3:-}"
mkdir -p "$OUT"
shopt -s nullglob
tmp=$(mktemp -d); trap 'rm -rf "$tmp"' EXIT
n=0
for f in "$SRC"/*.aar; do
  rm -rf "$tmp"/*; unzip -qo "$f" 'classes.jar' 'libs/*' -d "$tmp" 2>/dev/null || true
  for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$OUT" -x 'META-INF/MANIFEST.MF' 'META-INF/*.kotlin_module' 2>/dev/null || true
  done
  n=$((n+1))
done
if [ -n "$RUNTIME_ONLY" ] && [ -d "$OUT/androidx/fragment" ]; then
  rm -rf "$RUNTIME_ONLY"; mkdir -p "$RUNTIME_ONLY/androidx"; mv "$OUT/androidx/fragment" "$RUNTIME_ONLY/androidx/"
fi
echo "aar-classes: $n AARs -> $OUT"
