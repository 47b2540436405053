#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (run by exec-maven-plugin
# in generate-sources):
#  1. unpack each AAR of target/aar-files (copied there by
#     dependency:copy-dependencies) to target/aar/<name>/
#  2. merge their classes.jar (and libs/*.jar) into target/classes, which is on
#     every compile and test class path (Maven puts no AAR on a class path)
#  3. Debian's aapt (v1): R.java for the app package and for every AAR that has
#     an R.txt (--extra-packages: same ids in all of them), into
#     target/generated-sources/aapt, and the resources APK
#     target/app-resources.ap_, which Robolectric loads through
#     com/android/tools/test_config.properties (android_resource_apk).
# Usage: android-prep.sh <project.basedir> <project.build.directory> [extra:packages]
set -euo pipefail
base=$1
build=$2
fw=${AAPT_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
files=$build/aar-files
aars=$build/aar
classes=$build/classes
gen=$build/generated-sources/aapt
apk=$build/app-resources.ap_
for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "$tool not found: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$fw" ] || { echo "$fw not found: apt-get install android-framework-res" >&2; exit 1; }

# 1 + 2
mkdir -p "$aars" "$classes"
if [ -d "$files" ]; then
  for f in "$files"/*.aar; do
    [ -e "$f" ] || continue
    name=$(basename "$f" .aar)
    d=$aars/$name
    [ "$d/.done" -nt "$f" ] && continue
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$f" -d "$d" -x 'lint.jar' 'inspector.jar' 'annotations.zip' 'jni/*' 'assets/*' 'prefab/*' 2>/dev/null || true
    if [ -d "$d/res" ]; then
      # aapt v1 does not know aapt2's shorthand <id name="x"/>: rewrite as <item type="id" .../>
      # Debian's framework-res.apk is API 29: drop uses of newer android: attrs
      # (androidx.core's ColorStateListItem names android:lStar, API 31), so the
      # R field ColorStateListItem_android_lStar is absent.
      find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:(lStar)"[[:space:]]*\/>/d' {} +
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && { unzip -q -n "$j" -d "$classes" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true; }
    done
    touch "$d/.done"
  done
fi

# 3
res_args=(-S "$base/src/main/res")
extra=()
[ -n "${3:-}" ] && IFS=: read -r -a extra <<< "$3"   # more packages of our own that want an R
for d in "$aars"/*/; do
  d=${d%/}
  [ -e "$d" ] || continue
  [ -s "$d/R.txt" ] || continue    # only AARs whose code uses its R class need one
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  extra+=("$pkg")
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
done
asset_args=()
[ -d "$base/src/main/assets" ] && asset_args=(-A "$base/src/main/assets")
rm -rf "$gen"; mkdir -p "$gen"
extra_args=()
[ ${#extra[@]} -gt 0 ] && extra_args=(--extra-packages "$(IFS=:; echo "${extra[*]}")")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -I "$fw" \
  "${asset_args[@]}" \
  -J "$gen" \
  "${extra_args[@]}" \
  -F "$apk"
echo "android-prep: R.java for the manifest package + ${#extra[@]} extra packages, $((${#res_args[@]}/2)) res dirs -> $apk"
