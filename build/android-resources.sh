#!/usr/bin/env bash
# Links the app's resources with those of its AARs (Debian's aapt, against the framework-res.apk
# given as $1), writes R for the app and each library, puts the AARs' classes on the class path
# and writes Robolectric's test_config.properties.
set -eu
FRAMEWORK=$1
T=target
mkdir -p $T/aars $T/classes $T/test-classes $T/generated-sources/r $T/android \
  $T/generated-test-resources/com/android/tools

unpack() { # scope classes-dir
  local f d
  for f in $T/aar-files/$1/*.aar; do
    [ -e "$f" ] || continue
    d=$T/aars/$1/$(basename "$f" .aar)
    if [ ! -d "$d" ]; then
      mkdir -p "$d"
      unzip -q -o "$f" -d "$d"
      if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$2" -x 'META-INF/*'; fi
      for j in "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -q -o "$j" -d "$2" -x 'META-INF/*'; fi
      done
      if [ -d "$d/res" ]; then
        # aapt v1 reads neither <id name=".."/>, framework attrs given a format again, nor forward @id/
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
          -e 's|<id name="\([^"]*\)"[^/]*/>|<item type="id" name="\1"/>|g' \
          -e 's|<attr format="[^"]*" name="\(android:[^"]*\)"|<attr name="\1"|g' \
          -e 's|<attr name="\(android:[^"]*\)" format="[^"]*"|<attr name="\1"|g' {} +
        find "$d/res" -path '*layout*' -name '*.xml' -exec sed -i -e 's|"@id/|"@+id/|g' {} +
      fi
    fi
  done
}
unpack main $T/classes
unpack test $T/test-classes

RES=(-S src/main/res)
EXTRA=()
LIBS=()
for d in $T/aars/main/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  RES+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -s "$d/R.txt" ]; then LIBS+=("$pkg=$d/R.txt"); else EXTRA+=("$pkg"); fi
done
ARGS=()
if [ ${#EXTRA[@]} -gt 0 ]; then ARGS=(--extra-packages "$(IFS=:; echo "${EXTRA[*]}")"); fi

aapt package -f -m --auto-add-overlay --no-crunch \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" "${RES[@]}" \
  -J $T/generated-sources/r "${ARGS[@]}" \
  --output-text-symbols $T/android -F $T/android/resources.ap_

for l in "${LIBS[@]}"; do
  pkg=${l%%=*}; txt=${l#*=}
  dir=$T/generated-sources/r/$(echo "$pkg" | tr . /)
  mkdir -p "$dir"
  awk -v pkg="$pkg" -f build/r-java.awk $T/android/R.txt "$txt" > "$dir/R.java"
done

cat > $T/generated-test-resources/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/android/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.dalvefen.companion
PROPS
if [ -d src/main/assets ]; then
  echo "android_merged_assets=$PWD/src/main/assets" >> $T/generated-test-resources/com/android/tools/test_config.properties
fi
