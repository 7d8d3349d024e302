#!/usr/bin/env bash
# Run by the build (pom.xml, generate-sources), after the dependency plugin has listed every AAR in
# target/aars.txt. Maven puts no AAR on a class path, so each is unpacked into target/aar and its
# classes.jar into target/aar-classes, which the compiler and surefire are given. Debian's aapt
# then compiles the app's res with the AARs' res into target/app.ap_, the resource table that
# Robolectric reads, and writes R for the app and for each AAR package whose code reads its R
# (the project holds the others).
set -eu
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar" "$t/aar-classes" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/aar-classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(-S src/main/res)
packages=()
for aar in $(tr : ' ' < "$t/aars.txt"); do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -q "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d "$t/aar-classes"
  if [ -d "$d/res" ]; then
    # Debian's aapt does not take the <id name="..."/> shorthand.
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|'
    res+=(-S "$d/res")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  if [ ! -f "src/main/java/${package//.//}/R.java" ] \
      && [ "$(unzip -p "$d/classes.jar" | grep -caF "${package//.//}/R\$")" != 0 ]; then
    packages+=("$package")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$t/app.ap_" -m -J "$t/generated-sources/r" --extra-packages "$extra"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/app.ap_
android_custom_package=cz.obrirel.seznam
PROPERTIES
