#!/usr/bin/env python3
"""Puts the AARs' classes on the class paths, links the app's and the AARs' resources with
Debian's aapt and writes R classes for the app and each library package.

Usage: android_res.py TARGET_DIR FRAMEWORK_RES_APK
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

target, framework = sys.argv[1], sys.argv[2]
base = os.path.dirname(target)
aar_dir = os.path.join(target, "aar")
gen = os.path.join(target, "generated-sources", "r")


def unpack_classes(aar, out):
    with zipfile.ZipFile(aar) as z:
        jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for name in jars:
            path = os.path.join(aar_dir, "jar.tmp")
            with open(path, "wb") as f:
                f.write(z.read(name))
            with zipfile.ZipFile(path) as j:
                for entry in j.namelist():
                    if not entry.endswith("/") and not re.match(r"META-INF/.*\.(SF|RSA|DSA)$", entry):
                        j.extract(entry, out)


def fix_values(text):
    """aapt v1 against API 29 rejects some newer value forms: rewrite them to older ones."""
    text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<id name=\"([^\"]+)\"></id>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"(<attr name=\"android:[^\"]+\")\s+format=\"[^\"]*\"", r"\1", text)
    text = re.sub(r"<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")", r"<attr \1", text)
    text = re.sub(r"<dimen name=\"([^\"]+)\">(-?[0-9.]+%)</dimen>",
                  r'<item type="dimen" name="\1" format="fraction">\2</item>', text)
    text = re.sub(r"\s*<attr name=\"android:lStar\"\s*/>", "", text)
    text = re.sub(r"<item name=\"android:lStar\">[^<]*</item>", "", text)
    return text


def copy_res(src, dst):
    macros = {}
    for root, _, files in os.walk(src):
        for name in files:
            if name.endswith(".xml") and os.path.basename(root).startswith("values"):
                with open(os.path.join(root, name), encoding="utf-8") as f:
                    for m in re.finditer(r"<macro name=\"([^\"]+)\">([^<]*)</macro>", f.read()):
                        macros[m.group(1)] = m.group(2)
    for root, _, files in os.walk(src):
        folder = os.path.basename(root)
        version = re.search(r"-v(\d+)$", folder)
        if version and int(version.group(1)) >= 30:
            continue
        out = os.path.join(dst, os.path.relpath(root, src))
        os.makedirs(out, exist_ok=True)
        for name in files:
            path = os.path.join(root, name)
            if not name.endswith(".xml"):
                shutil.copy(path, out)
                continue
            with open(path, encoding="utf-8") as f:
                text = f.read()
            text = re.sub(r"\s*<macro name=\"[^\"]+\">[^<]*</macro>", "", text)
            text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
            if folder.startswith("values"):
                text = fix_values(text)
            else:
                text = text.replace('"@id/', '"@+id/').replace("android:lStar=", "app:lStar=")
                if "app:lStar=" in text and "xmlns:app=" not in text:
                    text = re.sub(r"<(\w+)", r'<\1 xmlns:app="http://schemas.android.com/apk/res-auto"', text, 1)
            with open(os.path.join(out, name), "w", encoding="utf-8") as f:
                f.write(text)


def read_symbols(path):
    symbols = {}
    if os.path.exists(path):
        with open(path) as f:
            for line in f:
                kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
                symbols[(rtype, name)] = (kind, value)
    return symbols


def write_r(package, symbols, app_symbols):
    types = {}
    for (rtype, name), (kind, value) in symbols.items():
        kind, value = app_symbols.get((rtype, name), (kind, value))
        types.setdefault(rtype, []).append("    public static %s %s = %s;" % (
            kind, name, value.replace("{", "new int[] {") if kind == "int[]" else value))
    folder = os.path.join(gen, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w") as f:
        f.write("package %s;\npublic final class R {\n" % package)
        for rtype, lines in sorted(types.items()):
            f.write("  public static final class %s {\n%s\n  }\n" % (rtype, "\n".join(sorted(lines))))
        f.write("}\n")


os.makedirs(aar_dir, exist_ok=True)
os.makedirs(os.path.join(target, "assets"), exist_ok=True)
libraries = []
for scope, classes in (("main", "classes"), ("test", "test-classes")):
    folder = os.path.join(target, "aars", scope)
    for aar in sorted(os.listdir(folder)) if os.path.isdir(folder) else []:
        unpack_classes(os.path.join(folder, aar), os.path.join(target, classes))
        if scope != "main":
            continue
        lib = os.path.join(aar_dir, aar[:-4])
        with zipfile.ZipFile(os.path.join(folder, aar)) as z:
            names = z.namelist()
            manifest = z.read("AndroidManifest.xml").decode("utf-8")
            z.extractall(os.path.join(lib, "raw"), [n for n in names if n.startswith("res/") or n == "R.txt"])
        package = re.search(r"package=\"([^\"]+)\"", manifest).group(1)
        if os.path.isdir(os.path.join(lib, "raw", "res")):
            shutil.rmtree(os.path.join(lib, "res"), ignore_errors=True)
            copy_res(os.path.join(lib, "raw", "res"), os.path.join(lib, "res"))
        libraries.append((package, lib))

shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"), "-I", framework,
           "-S", os.path.join(base, "src", "main", "res")]
for _, lib in libraries:
    if os.path.isdir(os.path.join(lib, "res")):
        command += ["-S", os.path.join(lib, "res")]
command += ["-J", gen, "--output-text-symbols", target, "-F", os.path.join(target, "resources.ap_")]
subprocess.run(command, check=True)

app_symbols = read_symbols(os.path.join(target, "R.txt"))
packages = {}
for package, lib in libraries:
    packages.setdefault(package, {}).update(read_symbols(os.path.join(lib, "raw", "R.txt")))
for package, symbols in packages.items():
    if package != "zenmevel.musicalarm":
        write_r(package, symbols, app_symbols)
