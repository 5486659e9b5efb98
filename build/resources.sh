#!/usr/bin/env bash
# Build step (generate-sources): puts the AARs' classes on the class path (target/classes), has
# Debian's aapt make R for the app and every library package and the resource apk, and writes the
# test_config.properties through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/aar-res" "$t/generated-sources/r" "$t/assets" "$t/generated-test-config/com/android/tools"

unpack=yes
if cmp -s "$t/aars.txt" "$t/classes/.aars"; then unpack=no; fi
res_dirs=()
packages=()
i=0
for aar in $(tr ':' ' ' < "$t/aars.txt"); do
  i=$((i + 1))
  d=$t/aar-res/$i
  mkdir -p "$d"
  unzip -qqo "$aar" -d "$d"
  if [ $unpack = yes ]; then
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qqo "$jar" -d "$t/classes" -x 'META-INF/*'; fi
    done
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
  if [ -n "$(find "$d/res" -type f 2>/dev/null | head -n 1)" ]; then
    # aapt v1 reads older resource forms only: mend the copies.
    find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
    find "$d/res" -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
      s{<attr name="android:lStar"\s*/>}{<attr format="float" name="android_lStar"/>}g;
      s{\s+android:lStar="[^"]*"}{}g;
      s{<id name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g;
      s{<dimen name="([^"]*)">([^<]*%)</dimen>}{<item type="dimen" name="$1">$2</item>}g;
      s{(<attr name="android:[^"]*")\s+format="[^"]*"}{$1}g;
      s{(<attr)\s+format="[^"]*"(\s+name="android:[^"]*")}{$1$2}g;
      s{="\@id/}{="\@+id/}g;'
    res_dirs+=(-S "$d/res")
  fi
done
cp "$t/aars.txt" "$t/classes/.aars"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" -I "$framework" \
  -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"

cat > "$t/generated-test-config/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.cyvoza.app
EOF
