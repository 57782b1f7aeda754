#!/bin/bash
# The resource step of the build (run by Maven at generate-sources):
# unpacks the AARs' classes, compiles the app's and the AARs' resources with Debian's aapt,
# pins the app's resources to the ids of R.java, hands the resources to Robolectric and
# builds the empty native library that the app loads as "sqliteX".
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
T=$ROOT/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/native"

# 1. AAR classes onto the class paths
unpack() { # aar dir, classes dir
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    stamp="$T/unpacked/$(basename "$aar")"
    [ -e "$stamp" ] && continue
    tmp=$(mktemp -d)
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
      [ -e "$jar" ] || continue
      unzip -q -o "$jar" -x 'META-INF/*' -d "$2"
      # Kotlin finds the libraries' top-level functions through their .kotlin_module files
      unzip -q -o "$jar" 'META-INF/*.kotlin_module' -d "$2" 2>/dev/null || true
    done
    rm -rf "$tmp"; mkdir -p "$T/unpacked"; touch "$stamp"
  done
}
unpack "$T/aars" "$T/classes"
for aar in "$T"/aars-test/*.aar; do
  [ -e "$T/aars/$(basename "$aar")" ] && rm -f "$aar"
done
unpack "$T/aars-test" "$T/test-classes"

# 2. the AARs' res folders (aapt 1 wants <item type="id"> for <id>)
RES_ARGS=()
PACKAGES=()
rm -rf "$T/aar-res"
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-res/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    RES_ARGS+=(-S "$dir/res")
    [ -n "$pkg" ] && PACKAGES+=("$pkg")
  fi
done

# 3. android:lStar, which the API-29 framework-res lacks (id as in android-all's android.R$attr)
EXTRA="$T/framework-extra"
if [ ! -e "$EXTRA/extra.apk" ]; then
  mkdir -p "$EXTRA/res/values"
  cat > "$EXTRA/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
  cat > "$EXTRA/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
  aapt package -f -x -M "$EXTRA/AndroidManifest.xml" -S "$EXTRA/res" -I "$FRAMEWORK" -F "$EXTRA/extra.apk"
fi

# 4. pin the app's resources to R.java's ids
python3 build/public_xml.py src/main/java/com/renvira/mobile/R.java src/main/res "$T/res-public/values/public.xml"

# 5. compile
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$T/res-public" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" -I "$EXTRA/extra.apk" \
  -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" \
  -F "$T/resources.ap_" 2> >(grep -v "ResourceType W" >&2)
# the app keeps its own R.java
rm -f "$T/generated-sources/r/com/renvira/mobile/R.java"

# 6. Robolectric reads the resources from here
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ROOT/src/main/assets
android_custom_package=com.renvira.mobile
PROPS

# 7. the app calls System.loadLibrary("sqliteX"); the SQLite work itself is done by stubs/sqlite
if [ -e stubs/sqlite/sqliteX.c ] && [ ! -e "$T/native/libsqliteX.so" ]; then
  gcc -shared -fPIC -o "$T/native/libsqliteX.so" stubs/sqlite/sqliteX.c
fi
