#!/usr/bin/env bash
# Run by Maven: puts the classes of the AARs in target/aar where compile (androidx.test's: tests)
# sees them, and has aapt make R and the resource apk from the manifest and the AARs' res.
set -euo pipefail
cd target
res=() packages=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  case $aar in
    aar/androidx.test.*) unzip -qo "$dir/classes.jar" -d test-classes ;;
    *) unzip -qo "$dir/classes.jar" -d classes
       [ -d "$dir/res" ] && res+=(-S "$dir/res")
       packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")") ;;
  esac
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F resources.ap_
