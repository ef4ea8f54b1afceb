#!/bin/sh
# Maven puts no AAR on a class path. For each AAR that the build copied into $1/aar, this puts the
# classes of its classes.jar into the test classes and writes its R class from its R.txt into
# $1/generated-test-sources/r.
set -e
target=$(cd "$1" && pwd)
r="$target/generated-test-sources/r"
mkdir -p "$target/test-classes"
cd "$target/aar"
for aar in *.aar; do
    name=${aar%.aar}
    mkdir -p "$name"
    (cd "$name" && jar xf "../$aar" classes.jar R.txt AndroidManifest.xml)
    (cd "$target/test-classes" && jar xf "$target/aar/$name/classes.jar")
    [ -s "$name/R.txt" ] || continue
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$name/AndroidManifest.xml" > "$name/package"
    mkdir -p "$r/$(tr . / < "$name/package")"
done
# An AAR leaves its ids at 0 for the app's build to give: here each resource gets one id, the same
# in every library's R, above the framework's.
awk -v out="$r" '
function close_class() { if (type != "") print "}" > file; type = "" }
function close_r() { if (file != "") { close_class(); print "}" > file; close(file) } }
FNR == 1 { close_r(); dir = FILENAME; sub(/\/R\.txt$/, "", dir)
    getline package < (dir "/package"); close(dir "/package")
    path = package; gsub(/\./, "/", path); file = out "/" path "/R.java"
    print "package " package ";\npublic final class R {" > file }
$2 != type { close_class(); type = $2; print "public static final class " type " {" > file }
{ value = $4; for (i = 5; i <= NF; i++) value = value " " $i
    if ($1 == "int" && $2 != "styleable" && value == "0x0") {
        if (!(($2 "/" $3) in id)) id[$2 "/" $3] = 1879048192 + ++ids
        value = id[$2 "/" $3] }
    print "public static " $1 " " $3 " = " ($1 == "int[]" ? "new int[] " : "") value ";" > file }
END { close_r() }' */R.txt
