#!/usr/bin/env bash
# Build step run by the pom (generate-sources): unpacks the AndroidX AARs that Maven copied into
# target/aar and target/test-aar, puts their classes on the class path, and links the app's
# resources with theirs through Debian's aapt into R (target/generated-sources/r) and
# target/resources.ap_, which Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$1
res=() pkgs=()
for aar in "$t"/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d"
    unzip -qo "$aar" -d "$d"
    unzip -qo "$d/classes.jar" -d "$t/classes"
    # res/*-v3x use API 31+ attributes that Debian's framework-res (API 29) lacks.
    rm -rf "$d"/res/*-v3[0-9]
    [ -d "$d/res" ] || continue
    # aapt v1 rejects <id name="x"/>.
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for aar in "$t"/test-aar/*.aar; do
    unzip -qo -d "$t/test-aar" "$aar" classes.jar
    unzip -qo "$t/test-aar/classes.jar" -d "$t/test-classes"
done
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"
