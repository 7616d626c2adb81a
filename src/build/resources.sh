#!/bin/bash
# Unpacks the AARs of target/aar, puts their classes in target/classes and runs
# Debian's aapt over the app's and the AARs' resources (R classes and the .ap_).
# Arguments: aar dir, classes dir, R source dir, resource file (.ap_) to write, framework-res.apk
set -e
aar_dir="$1"; classes="$2"; r_dir="$3"; res_apk="$4"; framework="$5"
res=""
pkgs="com.velrilio.adscope"
for a in "$aar_dir"/*.aar; do
    d="${a%.aar}"
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$classes" -x 'META-INF/*'; fi
    if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$p" ]; then pkgs="$pkgs:$p"; fi
done
assets=""
if [ -d src/main/assets ]; then assets="-A src/main/assets"; fi
aapt package -f -m --auto-add-overlay -I "$framework" -M src/main/AndroidManifest.xml \
    -S src/main/res $res $assets --extra-packages "$pkgs" -J "$r_dir" -F "$res_apk"
