#!/usr/bin/env bash
# Etape de build appelee par pom.xml (generate-sources) :
# - deballe les AAR copies par maven-dependency-plugin (classes.jar -> target/classes ou target/test-classes)
# - lie les ressources de l'appli, de Capacitor et des AAR avec l'aapt de Debian (target/gestrapport.ap_)
# - genere les classes R de Capacitor et des AAR (le R de l'appli reste src/main/java/.../R.java)
set -euo pipefail
cd "$(dirname "$0")"
CAP=$1
T=target
rm -rf $T/aar-unpacked $T/aar-res $T/generated-sources/r
mkdir -p $T/aar-res $T/generated-sources/r $T/classes $T/test-classes
res=()
extra=com.getcapacitor.android
for aar in $T/aar/*.aar $T/aar-test/*.aar; do
    n=$(basename "$aar" .aar)
    d=$T/aar-unpacked/$n
    mkdir -p $d
    unzip -q -o "$aar" -d $d
    out=$T/classes
    [[ $aar == $T/aar-test/* ]] && out=$T/test-classes
    [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $out -x 'META-INF/*'
    if [ -d $d/res ]; then
        cp -r $d/res $T/aar-res/$n
        res+=(-S $T/aar-res/$n)
    fi
    if [ -s $d/R.txt ]; then
        extra+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
    fi
done
# aapt 1 refuse <id name="x"/> et android:lStar (framework-res est l'API 29)
find $T/aar-res -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res -S "$CAP/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -A src/main/assets -A "$CAP/assets" \
    -J $T/generated-sources/r -F $T/gestrapport.ap_ \
    --extra-packages "$extra"
rm $T/generated-sources/r/fr/zallenex/gestrapport/R.java
