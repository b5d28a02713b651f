#!/usr/bin/env bash
# args: basedir builddir aar-list (from dependency:build-classpath)
set -euo pipefail
BASE=$1; OUT=$2; FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "apt-get install aapt android-framework-res" >&2; exit 1; }
GEN=$OUT/generated-sources/aapt; rm -rf $GEN; mkdir -p $GEN $OUT/classes
res=(); pkgs=()
IFS=: read -r -a aars < "$3" || true
for aar in "${aars[@]}"; do
  d=$OUT/aars/$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")-$(basename "$aar" .aar)
  if [ ! -d $d ]; then
    mkdir -p $d; unzip -qq "$aar" -d $d
    # AAPT2-era syntax that aapt v1 rejects
    [ -d $d/res ] && find $d/res -name '*.xml' -exec perl -pi -e '
      s{<id\s+name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g;
      s{<attr\s+format="[^"]*"\s+name="(android:[^"]*)"}{<attr name="$1"}g;
      s{<attr\s+name="(android:[^"]*)"\s+format="[^"]*"}{<attr name="$1"}g;
      s{"\@id/}{"\@+id/}g unless $ARGV =~ m{/values}' {} +
  fi
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qqo $j -d $OUT/classes; done
  if [ -n "$(ls -A $d/res 2>/dev/null)" ]; then
    res+=(-S $d/res); pkgs+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2))
  fi
done
rm -rf $OUT/classes/module-info.class $OUT/classes/META-INF/versions
aapt package -f -m --auto-add-overlay --no-version-vectors -I $FW -M $BASE/src/main/AndroidManifest.xml \
  -S $BASE/src/main/res "${res[@]}" $([ -d $BASE/src/main/assets ] && echo "-A $BASE/src/main/assets") -J $GEN -F $OUT/resources.apk 2>&1 | { grep -v 'nothing matches overlay' || true; }
# library R classes extend the app R.* (static fields resolve via the superclass)
app=$(grep -o 'package="[^"]*"' $BASE/src/main/AndroidManifest.xml | head -1 | cut -d'"' -f2)
R=$GEN/${app//.//}/R.java; sed -i 's/public static final class /public static class /' $R
for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  mkdir -p $GEN/${p//.//}
  { echo "package $p; public final class R {"
    grep -o 'public static class [a-z_]*' $R | awk -v a=$app '{print "public static final class "$4" extends "a".R."$4" {}"}'
    echo "}"; } > $GEN/${p//.//}/R.java
done
