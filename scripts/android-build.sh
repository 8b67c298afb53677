#!/usr/bin/env bash
# Android steps of the Maven build (run by exec-maven-plugin in generate-sources):
# puts the unpacked AARs' classes on the class path, links the app's resources with theirs through
# Debian's aapt (R for the app and for each library that has resources), and tells Robolectric
# where the compiled resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools $T/native
rm -rf $T/assets && cp -r src/main/assets $T/assets

res_args=()
packages=()
for file in $T/aar/*.aar; do
    aar=${file%.aar}/
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
    done
    [ -d "$aar"assets ] && cp -r "$aar"assets/. $T/assets/
    if [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ]; then
        res_args+=(-S "$aar"res)
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A $T/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=com.cam.scanner
PROPS

# Native libraries: OpenCV's for this machine's architecture under the name the code loads, and
# the scanner library's stand-in.
case "$(uname -m)" in
    x86_64) arch=x86_64 ;;
    aarch64|arm64) arch=ARMv8 ;;
    *) echo "no OpenCV native library for $(uname -m)" >&2; exit 1 ;;
esac
unzip -p $T/opencv/opencv.jar "nu/pattern/opencv/linux/$arch/libopencv_java490.so" > $T/native/libopencv_java3.so
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" stubs/native/scanner.c -o $T/native/libScanner.so
