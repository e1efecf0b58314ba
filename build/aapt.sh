#!/usr/bin/env bash
# Packs the app's resources with Debian's aapt so that every resource keeps the id that the app's
# R.java (src/main/java/com/obvonix/xiaoyuantong/R.java) gives it:
#   1. aapt packs res/ once to learn which resources res/ defines;
#   2. a public.xml pins each of them to R.java's id (a resource that R.java lacks fails the build);
#   3. aapt packs again with the pins and writes the library's R;
#   4. every id of that R is compared with R.java, and any difference fails the build.
# Usage: aapt.sh MANIFEST FRAMEWORK_APK OUT_DIR LIB_PACKAGE R_JAVA RES_DIR...
set -euo pipefail
manifest=$1 framework=$2 out=$3 package=$4 app_r=$5
shift 5
res=()
for dir in "$@"; do res+=(-S "$dir"); done
lib_r="$out/generated-sources/r/${package//.//}/R.java"

pack() {  # pack EXTRA_ARGS...
  aapt package -f -m --auto-add-overlay -M "$manifest" -I "$framework" "${res[@]}" "$@" \
    -J "$out/generated-sources/r" --custom-package "$package"
}

# Prints "type name value" for each int of an R.java, styleables left out.
ids() {
  awk '/static final class/ { type = $5 }
       /static final int / && type != "styleable" {
         line = $0; sub(/.*static final int /, "", line); gsub(/[ ;\t]/, "", line)
         split(line, kv, "="); print type, kv[1], tolower(kv[2]) }' "$1"
}

mkdir -p "$out/generated-sources/r" "$out/pinned-res/values"
rm -f "$out/pinned-res/values/public.xml"
pack

ids "$app_r" > "$out/app-ids.txt"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  ids "$lib_r" | while read -r type name _; do
    value=$(awk -v t="$type" -v n="$name" '$1 == t && $2 == n { print $3 }' "$out/app-ids.txt")
    if [ -z "$value" ]; then
      echo "R.java has no $type/$name that res/ defines" >&2
      exit 1
    fi
    [ "$type" = id ] && echo "  <item type=\"id\" name=\"$name\"/>"
    echo "  <public type=\"$type\" name=\"$name\" id=\"$value\"/>"
  done
  echo '</resources>'
} > "$out/pinned-res/values/public.xml.tmp"
mv "$out/pinned-res/values/public.xml.tmp" "$out/pinned-res/values/public.xml"

res+=(-S "$out/pinned-res")
pack -F "$out/resources.ap_"

if ! diff <(ids "$lib_r" | sort) <(ids "$lib_r" | sort | while read -r type name _; do
      grep "^$type $name " "$out/app-ids.txt"; done); then
  echo "aapt gave a resource another id than R.java" >&2
  exit 1
fi
