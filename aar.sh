#!/bin/bash
# Called by pom.xml: puts each AAR's classes on the class path and links all resources with Debian's aapt2.
set -euo pipefail
T=target FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/res && mkdir -p $T/aar-x $T/res/flat $T/res/gen $T/classes $T/test-classes
for aar in $T/aar/*/*.aar; do   # aar/compile/*.aar -> classes, aar/test/*.aar -> test-classes
  x=$T/aar-x/$(basename "$aar" .aar); dest=$T/classes
  [[ $aar == $T/aar/test/* ]] && dest=$T/test-classes
  unzip -qo "$aar" classes.jar 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$x" 2>/dev/null || true
  for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
done
# API-29 framework-res lacks newer android: attrs (androidx.core declares android:lStar, API 31): drop those <attr/> lines.
aapt2 dump resources $FW | sed -n 's/^ *resource 0x[0-9a-f]* attr\/\([A-Za-z0-9_]*\).*/\1/p' | sort -u > $T/res/fw-attrs
[ -s $T/res/fw-attrs ] || { echo "no attrs read from $FW" >&2; exit 1; }
{ grep -rhoE '<attr name="android:\w+"/>' $T/aar-x/*/res || true; } | sed 's/.*://; s/".*//' | sort -u | comm -23 - $T/res/fw-attrs > $T/res/dropped-attrs
while read -r a; do grep -rlZ "<attr name=\"android:$a\"/>" $T/aar-x/*/res | xargs -0 sed -i "/<attr name=\"android:$a\"\/>/d"; done < $T/res/dropped-attrs
pkgs=() flats=()
for x in $T/aar-x/*; do
  [ -n "$(ls -A "$x/res" 2>/dev/null)" ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  aapt2 compile --dir "$x/res" -o "$T/res/flat/${x##*/}.zip"
  flats+=(-R "$T/res/flat/${x##*/}.zip")
done
aapt2 compile --dir src/main/res -o $T/res/flat/app.zip
# test-only manifest: adds what ui-test-manifest adds in a Gradle debug build, so createComposeRule() can start ComponentActivity
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/></application>#' \
  src/main/AndroidManifest.xml > $T/res/AndroidManifest.xml
# one resource table: app + every library (overlays, app last); R for the app and for each library package
aapt2 link -I $FW --manifest $T/res/AndroidManifest.xml -A src/main/assets -o $T/res/app.apk --java $T/res/gen --non-final-ids \
  --auto-add-overlay --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" "${flats[@]}" -R $T/res/flat/app.zip
javac -nowarn -d $T/classes $(find $T/res/gen -name R.java)
mkdir -p $T/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' "$PWD/$T/res/app.apk" \
  "$PWD/$T/res/AndroidManifest.xml" com.example.hyperautoresponder > $T/test-classes/com/android/tools/test_config.properties
