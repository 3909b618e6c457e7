#!/bin/sh
# Run by Maven in generate-sources, after the AARs are copied to target/aar.
# Unpacks each AAR's classes into target/classes, links src/main/res with the AARs' res by
# Debian's aapt into target/resources.apk, writes R, and points Robolectric at the result.
set -e
T=$(pwd)/target
GEN=$T/generated-sources/r
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$GEN" "$T/test-classes/com/android/tools"

RES=""
PACKAGES=""
for aar in "$T"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$T/classes" >/dev/null
  done
  # material brings only TextInputEditText's class; its res is not linked.
  case $(basename "$aar") in material-*) continue ;; esac
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects <id name="x"/>.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
    RES="$RES -S $dir/res"
  fi
  PACKAGES="$PACKAGES $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done

# framework-res is API 29; androidx.core uses android:attr/lStar (API 31), given here under its real id.
L=$T/lstar
mkdir -p "$L/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$L/AndroidManifest.xml"
cat > "$L/res/values/values.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$L/AndroidManifest.xml" -S "$L/res" -I "$FRAMEWORK" -F "$L/lstar.apk"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I "$FRAMEWORK" -I "$L/lstar.apk" -J "$GEN" -F "$T/resources.apk"

# Each library reads its own R: a small one whose classes extend the app's.
APP_R=$GEN/com/example/playersf2/R.java
sed -i 's/public final class R/public class R/; s/public static final class/public static class/' "$APP_R"
CLASSES=$(sed -n 's/^ *public static class \([a-z_]*\) {/\1/p' "$APP_R")
for p in $(echo "$PACKAGES" | tr ' ' '\n' | sort -u); do
  mkdir -p "$GEN/$(echo "$p" | tr . /)"
  {
    echo "package $p;"
    echo "public class R {"
    for c in $CLASSES; do echo "  public static class $c extends com.example.playersf2.R.$c {}"; done
    echo "}"
  } > "$GEN/$(echo "$p" | tr . /)/R.java"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=com.example.playersf2
EOF
