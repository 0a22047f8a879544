#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (target/aar/{main,test}) onto the class path and makes the R
# classes with Debian's aapt: the app's own and every library's, from one set of ids.
set -euo pipefail
target=${1:-target}
out=$target/android
stamp=$out/stamp
inputs=$( (ls -l "$target"/aar/*/ ; find src/main/AndroidManifest.xml src/main/res -type f -exec ls -l {} + 2>/dev/null || true) | md5sum)
if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$inputs" ] && [ -d "$target/classes/androidx" ]; then exit 0; fi
rm -rf "$out" "$target/generated-sources/r"
mkdir -p "$out/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unpack() { # aar, classes dir
  local aar=$1 dest=$2 name tmp
  name=$(basename "$aar" .aar)
  tmp=$out/aar/$name
  mkdir -p "$tmp"
  unzip -qo "$aar" -d "$tmp" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
  done
  rm -f "$dest/module-info.class"
  rm -rf "$tmp/libs" "$tmp/classes.jar"
  # aapt v1 reads no short <id name=".."/> in values: write it as an item.
  find "$tmp/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
}
for aar in "$target"/aar/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aar/test/*.aar; do
  [ -f "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

packages=()
resdirs=()
for d in "$out"/aar/*/; do
  [ -f "$d/AndroidManifest.xml" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && resdirs+=(-S "$d/res")
done
appres=()
[ -d src/main/res ] && appres=(-S src/main/res)
extra=$(printf '%s\n' "${packages[@]}" | grep . | sort -u | paste -sd: -)
# aapt v1 doesn't know attributes newer than its framework (android:lStar): drop each it names, then retry.
for try in $(seq 1 20); do
  if aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
      "${appres[@]}" "${resdirs[@]}" -I /usr/share/android-framework-res/framework-res.apk \
      -J "$target/generated-sources/r" --extra-packages "$extra" -F "$out/resources.ap_" 2> "$out/aapt.log"; then
    break
  fi
  attr=$(grep -o 'attribute android:[A-Za-z]*' "$out/aapt.log" | head -1 | sed 's/attribute android://')
  if [ -z "$attr" ]; then cat "$out/aapt.log" >&2; exit 1; fi
  echo "$attr" >> "$out/dropped-attrs.txt"
  grep -rl "android:$attr" "$out"/aar/*/res | xargs sed -i -E "/<item name=\"android:$attr\"[^>]*>[^<]*<\/item>/d; s/ android:$attr=\"[^\"]*\"//g; /<attr name=\"android:$attr\"[^>]*\/>/d"
done

# Robolectric finds the resources as under the Android build's includeAndroidResources.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$out/resources.ap_")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_custom_package=com.fenberex.kood.music.player
PROPS
echo "$inputs" > "$stamp"
