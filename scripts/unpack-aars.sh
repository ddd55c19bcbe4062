#!/usr/bin/env bash
# Makes the AAR dependencies usable by kotlinc and surefire, and builds the
# Android resources with Debian's aapt. Run by exec-maven-plugin in generate-resources,
# after maven-dependency-plugin has listed the AARs in target/aars-{main,test}.txt.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
ROOT=$PWD T=$PWD/target W=$PWD/target/aar PKG=com.valvolia.mediadownloader
FW=/usr/share/android-framework-res/framework-res.apk

# Nothing to do when neither the dependencies nor the app's resources changed.
if [ -f "$W/stamp" ] && [ -f "$T/classes/${PKG//.//}/R.class" ] &&
   [ -z "$(find pom.xml "$0" src/main/AndroidManifest.xml src/main/res -newer "$W/stamp" | head -1)" ]; then
  echo "AARs and resources up to date"; exit 0
fi
rm -rf "$W" "$T/classes/META-INF" "$T/test-classes/META-INF"
mkdir -p "$W/gen" "$T/classes/META-INF" "$T/test-classes/META-INF" "$T/test-classes/com/android/tools"

aars() { tr ':' '\n' < "$1" | grep '\.aar$' | sort -u || true; }
aars "$T/aars-main.txt" > "$W/main.list"
aars "$T/aars-test.txt" | comm -23 - "$W/main.list" > "$W/test.list"

uz() { unzip -qo "$@" 2> >(grep -v '^caution: excluded' >&2) || [ $? = 11 ]; }  # 11: nothing to exclude
# unpack LIST DEST KIND: every AAR in LIST goes to target/aar/x/KIND-<group end>-<file name>; its
# classes.jar and libs/*.jar into the class folder DEST, each kotlin_module under its own name,
# META-INF/services files concatenated.
unpack() {
  while read -r aar; do
    n=$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")-$(basename "$aar" .aar); x=$W/x/$3-$n
    mkdir -p "$x"; uz "$aar" -d "$x" -x 'jni/*'
    for j in "$x/classes.jar" "$x"/libs/*.jar; do
      [ -f "$j" ] || continue
      uz "$j" -d "$2" -x 'META-INF/*'
      rm -rf "$W/meta"; uz "$j" 'META-INF/*.kotlin_module' 'META-INF/services/*' -d "$W/meta" 2>/dev/null
      for k in "$W"/meta/META-INF/*.kotlin_module; do cp "$k" "$2/META-INF/$n.$(basename "$j" .jar).$(basename "$k")"; done
      for s in "$W"/meta/META-INF/services/*; do
        mkdir -p "$2/META-INF/services"; { cat "$s"; echo; } >> "$2/META-INF/services/$(basename "$s")"
      done
    done
  done < "$1"
}
unpack "$W/main.list" "$T/classes" main
unpack "$W/test.list" "$T/test-classes" test

# aapt v1 rejects what framework-res.apk (API 29) does not define and aapt2's <id name/>: fix the copies.
ATTRS=$(aapt dump resources "$FW" | sed -n 's/.*spec resource .* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | paste -sd' ')
export ATTRS
find "$W/x" -path '*/res/*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
  BEGIN { %ok = map { $_ => 1 } split / /, $ENV{ATTRS} }
  s{\s+android:(\w+)="[^"]*"}{$ok{$1} ? $& : ""}ge;
  s{\s*<item name="android:(\w+)"[^>]*>.*?</item>}{$ok{$1} ? $& : ""}gse;
  s{\s*<attr name="android:(\w+)"\s*/>}{$ok{$1} ? $& : ""}ge;
  s{<id name="([^"]+)"\s*/>}{<item name="$1" type="id"/>}g;'

# The manifest compiled into resources.ap_ (Robolectric resolves activities from it): the app's
# plus the <application> entries of the test-only AARs (ui-test-manifest's ComponentActivity).
perl -0e '$m = do { local @ARGV = shift; <> }; for (@ARGV) { open F, $_; $t = <F>;
    $add .= $1 if $t =~ m{<application\b[^>]*(?<!/)>(.*?)</application>}s }
    $m =~ s{</application>}{$add</application>}; print $m' \
  src/main/AndroidManifest.xml "$W"/x/test-*/AndroidManifest.xml > "$W/AndroidManifest.xml"

res=() pkgs=()
for x in "$W"/x/*; do
  [ -d "$x/res" ] && res+=(-S "$x/res")
  [ -f "$x/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx "$PKG" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id -M "$W/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -I "$FW" -J "$W/gen" --extra-packages "$extra" -F "$W/resources.ap_"
find "$W/gen" -name R.java -print0 | xargs -0 javac -nowarn -encoding UTF-8 -d "$T/classes"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$W/AndroidManifest.xml
android_resource_apk=$W/resources.ap_
android_custom_package=$PKG
PROPS
touch "$W/stamp"
