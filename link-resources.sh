#!/usr/bin/env bash
# Does what the Android Gradle plugin would: puts the classes of the AARs that Maven copied into
# target/aar on the class paths and links every resource with Debian's aapt into R classes and the
# resource table that Robolectric loads. Run by Maven in generate-sources; $1 is framework-res.apk.
set -euo pipefail
target=target
out=$target/aar/unpacked
rm -rf "$out" && mkdir -p "$out" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res=(-S src/main/res)
packages=uni.dcloud.io.uniplugin_module
for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    for aar in "$target/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        # The test scope lists the main AARs again.
        [ "$scope" = test ] && [ -e "$target/aar/main/$(basename "$aar")" ] && continue
        dir=$out/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
        [ "$scope" = main ] || continue
        if [ -d "$dir/res" ]; then
            # aapt 1 does not know the <id name="..."/> shorthand.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            res+=(-S "$dir/res")
        fi
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        # A package whose R is written by hand in src/main/java keeps it.
        if [ -s "$dir/R.txt" ] && [ ! -f "src/main/java/${package//.//}/R.java" ]; then
            packages+=":$package"
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$1" \
    -J "$target/generated-sources/r" --extra-packages "$packages" -F "$target/resources.ap_"
