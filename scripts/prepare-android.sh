#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class paths and has Debian's aapt
# make R and the resources apk that Robolectric reads, from the app's res, Capacitor's and the AARs'.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
A=$T/android
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

[ -d "$CAP" ] || npm ci --no-audit --no-fund
mkdir -p $T/classes $T/test-classes $A/aar $A/res $T/generated-sources/aapt

# Unpack each AAR once; main ones into target/classes, test-only ones into target/test-classes.
for aar in $T/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$A/aar/$name
  if [ -d "$dir" ]; then continue; fi
  mkdir -p "$dir.tmp"
  unzip -q -o "$aar" -d "$dir.tmp" && mv "$dir.tmp" "$dir"
  dest=$T/test-classes
  if [ -f "$T/aars/main/$name.aar" ]; then dest=$T/classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest" -x "META-INF/*" 2>/dev/null; fi
  done
  if [ -d "$dir/res" ] && [ -f "$T/aars/main/$name.aar" ]; then
    cp -r "$dir/res" "$A/res/$name"
    # aapt v1 does not know aapt2's <id name="x"/> shorthand.
    grep -rl '<id name=' "$A/res/$name" | xargs -r sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' || true
  fi
done

# framework-res.apk is API 29; androidx.core names android:lStar (API 31), so a tiny apk of
# package "android" declares that one attribute with its real id.
if [ ! -f $A/lstar.apk ]; then
  mkdir -p $A/lstar/res/values
  cat > $A/lstar/AndroidManifest.xml <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
  cat > $A/lstar/res/values/values.xml <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
  aapt package -f -x -M $A/lstar/AndroidManifest.xml -S $A/lstar/res -F $A/lstar.apk
fi

ASSETS=$(mktemp -d $A/assets.XXXXXX)
cp -r $CAP/assets/. "$ASSETS"/
cp -r src/main/assets/. "$ASSETS"/

# R for every library whose classes name their own R, except recyclerview and viewpager, whose R
# classes are the app's own sources.
extra=com.getcapacitor.android
res_args=(-S src/main/res -S $CAP/res)
for dir in $A/aar/*/; do
  name=$(basename "$dir")
  if [ -d "$A/res/$name" ]; then res_args+=(-S "$A/res/$name"); fi
  if [ ! -f "$dir/AndroidManifest.xml" ] || [ ! -f "$dir/classes.jar" ]; then continue; fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  case "$pkg" in ""|androidx.recyclerview|androidx.viewpager) continue ;; esac
  n=$(unzip -p "$dir/classes.jar" | grep -a -c "${pkg//.//}/R\\$" || true)
  if [ "$n" -gt 0 ]; then extra="$extra:$pkg"; fi
done

R_NEW=$(mktemp -d $A/r.XXXXXX)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$ASSETS" \
  -I $FRAMEWORK -I $A/lstar.apk \
  -J "$R_NEW" --extra-packages "$extra" \
  -F $ASSETS.apk 2> >(grep -v "typeSpec entry count inconsistent\|is beyond type entryCount" >&2 || true)

mv $ASSETS.apk $A/resources.apk
# Only changed R files are replaced, so a build that is compiling meanwhile still finds them.
(cd "$R_NEW" && find . -name R.java) | while read -r f; do
  if ! cmp -s "$R_NEW/$f" "$T/generated-sources/aapt/$f"; then
    mkdir -p "$(dirname "$T/generated-sources/aapt/$f")"
    cp "$R_NEW/$f" "$T/generated-sources/aapt/$f"
  fi
done
rm -rf "$R_NEW" "$ASSETS"

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$A" && pwd)/resources.apk
android_custom_package=com.telsarix.crm
PROPS
