#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go to
# target/classes (each library's own R classes dropped), their resources to aapt, which makes
# R.java for the app and every library, and target/resources.ap_ for Robolectric.
set -e
FRAMEWORK_RES=${1:-/usr/share/android-framework-res/framework-res.apk}
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-x $T/generated-sources/aapt
mkdir -p $T/aar-x $T/classes $T/generated-sources/aapt
RES_ARGS=()
PKGS=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && [ "$(basename "$jar")" != r-classes.jar ] && unzip -q -o "$jar" -d $T/classes || true
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ]; then
    rm -f $T/classes/${pkg//.//}/R.class $T/classes/${pkg//.//}/R\$*.class
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g; s#<id name="\([^"]*\)">\s*</id>#<item type="id" name="\1"/>#g' {} +
    RES_ARGS+=(-S "$dir/res")
    [ -n "$pkg" ] && PKGS+=("$pkg")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" \
  -S src/main/res "${RES_ARGS[@]}" ${EXTRA:+--extra-packages "$EXTRA"} \
  -J $T/generated-sources/aapt -F $T/resources.ap_
