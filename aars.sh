#!/usr/bin/env bash
# Run by Maven in generate-sources: fetches the AARs of aars.txt (one group:artifact:version[:test]
# a line), unzips their classes into target/classes or target/test-classes, and makes the R classes
# and the resource apk that Robolectric reads (see README).
set -euo pipefail
t=target
mkdir -p $t/gen $t/aar/x $t/test-classes/com/android/tools
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
  while IFS=: read -r g a v s; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><scope>${s:-compile}</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < aars.txt
  echo '</dependencies></project>'; } > $t/aars.xml
res=(); pkgs=()
for part in main test; do
  [ $part = main ] && scope=-DincludeScope=runtime out=$t/classes || scope=-DexcludeScope=runtime out=$t/test-classes
  mvn -q -f $t/aars.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
    -Dmdep.prependGroupId=true -DoutputDirectory=$PWD/$t/aar/$part $scope
  for f in $t/aar/$part/*.aar; do
    x=$t/aar/x/$(basename "$f" .aar)
    rm -rf "$x"; unzip -qo "$f" -d "$x"
    for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
    [ $part = test ] && continue
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      # aapt v1 (API 29) rejects these two forms of the libraries' values.
      find "$x/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)" */>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' {} +
      res+=(-S "$x/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -J $t/gen -F $t/app.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
echo "android_resource_apk=$PWD/$t/app.ap_" > $t/test-classes/com/android/tools/test_config.properties
