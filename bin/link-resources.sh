#!/usr/bin/env bash
# Does for this Maven build what Android's build does with the unpacked aars: puts each aar's
# classes.jar into the build, compiles each aar's res/ and the app's res/ with aapt2, and links
# them once into an apk with an R class for every library package. The app's own R is
# src/main/java/ru/jalrora/android/R.java, whose ids src/main/res/values/public.xml pins.
# Usage: link-resources.sh TARGET_DIR (run from the project's folder).
set -euo pipefail
target=$1
app=$(pwd)
out=$target/aapt
rm -rf "$out" "$target/generated-sources/aapt"
mkdir -p "$out/flat" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/aapt"

# unpack AAR CLASSES: unzips AAR into $out/NAME and its classes.jar, where there is one, into CLASSES.
unpack() {
  local dir
  dir=$out/$(basename "$1" .aar)
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$1")
  if [ -f "$dir/classes.jar" ]; then (cd "$2" && jar xf "$dir/classes.jar"); fi
}
for file in "$target"/test-aar/*.aar; do unpack "$file" "$target/test-classes"; done
overlays=()
packages=()
for file in "$target"/aar/*.aar; do
  name=$(basename "$file" .aar)
  aar=$out/$name
  unpack "$file" "$target/classes"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  [ -d "$aar/res" ] || continue
  # Debian's framework-res predates android:lStar (API 31).
  find "$aar/res" -name '*.xml' -exec sed -i '/android:lStar/d' {} +
  aapt2 compile --dir "$aar/res" -o "$out/flat/$name.zip"
  overlays+=(-R "$out/flat/$name.zip")
done
aapt2 compile --dir "$app/src/main/res" -o "$out/flat/app.zip"

# The app's resources are linked last, so they win over a library's of the same name.
aapt2 link -o "$out/app.apk" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --manifest "$app/src/main/AndroidManifest.xml" \
  --auto-add-overlay "${overlays[@]}" -R "$out/flat/app.zip" \
  --java "$target/generated-sources/aapt" \
  --custom-package androidx.core \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | grep -vx androidx.core | sort -u | paste -sd:)"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$app/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$out" && pwd)/app.apk
android_custom_package=ru.jalrora.android
EOF
