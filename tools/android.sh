#!/usr/bin/env bash
# Android resource step; Maven runs it (exec-maven-plugin, phase generate-sources):
#   tools/android.sh <basedir> <build dir> <R package>
# In:  <build>/aar/{compile,runtime,test}/*.aar   (maven-dependency-plugin copy-dependencies)
#      src/main/AndroidManifest.xml, src/main/res, src/main/assets
# Out: AAR classes.jar (+ libs/*.jar) unpacked into <build>/classes (test-scope AARs: <build>/test-classes)
#      <build>/generated-sources/r/**/R.java   app R + one R per AAR that has resources
#      <build>/app.ap_                          binary resources + assets (aapt package -F)
#      <build>/test-classes/com/android/tools/test_config.properties   (read by Robolectric)
set -euo pipefail
shopt -s nullglob
base=$1 out=$2 pkg=$3
fw=/usr/share/android-framework-res/framework-res.apk   # API 29; aapt can't read android-all's arsc

if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$fw" ]; then
  echo "android.sh: apt-get install aapt android-framework-res unzip" >&2
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi

rm -rf "$out/aar-x" "$out/generated-sources/r"
mkdir -p "$out/aar-x" "$out/generated-sources/r" "$out/classes" "$out/test-classes/com/android/tools"
res=() assets=() pkgs=()
for aar in "$out"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  d="$out/aar-x/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  classes="$out/classes"; [ "$scope" = test ] && classes="$out/test-classes"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
  done
  rm -f "$classes/META-INF/MANIFEST.MF"
  [ "$scope" = test ] && continue
  if [ -d "$d/res" ]; then
    # aapt (v1) lacks aapt2's <id name=".."/> shorthand and API 30+ framework attrs (core >= 1.7 uses android:lStar)
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -n "$(ls -A "$d/assets" 2>/dev/null)" ]; then assets+=(-A "$d/assets"); fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets" "${assets[@]}"); fi

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -I "$fw" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
  --custom-package "$pkg" ${extra:+--extra-packages "$extra"} \
  -J "$out/generated-sources/r" -F "$out/app.ap_"

rm -rf "$out/aar"   # copy-dependencies refills it next build: no stale AAR versions

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/app.ap_
android_custom_package=$pkg
PROPS
