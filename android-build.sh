#!/usr/bin/env bash
# Called by maven-antrun-plugin. Needs: unzip, aapt (Debian 'aapt'), framework-res.apk ('android-framework-res').
#   deps       (android-deps, generate-sources) AARS OUT CLASSES PKG EXTRA_PACKAGES FRAMEWORK_RES MANIFEST APP_RES JAVAC
#              1. unzip each AAR; classes.jar + libs/*.jar -> $CLASSES
#              2. rewrite the aapt2-only syntax in AAR res that aapt 1 (v10) rejects
#              3. aapt: app res first (wins), then every AAR's res, --auto-add-overlay, against API-29 framework-res
#                 -> $OUT/resources.ap_, $OUT/R.txt, R.java for $PKG (+ full copies for $EXTRA_PACKAGES)
#              4. R.java for each AAR package with resources: its own R.txt symbols, the app's ids (as AGP does)
#              5. javac all R.java -> $CLASSES; write $CLASSES/com/android/tools/test_config.properties
#   test-aars  (app, generate-test-resources) AARS OUT CLASSES: classes of test-only AARs -> $CLASSES
set -euo pipefail
MODE=$1

unpack() { # unzip every $AARS/*.aar into $OUT/aars/<name>/, its jars into $CLASSES
  local aar d j
  rm -rf "$OUT/aars"; mkdir -p "$OUT/aars" "$CLASSES"
  for aar in "$AARS"/*.aar; do
    [ -e "$aar" ] || continue
    d="$OUT/aars/$(basename "$aar" .aar)"
    mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -q -o "$j" -d "$CLASSES"; fi
    done
    rm -f "$CLASSES/META-INF/MANIFEST.MF"
    if [ -d "$d/res" ]; then
      # <id name=x/> -> <item type="id" .../>; no format= on an android: attr inside a styleable;
      # a percentage <dimen> becomes an <item type="dimen" format="fraction">
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr [^>]*name="android:/ s# format="[^"]*"##' \
        -e 's#<dimen name="([^"]*)">([-0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
      # aapt 1 rejects a forward reference @id/x that precedes @+id/x in the same file
      find "$d/res" -name '*.xml' ! -path '*/values*/*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
  done
}

unpack
[ "$MODE" = test-aars ] && exit 0

RES_ARGS=(-S "$APP_RES")
LIBS=()
for d in "$OUT"/aars/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then LIBS+=("$d"); fi
done
GEN="$OUT/generated-sources/r"
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$MANIFEST" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK_RES" -J "$GEN" ${APP_ASSETS:+-A "$APP_ASSETS"} --output-text-symbols "$OUT" \
  ${EXTRA_PACKAGES:+--extra-packages "$EXTRA_PACKAGES"} -F "$OUT/resources.ap_"

for d in ${LIBS[@]+"${LIBS[@]}"}; do
  lp=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  f="$GEN/${lp//.//}/R.java"
  [ -e "$f" ] && continue
  mkdir -p "$(dirname "$f")"
  awk -v pkg="$lp" '
    NR == FNR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; kind[k] = $1; next }
    { k = $2 " " $3; if (!(k in val)) next
      if (!($2 in seen)) { seen[$2] = 1; order[++n] = $2 }
      body[$2] = body[$2] sprintf("    public static final %s %s = %s;\n", kind[k], $3, val[k]) }
    END { printf "package %s;\n\npublic final class R {\n", pkg
          for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
          print "}" }' "$OUT/R.txt" "$d/R.txt" > "$f"
done
find "$GEN" -name R.java > "$OUT/r-sources.txt"
"${JAVAC:-javac}" -nowarn -encoding UTF-8 -d "$CLASSES" @"$OUT/r-sources.txt"

mkdir -p "$CLASSES/com/android/tools"
cat > "$CLASSES/com/android/tools/test_config.properties" <<P
android_resource_apk=$OUT/resources.ap_
android_merged_manifest=$MANIFEST
android_custom_package=$PKG
P
echo "android-build.sh: $(( ${#RES_ARGS[@]} / 2 )) res dirs linked, $(wc -l < "$OUT/r-sources.txt") R classes"
