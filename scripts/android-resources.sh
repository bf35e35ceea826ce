#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources (after dependency:unpack-dependencies in initialize).
#  1. classes.jar (+ libs/*.jar) of every main AAR -> target/classes, of every test AAR -> target/test-classes
#  2. sanitize AAR res for Debian's aapt (API 29 framework): see sanitize()
#  3. aapt package: app res + all AAR res -> target/resources.ap_ and R.java for every AAR package
#  4. drop aapt's R for the app package (the committed src/main/java/.../R.java is used instead)
#  5. write com/android/tools/test_config.properties for Robolectric
set -euo pipefail
: "${BASEDIR:?}" "${TARGET:?}" "${FRAMEWORK_RES:=/usr/share/android-framework-res/framework-res.apk}"
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

AAR="$TARGET/aar"; RES="$TARGET/aar-res"; GEN="$TARGET/generated-sources/aapt"
mkdir -p "$TARGET/classes" "$TARGET/test-classes"

# 0. explode the AARs that dependency:copy-dependencies put in target/aar/{main,test}
for a in "$AAR"/main/*.aar "$AAR"/test/*.aar; do
  [ -f "$a" ] || continue
  d="${a%.aar}"
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
    rm -rf "$d"; unzip -qqo "$a" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || [ $? -eq 11 ]
    touch "$d"
  fi
done

# 1. library classes
for kind in main test; do
  out="$TARGET/classes"; [ $kind = test ] && out="$TARGET/test-classes"
  for d in "$AAR/$kind"/*/; do
    [ -d "$d" ] || continue
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] || continue
      # keep META-INF/*.kotlin_module (kotlinc needs them to see top-level functions) and META-INF/services
      unzip -qqo "$j" -d "$out" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' 2>/dev/null || [ $? -eq 11 ]
    done
  done
done

# 2. library resources. AGP writes AAR res for aapt2; Debian's aapt is aapt1 with the API 29 framework.
FW_ATTRS="$TARGET/framework-public-attrs.txt"
aapt dump resources "$FRAMEWORK_RES" | sed -n 's#.*spec resource 0x[0-9a-f]* android:attr/\([A-Za-z0-9_]*\): flags=0x40000000.*#\1#p' | sort -u > "$FW_ATTRS"
sanitize() {
  local dir=$1 unknown
  # (a) <id name="x"/> shorthand (aapt2 only) -> <item type="id" name="x"/>
  find "$dir" -path '*/values*' -name '*.xml' -exec perl -0777 -pi -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g' {} +
  # (b) drop every use of a framework attribute that framework-res.apk (API 29) does not have, e.g.
  #     android:lStar (core), android:windowSplashScreen* (core-splashscreen values-v31): API 31+ only.
  unknown=$( (grep -rhoE '(name="android:[A-Za-z0-9_]+"|android:[A-Za-z0-9_]+=)' "$dir" || true) |
             sed -E 's/^name="android:|^android:|"$|=$//g' | sort -u | comm -23 - "$FW_ATTRS")
  [ -z "$unknown" ] && return 0
  echo "aapt workaround: $(basename "$dir"): dropping android:{$(echo $unknown | tr ' ' ,)}"
  UNKNOWN="$unknown" find "$dir" -name '*.xml' -exec perl -0777 -pi -e '
    for my $a (split /\s+/, $ENV{UNKNOWN}) {
      s#<item\s+name="android:$a"[^>]*>.*?</item>\s*##gs;
      s#<attr\s+name="android:$a"[^>]*/>\s*##gs;
      s#\s+android:$a="[^"]*"##g;
    }' {} +
}
rm -rf "$RES"; mkdir -p "$RES"
res_args=(); pkgs=()
for d in "$AAR"/main/*/ "$AAR"/test/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  name=$(basename "$d")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$RES/$name"
    sanitize "$RES/$name"
    res_args+=(-S "$RES/$name")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

# 3. aapt
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -S "$BASEDIR/src/main/res" "${res_args[@]}" \
  -I "$FRAMEWORK_RES" \
  --min-sdk-version 26 --target-sdk-version 34 \
  --extra-packages "$extra" \
  -J "$GEN" -F "$TARGET/resources.ap_"

# 4. committed R wins: check that every id in it equals aapt's (pinned via res/values/public.xml),
#    then drop aapt's R for the app package so only the committed one compiles.
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASEDIR/src/main/AndroidManifest.xml" | head -1)
gen_r="$GEN/${app_pkg//.//}/R.java"; committed_r="$BASEDIR/src/main/java/${app_pkg//.//}/R.java"
if [ -f "$committed_r" ]; then
  perl -e '
    sub ids { my ($f) = @_; my (%h, $c); open(my $fh, "<", $f) or die "$f: $!";
      while (<$fh>) { $c = $1 if /\bclass\s+(\w+)\s*\{/;
        while (/\b(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;/g) { my ($n, $v) = ($1, $2); $h{"$c.$n"} = $v =~ /^0x/i ? hex($v) : $v; } }
      return \%h; }
    my ($g, $c) = (ids($ARGV[0]), ids($ARGV[1])); my $bad = 0;
    for my $k (sort keys %$c) { next if $k =~ /^R\./;
      if (!defined $g->{$k}) { print STDERR "R check: $k not in resource table\n"; $bad++; }
      elsif ($g->{$k} != $c->{$k}) { printf STDERR "R check: %s committed 0x%08x, aapt 0x%08x (pin it in res/values/public.xml)\n", $k, $c->{$k}, $g->{$k}; $bad++; } }
    exit($bad ? 1 : 0);' "$gen_r" "$committed_r"
  rm -f "$gen_r"
fi

# 5. Robolectric build-system config
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/resources.ap_
android_custom_package=$app_pkg
P
