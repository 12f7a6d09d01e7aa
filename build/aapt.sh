#!/usr/bin/env bash
# Unpacks the AARs that copy-dependencies put in target/aars: the classes of each (classes.jar and
# libs/*.jar) go to target/aar-classes and target/classes, and Debian's aapt makes R for the app and
# for each AAR's own package (--extra-packages) into target/generated-sources/r and links
# target/resources.ap_, which Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/aar-classes $t/generated-sources/r
mkdir -p $t/aar $t/aar-classes $t/classes $t/generated-sources/r
res=(); pkgs=()
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  mkdir -p "$d"
  unzip -q -o "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d $t/aar-classes; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf $t/aar-classes/META-INF
cp -R $t/aar-classes/. $t/classes/
app_res=()
if [ -d src/main/res ]; then app_res=(-S src/main/res); fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${app_res[@]}" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -A src/main/assets -F $t/resources.ap_
# The program holds its own com.torvilor.android.Manifest (the permission names); aapt's copy goes.
rm -f $t/generated-sources/r/com/torvilor/android/Manifest.java
