#!/bin/sh
# Resource, asset, JNI and stand-in key step, run by exec-maven-plugin in generate-sources.
# usage: build-res.sh <project.basedir> <project.build.directory> <stand-in key store password>
set -eu
BASE=$1
OUT=$2
PASS=$3
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
GEN=$OUT/generated-sources/aapt
WORK=$OUT/aapt
rm -rf "$GEN" "$WORK"
mkdir -p "$GEN" "$WORK/assets" "$WORK/dummy"

# 1. plain assets (png, zip, config.json ...) are copied verbatim
cp -R "$BASE/src/main/assets/." "$WORK/assets/"

# 2. src/main/asset-res/<module>/{layout,drawable}/x.xml -> compiled binary XML in
#    assets/25game/<module>/x.xml, which the modules' loaders open with openXmlResourceParser
cat > "$WORK/dummy/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.norvinor.assetxml"/>
XML
for dir in "$BASE"/src/main/asset-res/*/; do
  [ -d "$dir" ] || continue
  mod=$(basename "$dir")
  aapt package -f -M "$WORK/dummy/AndroidManifest.xml" -S "$dir" -I "$FW" -F "$WORK/$mod.ap_"
  mkdir -p "$WORK/x/$mod" "$WORK/assets/25game/$mod"
  unzip -q -o "$WORK/$mod.ap_" 'res/*' -d "$WORK/x/$mod"
  # aapt may add API-versioned copies (layout-v17 ...); the plain folders serve every version
  for f in "$WORK/x/$mod"/res/*/*.xml; do
    case "$(basename "$(dirname "$f")")" in *-*) ;; *) cp "$f" "$WORK/assets/25game/$mod/";; esac
  done
done

# 3. R for com.norvinor and its archive and realname packages, and the resource apk
#    (manifest, resources.arsc, res/, assets/) that Robolectric reads
aapt package -f -m -J "$GEN" -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" \
  -A "$WORK/assets" -I "$FW" --extra-packages com.norvinor.archive:com.norvinor.realname \
  -F "$OUT/resources.ap_"

# 4. the game's native library stand-ins
mkdir -p "$OUT/native"
for c in "$BASE"/stubs/native/*.c; do
  [ -e "$c" ] || continue
  gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$OUT/native/lib$(basename "$c" .c).so" "$c"
done

# 5. classes.jar of the .aar test dependencies -> one class folder
rm -rf "$OUT/aar-classes"
mkdir -p "$OUT/aar-classes"
for a in "$OUT"/aar/*.aar; do
  [ -e "$a" ] || continue
  unzip -p "$a" classes.jar > "$WORK/aar-classes.jar"
  unzip -q -o "$WORK/aar-classes.jar" -d "$OUT/aar-classes"
done

# 6. the box server stand-in's TLS key, for both host names it serves
if [ ! -f "$OUT/stub-server.p12" ]; then
  "$JAVA_HOME/bin/keytool" -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -alias stub -dname CN=search.market.example \
    -ext SAN=dns:search.market.example,dns:fanyi-api.baidu.com \
    -keystore "$OUT/stub-server.p12" -storepass "$PASS" -keypass "$PASS" >/dev/null 2>&1
fi
