#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see shared android-build notes): puts the classes of
# every AAR into target/classes, makes R and the resource apk with Debian's aapt, and writes the
# Robolectric test config that points at them.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t=target; ex=$t/aar-exploded; out=$t/android
mkdir -p "$ex" "$out/r" "$t/classes" "$t/test-classes/com/android/tools"
manifest=src/main/AndroidManifest.xml
res_args=(-S src/main/res)
packages=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar); dir=$ex/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$t/classes" || true
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes" || true; done
    if [ -d "$dir/res" ]; then
      # aapt 10 knows neither the aapt2 <id name/> shorthand nor API-31 android:lStar.
      find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\s*\/>/d' {} +
    fi
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
# aapt 10 rejects string foregroundServiceType values; it gets a copy without them.
mkdir -p "$out/manifest"
sed -E 's/ android:foregroundServiceType="[^"]*"//' "$manifest" > "$out/manifest/AndroidManifest.xml"
rm -rf "$out/r"; mkdir -p "$out/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$out/manifest/AndroidManifest.xml" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_" -J "$out/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
find "$out/r" -name '*.java' > "$out/r-sources.txt"
javac -nowarn -d "$t/classes" @"$out/r-sources.txt"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/$manifest
android_resource_apk=$base/$out/resources.ap_
android_custom_package=com.veldalin
PROPS
