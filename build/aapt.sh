#!/usr/bin/env bash
# Makes R and the resource APK with Debian's aapt from the app's res and every library's res.
# Usage: aapt.sh TARGET_DIR (the AARs are already unpacked under TARGET_DIR/aar/libs).
set -euo pipefail
target=$1
project=$(cd "$(dirname "$0")/.." && pwd)
resdirs=()
packages=()
rm -rf "$target/libres"
mkdir -p "$target/libres"
for lib in "$target"/aar/libs/*/; do
    name=$(basename "$lib")
    if [ -n "$(ls -A "$lib/res" 2>/dev/null)" ]; then
        cp -r "$lib/res" "$target/libres/$name"
        resdirs+=(-S "$target/libres/$name")
    fi
    if [ -s "$lib/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)")
    fi
done
# aapt is version 1 and its framework is API 29: it knows neither <id name=.../> nor the attr
# android:lStar (API 31).
find "$target/libres" -name '*.xml' -exec sed -i \
    -e 's/<id name=/<item type="id" name=/g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$project/src/main/AndroidManifest.xml" \
    -S "$project/src/main/res" "${resdirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/app-res.apk"
