#!/usr/bin/env bash
# Android part of the Maven build (BUILD.md items 3-5): unpacks the AARs that maven-dependency-plugin
# copied into <target>/aars/{main,test}, puts their classes on the class paths, compiles the app's and
# the AARs' resources with Debian's aapt into R classes and a resource APK, and writes Robolectric's
# test_config.properties.
set -euo pipefail
target=$1
here=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=$target/aar-unpacked

# 1. Unpack each AAR once: classes into target/classes (main) or target/test-classes (test-only).
for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    mkdir -p "$classes"
    for aar in "$target/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir=$unpacked/$scope/$name
        [ -e "$dir/.done" ] && continue
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        # aapt 1 (API 29) rejects three things in newer AAR resources; rewrite the unpacked copy.
        if [ -d "$dir/res" ]; then
            find "$dir/res" -maxdepth 1 -type d -regex '.*-v\([3-9][0-9]\|[1-9][0-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
            find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
                -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
                -e '/<attr name="android:lStar"\s*\/>/d' {} +
        fi
        touch "$dir/.done"
    done
done

# 2. One aapt run over the app's resources (first) and every AAR's, so all R ids agree.
args=(package -f -m --auto-add-overlay -M "$here/src/main/AndroidManifest.xml" -I "$framework" -S "$here/src/main/res")
packages=()
test_packages=()
for dir in "$unpacked"/main/* "$unpacked"/test/*; do
    [ -d "$dir" ] || continue
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        case $dir in
            "$unpacked"/test/*) test_packages+=("$pkg") ;;
            *) packages+=("$pkg") ;;
        esac
    fi
done
all=("${packages[@]}" "${test_packages[@]}")
rgen=$target/r-gen
rm -rf "$rgen"; mkdir -p "$rgen"
aapt "${args[@]}" -J "$rgen" --extra-packages "$(IFS=:; echo "${all[*]}")" -F "$target/resources.ap_"

# Test-only packages' R classes go to the test sources, the rest to the main sources.
rm -rf "$target/generated-sources/r" "$target/generated-test-sources/r"
mkdir -p "$target/generated-sources/r" "$target/generated-test-sources/r"
for pkg in "${test_packages[@]}"; do
    path=${pkg//./\/}
    if [[ " ${packages[*]} eu.evlerex.jalranex " != *" $pkg "* ]] && [ -d "$rgen/$path" ]; then
        mkdir -p "$target/generated-test-sources/r/$path"
        mv "$rgen/$path/R.java" "$target/generated-test-sources/r/$path/"
    fi
done
cp -r "$rgen"/. "$target/generated-sources/r/"

# 3. Robolectric's view of the app (Maven has no Android Gradle plugin to write it).
config=$target/test-classes/com/android/tools
mkdir -p "$config" "$target/assets"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_merged_resources=$here/src/main/res
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=eu.evlerex.jalranex
PROPS

# 4. Kotlin's fragments: kotlinc is handed single files, so each file is named
#    with its fragment: src/commonMain is the common fragment, the other main sources refine it.
{
    printf 'kotlin.fragmentSources='
    { find "$here/src/commonMain/kotlin" -name '*.kt' | sed 's|^|common:|'
      find "$here/src/main/java" "$here/stubs/main/kotlin" -name '*.kt' | sed 's|^|android:|'
    } | sort | paste -sd, -
} > "$target/fragments.properties"
