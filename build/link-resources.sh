#!/usr/bin/env bash
# Does for this Maven build what the Android Gradle plugin does for an app: puts each AAR's
# classes on the class path, links the app's, Capacitor's and the AARs' resources with aapt into
# one resources apk with an R class per package, and merges the assets.
# Usage: link-resources.sh <target dir> <capacitor src/main dir>
set -euo pipefail
target=$1
capacitor=$2
app=$(cd "$(dirname "$0")/.." && pwd)/src/main
aars=$target/aars

mkdir -p "$target/classes" "$target/generated-sources/r" "$target/merged-assets"
res_args=(-S "$app/res" -S "$capacitor/res")
packages=com.getcapacitor.android
for file in "$aars"/*.aar; do
  aar=${file%.aar}/
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  if [ -d "$aar"res ]; then
    # aapt of Android 10 knows only the <item type="id"> form of an id.
    find "$aar"res -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' {} +
    res_args+=(-S "${aar}res")
  fi
  package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$aar"AndroidManifest.xml | head -1)
  [ -n "$package" ] && packages=$packages:$package
  [ -d "$aar"assets ] && cp -r "$aar"assets/. "$target/merged-assets/"
done
cp -r "$capacitor/assets/." "$target/merged-assets/"
cp -r "$app/assets/." "$target/merged-assets/"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$app/AndroidManifest.xml" -I "$target/android-all-14.jar" "${res_args[@]}" \
  --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.ap_"
# src/main/java/com/renmenia/app/R.java is the app's R; public.xml pins the table to it.
rm -f "$target/generated-sources/r/com/renmenia/app/R.java"
