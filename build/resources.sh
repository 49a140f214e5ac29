#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that the dependency plugin copied,
# puts their classes on the compile and test class paths, and makes R for lksd.BART and the
# libraries with Debian's aapt.
set -euo pipefail
cd "${1:-target}"
rm -rf aar generated-sources/r && mkdir -p aar/app aar/test classes test-classes generated-sources/r
res=(); pkgs=()
for kind in app test; do
  dest=classes; [ $kind = test ] && dest=test-classes
  for a in aars/$kind/*.aar; do
    [ -e "$a" ] || continue
    d=aar/$kind/$(basename "$a" .aar)
    mkdir -p "$d" && unzip -qo "$a" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip -qo "$j" -d "$dest" -x 'META-INF/*'
    done
    [ $kind = app ] || continue
    if [ -d "$d/res" ]; then
      # aapt v1 does not read <id name="..."/>
      { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g'
      res+=(-S "../$d/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
mkdir -p aapt && cd aapt
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M ../../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S ../../src/main/res "${res[@]}" -A ../../src/main/assets \
  -J ../generated-sources/r -F ../resources.ap_ --extra-packages "$extra"
cd ..
mkdir -p test-classes/com/android/tools
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$(cd .. && pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/resources.ap_
android_custom_package=lksd.BART
PROPS
