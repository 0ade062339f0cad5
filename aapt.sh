#!/bin/bash
# Unpacks the AAR dependencies (classes onto the class path, res/ to aapt) and makes R with aapt.
set -e
cd "$(dirname "$0")"
out=target
aars=$out/aars
mkdir -p $out/classes $out/test-classes $out/generated-sources/r
res=(-S src/main/res)
packages=com.lk.xtrader
for aar in $aars/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  # androidx.test belongs to the tests alone
  case $(basename "$aar") in androidx.test*) classes=$out/test-classes ;; *) classes=$out/classes ;; esac
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$classes"; fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf $out/classes/META-INF $out/test-classes/META-INF
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $out/generated-sources/r \
  --extra-packages "$packages" -F $out/resources.ap_
