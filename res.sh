#!/bin/sh
set -e
cd target
for aar in dependency/*.aar; do
  dir=${aar%.aar}
  unzip -qo $aar -d $dir
  unzip -qo $dir/classes.jar -d classes
  if [ -d $dir/res/values ]; then
    sed -i 's/<id /<item type="id" /g' $dir/res/values/values.xml
    res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)"
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J . -F resources.ap_ --extra-packages ${packages#:}
javac -d classes $(find . -name R.java)
