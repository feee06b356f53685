#!/usr/bin/env bash
# Run by Maven (antrun) in generate-sources: unzips each AAR that the dependency plugin copied to
# target/aars, puts its classes into target/classes, patches the library resources that Debian's
# aapt v1 rejects, and makes R and target/resources.ap_ with aapt.
# Usage: aapt.sh <target dir> <framework-res.apk> <R packages, colon-separated>
set -euo pipefail
T=$1; mkdir -p "$T/classes" "$T/generated-sources/r"
for a in "$T"/aars/*/*.aar; do
  d=${a%/*}/x; [ -d "$d" ] && continue
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/*'
  done
  [ -d "$d/res" ] || continue
  rm -rf "$d"/res/*-v31 "$d"/res/*-v33 "$d"/res/*-v34
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]+)">([-0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
  find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$2" \
  -S src/main/res $(ls -d "$T"/aars/*/x/res | sort | sed 's/^/-S /') -A src/main/assets \
  --extra-packages "$3" -J "$T/generated-sources/r" -F "$T/resources.ap_"
