#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has
# copied every AAR file under target/aar/{main,test}/<repository layout>/.
#   0. target/src-included: symlinks to src/main/java minus tools/excluded-sources.txt
#   1. AAR classes.jar (+ libs/*.jar) -> target/classes (main) / target/test-classes (test scope),
#      so that kotlinc, javac and surefire see them (Maven itself never puts an AAR on a class path)
#   2. aapt2 compile every AAR's res/ and src/main/res, aapt2 link them (AARs as overlays in
#      dependency order, the app last) against the API-34 framework resources of android-all
#      -> target/android/resources.ap_ and R.java for the app package and every library package
#   3. com/android/tools/test_config.properties for Robolectric (binary resources mode)
# Usage: android-build.sh BASEDIR TARGETDIR APP_PACKAGE
set -euo pipefail
base=$1 target=$2 pkg=$3
AAPT2=${AAPT2:-aapt2}
link_jar=$target/tools/android-all.jar          # android-all ${android.link.version}, copied by Maven
out=$target/android
gen=$target/generated-sources/r
mkdir -p "$out/flat" "$target/classes" "$target/test-classes/com/android/tools"

# 0. the sources to compile: target/src-included mirrors src/main/java with symlinks, minus the
#    patterns in tools/excluded-sources.txt (pom.xml's <sourceDirectory> points both compilers here)
src=$base/src/main/java staged=$target/src-included
patterns=()
[ -f "$base/tools/excluded-sources.txt" ] && mapfile -t patterns < <(sed -e 's/#.*//' -e 's/[[:space:]]*$//' -e '/^$/d' "$base/tools/excluded-sources.txt")
rm -rf "$staged"; mkdir -p "$staged"
n_in=0 n_out=0
while IFS= read -r -d '' f; do
  rel=${f#"$src/"}
  for p in "${patterns[@]}"; do
    # shellcheck disable=SC2053
    [[ $rel == $p ]] && { n_out=$((n_out+1)); continue 2; }
  done
  mkdir -p "$staged/$(dirname "$rel")"; ln -s "$f" "$staged/$rel"; n_in=$((n_in+1))
done < <(find "$src" -type f \( -name '*.kt' -o -name '*.java' \) -print0)
echo "android-build: $n_in source files staged in $staged, $n_out excluded"

command -v "$AAPT2" >/dev/null || { echo "aapt2 not found: apt-get install aapt (Debian's package has aapt and aapt2)" >&2; exit 1; }

# unzip every AAR copied by maven-dependency-plugin (copy-dependencies, repository layout) next to it
while IFS= read -r f; do
  d=${f%.aar}
  if [ ! -f "$d/AndroidManifest.xml" ] || [ "$f" -nt "$d/AndroidManifest.xml" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"; touch "$d/AndroidManifest.xml"
  fi
done < <(find "$target/aar" -name '*.aar' 2>/dev/null)

# AAR directories in the order of pom.xml's generated block (dependencies before dependents);
# any other unpacked AAR goes first (lowest priority)
aar_dirs() {  # $1 = main|test
  local root=$target/aar/$1 listed=() d g a v
  [ -d "$root" ] || return 0
  while read -r g a v; do
    d=$root/${g//.//}/$a/$v/$a-$v
    [ -f "$d/AndroidManifest.xml" ] && listed+=("$d")
  done < <(sed -n '/BEGIN resolved android deps/,/END resolved android deps/p' "$base/pom.xml" |
           grep '<type>aar</type>' |
           sed -E 's#.*<groupId>([^<]*)</groupId><artifactId>([^<]*)</artifactId><version>([^<]*)</version>.*#\1 \2 \3#')
  find "$root" -name AndroidManifest.xml -printf '%h\n' | sort | while read -r d; do
    [[ " ${listed[*]-} " == *" $d "* ]] || echo "$d"
  done
  for d in "${listed[@]}"; do echo "$d"; done
}
mapfile -t main_aars < <(aar_dirs main)
mapfile -t test_aars < <(aar_dirs test)

# 1. classes
unpack_classes() {  # $1 = destination, rest = AAR dirs
  local dest=$1; shift
  local stamp=$dest/.aar-classes.stamp newer=0 d j
  for d in "$@"; do
    for j in "$d"/AndroidManifest.xml "$d"/classes.jar "$d"/libs/*.jar; do  # the manifest is touched when an AAR is unpacked
      [ -f "$j" ] || continue
      if [ ! -f "$stamp" ] || [ "$j" -nt "$stamp" ]; then newer=1; fi
    done
  done
  [ $newer = 1 ] || return 0
  for d in "$@"; do
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 2> >(grep -v "excluded filename not matched" >&2)
    done
  done
  touch "$stamp"
}
unpack_classes "$target/classes" "${main_aars[@]}"
[ ${#test_aars[@]} -gt 0 ] && unpack_classes "$target/test-classes" "${test_aars[@]}"

# 2. resources
overlays=() pkgs=()
for d in "${main_aars[@]}"; do
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$pkg" ] && pkgs+=("$p")
  fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  flat=$out/flat/$(basename "$d").zip
  if [ ! -f "$flat" ] || [ "$d/res" -nt "$flat" ]; then
    res=$d/res
    if grep -rqs '<macro ' "$res"; then
      # Debian's aapt2 (10.0) predates <macro> (material 1.14.0 uses 674 of them): expand @macro/x references
      # to the macro's text and drop the <macro> elements - what a newer aapt2 does when compiling
      res=$out/macro-expanded/$(basename "$d")/res
      rm -rf "$res"; mkdir -p "$(dirname "$res")"; cp -r "$d/res" "$res"
      perl -0777 -i -e '
        my %m; my @files = @ARGV;
        for my $f (@files) { open my $h, "<", $f or die; local $/; my $t = <$h>;
          while ($t =~ /<macro\s+name="([^"]+)"\s*>(.*?)<\/macro>/gs) { $m{$1} = $2 } }
        for my $f (@files) { open my $h, "<", $f or die; local $/; my $t = <$h>; close $h;
          my $o = $t;
          $t =~ s/^[ \t]*<macro\s+name="[^"]+"\s*>.*?<\/macro>[ \t]*\n?//gms;
          for (1..5) { last unless $t =~ s/\@macro\/([A-Za-z0-9_.]+)/exists $m{$1} ? $m{$1} : die "undefined macro $1 in $f\n"/ge }
          if ($t ne $o) { open $h, ">", $f or die; print $h $t; close $h } }
      ' $(grep -rlE '<macro |@macro/' "$res")
    fi
    "$AAPT2" compile --dir "$res" -o "$flat.tmp" || { rm -f "$flat.tmp"; echo "aapt2 compile failed: $res" >&2; exit 1; }
    mv "$flat.tmp" "$flat"
  fi
  overlays+=(-R "$flat")
done
rm -f "$out/flat/app.zip"
"$AAPT2" compile --dir "$base/src/main/res" -o "$out/flat/app.zip"
assets=$base/src/main/assets
[ -d "$assets" ] || { assets=$out/no-assets; mkdir -p "$assets"; }
rm -rf "$gen"; mkdir -p "$gen"
# AAR res as overlays in dependency order, the app's last (it wins); the app's package gets R.java here
set +e
"$AAPT2" link -o "$out/resources.ap_" -I "$link_jar" \
  --manifest "$base/src/main/AndroidManifest.xml" -A "$assets" \
  --java "$gen" --output-text-symbols "$out/R.txt" \
  --auto-add-overlay "${overlays[@]}" -R "$out/flat/app.zip" 2> "$out/link.log"
rc=$?
set -e
grep -v "Unknown chunk type '200'" "$out/link.log" >&2 || true   # harmless: android-all-14 arsc has a chunk aapt2 10 skips
[ $rc = 0 ] || { echo "aapt2 link failed ($rc)" >&2; exit 1; }

# R classes of the libraries: like the Android Gradle Plugin, each library package gets only the
# symbols named in its own R.txt, with the app's final ids (aapt2's --extra-packages would give
# every package every symbol: 34 x 2.6 MB of Java here)
for p in $(printf '%s\n' "${pkgs[@]-}" | sort -u); do
  txts=()
  for d in "${main_aars[@]}"; do
    [ -s "$d/R.txt" ] && grep -q "package=\"$p\"" "$d/AndroidManifest.xml" && txts+=("$d/R.txt")
  done
  mkdir -p "$gen/${p//.//}"
  awk -v pkg="$p" '
    FNR == NR { k = $2 " " $3; v[k] = $0; next }
    { k = $2 " " $3
      if ((k in v) && !(k in seen)) {
        seen[k] = 1; n = split(v[k], f, " "); val = f[4]; for (i = 5; i <= n; i++) val = val " " f[i]
        body[$2] = body[$2] "    public static final " f[1] " " f[3] " = " val ";\n" } }
    END { print "package " pkg ";\n\npublic final class R {"
          for (c in body) printf "  public static final class %s {\n%s  }\n", c, body[c]
          print "}" }' "$out/R.txt" "${txts[@]}" > "$gen/${p//.//}/R.java"
done

# R classes of the app's own resource modules that the code imports under other packages
# (tools/app-r-packages.txt): each gets the symbols of src/main/res with the app's ids
app_syms=$out/app-symbols.txt
find "$base/src/main/res" -type f | awk -F/ '{ d = $(NF-1); sub(/-.*/, "", d); f = $NF; sub(/\..*/, "", f); if (d != "values") print d, f }' > "$app_syms"
cat "$base"/src/main/res/values*/*.xml 2>/dev/null | perl -ne '
  while (/<(string|dimen|color|bool|integer|plurals|array|string-array|integer-array|style|attr|item|declare-styleable|public)\b[^>]*?name="([^"]+)"[^>]*?(?:type="([^"]+)")?/g) {
    my ($t, $n, $ty) = ($1, $2, $3);
    $t = $ty if ($t eq "item" || $t eq "public") && $ty; next if $t eq "item" || $t eq "public";
    $t = "array" if $t =~ /-array$/; $t = "styleable" if $t eq "declare-styleable";
    $n =~ s/[.:]/_/g; print "$t $n\n" }
  while (/\@\+id\/([A-Za-z0-9_]+)/g) { print "id $1\n" }' >> "$app_syms"
grep -rhoE '@\+id/[A-Za-z0-9_]+' "$base/src/main/res" | sed 's#@+id/#id #' >> "$app_syms" || true
while read -r p; do
  [ -n "$p" ] || continue
  mkdir -p "$gen/${p//.//}"
  awk -v pkg="$p" '
    FNR == NR { own[$1 " " $2] = 1; next }
    { t = $2; n = $3; k = t " " n
      if (t == "styleable") { b = n; sub(/_.*/, "", b); if (!(("styleable " b) in own)) next }
      else if (!(k in own)) next
      val = $4; for (i = 5; i <= NF; i++) val = val " " $i
      body[t] = body[t] "    public static final " $1 " " n " = " val ";\n" }
    END { print "package " pkg ";\n\npublic final class R {"
          for (c in body) printf "  public static final class %s {\n%s  }\n", c, body[c]
          print "}" }' "$app_syms" "$out/R.txt" > "$gen/${p//.//}/R.java"
done < <(sed -e 's/#.*//' -e '/^[[:space:]]*$/d' "$base/tools/app-r-packages.txt" 2>/dev/null)

# 3. Robolectric reads this (as written by the Android Gradle Plugin for includeAndroidResources)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$assets
android_resource_apk=$out/resources.ap_
android_custom_package=$pkg
EOF
echo "android-build: ${#main_aars[@]} main AARs (${#overlays[@]} flags for res overlays), ${#test_aars[@]} test AARs, R for $pkg + ${#pkgs[@]} library packages"
