#!/bin/bash
# Makes R.java for the app and for every AAR that has resources, the resource APK that Robolectric
# reads, and Robolectric's test_config.properties; puts each AAR's classes.jar into the classes folder.
# Called by the pom: aapt.sh <project dir> <build dir>
set -e
base="$1"; out="$2"
aars="$out/aars"; gen="$out/generated-sources/r"
mkdir -p "$gen" "$out/classes" "$out/test-classes/com/android/tools"
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }
unpack() { # unpack() <aar> <classes folder>: the AAR into a folder beside it, its classes.jar into the classes folder
  local dir="${1%.aar}"
  [ "$dir/AndroidManifest.xml" -nt "$1" ] || { rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$1" -d "$dir"; }
  if [ -f "$dir/classes.jar" ]; then (cd "$2" && unzip -qo "$dir/classes.jar" -x 'META-INF/*' 2>/dev/null || true); fi
}
for aar in "$out"/test-aars/*.aar; do
  [ -f "$aars/$(basename "$aar")" ] || unpack "$aar" "$out/test-classes"
done
res=(); pkgs=()
for aar in "$aars"/*.aar; do
  unpack "$aar" "$out/classes"; dir="${aar%.aar}"
  if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
appres=(); [ -d "$base/src/main/res" ] && appres=(-S "$base/src/main/res")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
  "${appres[@]}" "${res[@]}" "${assets[@]}" -I "$framework" --extra-packages "$extra" \
  -0 mp4 -0 ogg -0 wav -0 mp3 -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.syterix.guangmingyingyuan
PROPS
