#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path
# (target/classes), compiles the app's and the libraries' resources with Debian's aapt into
# target/resources.ap_, generates the libraries' R classes and writes Robolectric's test config.
# Usage: android-resources.sh <project dir> <framework-res.apk>
set -euo pipefail
base="$1"; framework="$2"
target="$base/target"; aars="$target/aars"; gen="$target/generated-sources/r"
mkdir -p "$target/classes" "$gen" "$target/test-classes/com/android/tools"

for aar in "$aars"/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -oq "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -oq "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -oq "$jar" -d "$target/classes" -x 'META-INF/*'; done
    if [ -d "$dir/res" ]; then
        # Three things in these libraries' resources that aapt v1 rejects.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
            -e 's/<id name=/<item type="id" name=/g' {} +
        find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
    fi
done

# The first -S that holds a resource wins: the app first, then each library before those it uses.
order="material constraintlayout appcompat appcompat-resources viewpager2 recyclerview coordinatorlayout
drawerlayout fragment activity transition dynamicanimation vectordrawable-animated vectordrawable
cardview viewpager customview core loader lifecycle-viewmodel-savedstate lifecycle-viewmodel
lifecycle-runtime savedstate annotation-experimental"
res_args=(-S "$base/src/main/res")
packages=()
for lib in $order; do
    [ -d "$aars/$lib/res" ] && res_args+=(-S "$aars/$lib/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aars/$lib/AndroidManifest.xml" | head -1)
    # androidx.recyclerview keeps its committed R class.
    if [ -s "$aars/$lib/R.txt" ] && [ "$pkg" != androidx.recyclerview ]; then packages+=("$pkg"); fi
done

rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    "${res_args[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$gen" -F "$target/resources.ap_"
# The app's R and recyclerview's R are committed with their ids; aapt's copies go.
rm -f "$gen/com/evvenix/android/pos/R.java" "$gen/androidx/recyclerview/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.evvenix.android.pos
EOF
