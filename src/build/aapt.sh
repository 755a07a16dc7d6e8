#!/bin/sh
# Makes R (and the resource table Robolectric reads) from the app's resources and those of its AARs.
# Arguments: project folder, folder of unpacked AARs, build folder, framework-res.apk.
set -e
base=$1; aars=$2; out=$3; framework=$4
res=""; packages=""
for d in "$aars"/*/; do
    [ -f "$d/AndroidManifest.xml" ] || continue
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ -n "$p" ] && packages="${packages:+$packages:}$p"
    [ -d "$d/res" ] && res="$res -S $d/res"
done
# The assets go into the resource table too: Robolectric reads an app's assets from there
# (aapt keeps audio files such as .wav uncompressed, so they can be opened with openFd).
assets=""
[ -d "$base/src/main/assets" ] && assets="-A $base/src/main/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res $assets \
    -I "$framework" --extra-packages "$packages" \
    -J "$out/generated-sources/r" -F "$out/res/resources.ap_"
