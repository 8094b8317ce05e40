#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AndroidX and Material
# AARs that maven-dependency-plugin copied into target/aar, puts their classes on the compile and
# test class paths, and links the app's resources with Debian's aapt, writing R.java for the app
# and each library package, and the resource apk with the config that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/ids/values"

res_args=()
packages=()
# material and appcompat first, core last, so that overlays resolve as the libraries expect
order() { ls "$t"/aar/main/*.aar | awk '/material-/{print 0, $0; next} /appcompat-[0-9]/{print 1, $0; next} /\/core-[0-9]/{print 9, $0; next} {print 5, $0}' | sort -n | cut -d' ' -f2; }
for scope in main test; do
  out="$t/classes"; [ "$scope" = test ] && out="$t/test-classes"
  for aar in $( [ "$scope" = main ] && order || ls "$t"/aar/test/*.aar 2>/dev/null ); do
    d="$t/aar-x/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*'; done
    if [ "$scope" = main ] && [ -d "$d/res" ]; then
      # aapt2-only forms, rewritten for aapt 1
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"( )?/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
        -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
      res_args+=(-S "$d/res")
    fi
    if [ "$scope" = main ] && [ -s "$d/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done

# every id the library layouts name, declared once so forward @id references resolve
{
  echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  grep -rhoE '@\+?id/[A-Za-z0-9_]+' "$t"/aar-x/*/res 2>/dev/null | sed -E 's#@\+?id/##' | sort -u \
    | sed 's#.*#<item type="id" name="&"/>#'
  echo '</resources>'
} > "$t/ids/values/ids.xml"

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -S "$t/ids" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_resource_apk=$top/$t/resources.ap_
android_custom_package=com.norlarix.simplelist
PROPS
