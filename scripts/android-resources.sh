#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes go to target/classes, so that
# they are on every class path, and Debian's aapt builds R for the app and every library, and the
# binary resources that Robolectric loads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar" "$T/generated-sources/r" "$T/generated-res"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/generated-res/values"
res=()
packages=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -qo "$jar" -d "$T/classes" || [ $? -eq 11 ]
    done
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    if [ "$name" = androidx.core.core ]; then
        # Its resources clash with support-compat's: only its ids are declared.
        { echo '<resources>'
          awk '$2 == "id" { print "    <item type=\"id\" name=\"" $3 "\"/>" }' "$dir/R.txt"
          echo '</resources>'; } > "$T/generated-res/values/androidx-core-ids.xml"
        continue
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -S "$T/generated-res" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"
