#!/usr/bin/env bash
# Android resource step: unpacks the AAR dependencies (classes onto the class path, res for aapt),
# links the app's resources with theirs into the resource APK that Robolectric reads, and
# generates the R classes of the library packages.
set -euo pipefail
target=$1
root=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=$target/aar-unpacked
generated=$target/generated-sources/aapt
rm -rf "$unpacked" "$generated"
mkdir -p "$unpacked" "$generated" "$target/classes" "$target/test-classes/com/android/tools"
args=()
packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$unpacked/$name
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # This aapt lacks android:lStar (API 31) and the short <id name="x"/> form.
    grep -rl 'android:lStar' "$dir/res" | xargs -r sed -i '/android:lStar/d' || true
    grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' || true
    args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" \
  --extra-packages "$extra" -I "$framework" \
  -F "$target/resources.ap_" -J "$generated"
# The same app at build 17, unsigned: the stub update server serves it once stubs/server/tls.sh signs it.
aapt package -f --auto-add-overlay --version-code 17 --version-name 1.0.0-preview.17 --replace-version \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" -I "$framework" \
  -F "$target/stub-update.apk"
# The first commit's own R classes stay the ones compiled.
rm -f "$generated/com/bradavio/drmx/universalplayer/R.java" "$generated/androidx/recyclerview/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.bradavio.drmx.universalplayer
PROPS
