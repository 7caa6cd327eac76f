#!/usr/bin/env bash
# Puts the AARs' classes on the class path and has Debian's aapt make every R and the resource APK.
# Run by Maven in generate-sources, after dependency:copy-dependencies has copied the AARs to target/aars/.
set -euo pipefail
capacitor=$1
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
# the project's packages that use a bare R beside the application's own
own_packages="com.calnovo.mediasession:com.lanrelor.exoplayerradio"

mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/aar-res
unpack() { # aar, folder for its classes
  local aar=$1 classes=$2 name dir
  name=$(basename "$aar" .aar)
  dir=$t/aar-unpacked/$name
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
  rm -f "$classes/module-info.class"
  echo "$dir"
}

res_args=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android:$own_packages
for aar in $t/aars/main/*.aar; do
  dir=$(unpack "$aar" $t/classes)
  if [ -d "$dir/res" ]; then
    # aapt v1 reads no short <id name="x"/> of aapt2
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
  fi
done
for aar in $t/aars/test/*.aar; do
  [ -f "$t/aars/main/$(basename "$aar")" ] || unpack "$aar" $t/test-classes > /dev/null
done

assets_args=(-A "$capacitor/assets")
[ -d src/main/assets ] && assets_args=(-A src/main/assets "${assets_args[@]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $framework \
  "${res_args[@]}" "${assets_args[@]}" --extra-packages "$packages" \
  -J $t/generated-sources/r -F $t/app.ap_
