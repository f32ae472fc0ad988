#!/usr/bin/env python3
"""The Android build steps Maven has no plugin for, run from the pom (generate-sources):
1. the sources in the build: target/src/main mirrors src/main/java, less the files the pom excludes;
2. AAR classes onto the class path (main AARs into target/classes, test-only ones into target/test-classes);
3. resources: library res/ made readable for Debian's aapt2 (API 29 framework), compiled and linked with
   src/main/res into target/android/resources.ap_, ids pinned by src/main/stable-ids.txt;
4. R classes: the app's from aapt2, one per library package with that library's symbols;
5. Robolectric's test_config.properties pointing at the linked resources.
Usage: python3 tools/android_build.py "<excluded paths under src/main/java, space separated>"
"""
import glob, io, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
A = os.path.join(T, "android")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "com.dranonia.carfaxforpolice"
MAX_API = 29


def mirror_sources(excluded):
    src, dst = os.path.join(ROOT, "src/main/java"), os.path.join(T, "src/main")
    shutil.rmtree(dst, ignore_errors=True)
    for d, _, files in os.walk(src):
        for f in files:
            rel = os.path.relpath(os.path.join(d, f), src)
            if rel in excluded:
                continue
            os.makedirs(os.path.join(dst, os.path.dirname(rel)), exist_ok=True)
            os.symlink(os.path.join(d, f), os.path.join(dst, rel))


def unpack_classes(aar, dest):
    stamp = os.path.join(dest, ".aar-" + os.path.basename(aar))
    if os.path.exists(stamp):
        return
    with zipfile.ZipFile(aar) as z:
        for n in z.namelist():
            if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                zipfile.ZipFile(io.BytesIO(z.read(n))).extractall(dest)
    os.makedirs(dest, exist_ok=True)
    open(stamp, "w").close()


def readable_res(aar, out):
    """Extracts an AAR's res/ for aapt2 against API 29: drops -vNN folders above it, macros and android:lStar."""
    with zipfile.ZipFile(aar) as z:
        names = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
        macros = {}
        for n in names:
            if n.startswith("res/values"):
                for m in re.finditer(rb'<macro name="([^"]+)">([^<]*)</macro>', z.read(n)):
                    macros[m.group(1)] = m.group(2)
        for n in names:
            v = re.search(r"-v(\d+)(/|-)", n.split("/")[1] + "/")
            if v and int(v.group(1)) > MAX_API:
                continue
            data = z.read(n)
            if n.endswith(".xml"):
                data = re.sub(rb'\s*<macro name="[^"]+">[^<]*</macro>', b"", data)
                data = re.sub(rb"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], data)
                data = re.sub(rb'\s*<attr name="android:lStar"\s*/>', b"", data)
            path = os.path.join(out, n)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            open(path, "wb").write(data)


def aapt2(*args):
    r = subprocess.run(["aapt2"] + list(args), capture_output=True, text=True)
    if r.returncode:
        sys.exit("aapt2 " + args[0] + " failed:\n" + r.stdout + r.stderr)


def aar_package(aar):
    with zipfile.ZipFile(aar) as z:
        return re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)


def aar_symbols(aar):
    with zipfile.ZipFile(aar) as z:
        if "R.txt" not in z.namelist():
            return []
        return [l.split()[:3] for l in z.read("R.txt").decode().splitlines() if l.strip()]


def write_r(package, symbols, values, arrays, out):
    by_type = {}
    for kind, typ, name in symbols:
        if kind == "int[]":
            if name in arrays:
                by_type.setdefault(typ, {})[name] = "int[] " + name + " = { " + arrays[name] + " }"
        elif (typ, name) in values:
            by_type.setdefault(typ, {})[name] = "int " + name + " = " + values[(typ, name)]
    path = os.path.join(out, package.replace(".", "/"), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write("package %s;\n\npublic final class R {\n" % package)
        for typ in sorted(by_type):
            f.write("  public static final class %s {\n" % typ)
            for name in sorted(by_type[typ]):
                f.write("    public static final %s;\n" % by_type[typ][name])
            f.write("  }\n")
        f.write("}\n")


def main():
    excluded = set(sys.argv[1].split()) if len(sys.argv) > 1 else set()
    mirror_sources(excluded)
    main_aars = sorted(glob.glob(os.path.join(T, "aar/main/*.aar")))
    main_names = {os.path.basename(p) for p in main_aars}
    test_aars = [p for p in sorted(glob.glob(os.path.join(T, "aar/all/*.aar"))) if os.path.basename(p) not in main_names]
    for aar in main_aars:
        unpack_classes(aar, os.path.join(T, "classes"))
    for aar in test_aars:
        unpack_classes(aar, os.path.join(T, "test-classes"))

    flat = os.path.join(A, "flat")
    os.makedirs(flat, exist_ok=True)
    libs = []
    for aar in main_aars:
        with zipfile.ZipFile(aar) as z:
            if not any(n.startswith("res/") and not n.endswith("/") for n in z.namelist()):
                continue
        name = os.path.basename(aar)[:-4]
        zflat = os.path.join(flat, name + ".zip")
        if not os.path.exists(zflat):
            res = os.path.join(A, "lib", name)
            shutil.rmtree(res, ignore_errors=True)
            readable_res(aar, res)
            aapt2("compile", "--dir", os.path.join(res, "res"), "-o", zflat)
        libs.append((len(aar_symbols(aar)), zflat))
    app_flat = os.path.join(A, "app.zip")
    if os.path.exists(app_flat):
        os.remove(app_flat)
    aapt2("compile", "--dir", os.path.join(ROOT, "src/main/res"), "-o", app_flat)

    apk, rtxt, gen = os.path.join(A, "resources.ap_"), os.path.join(A, "R.txt"), os.path.join(T, "generated-sources/r")
    for p in (apk, rtxt):
        if os.path.exists(p):
            os.remove(p)
    shutil.rmtree(gen, ignore_errors=True)
    args = ["link", "-o", apk, "-I", FRAMEWORK, "--manifest", os.path.join(ROOT, "src/main/AndroidManifest.xml"),
            "--auto-add-overlay", "--no-version-vectors", "--stable-ids", os.path.join(ROOT, "src/main/stable-ids.txt"),
            "--java", gen, "--output-text-symbols", rtxt]
    if os.path.isdir(os.path.join(ROOT, "src/main/assets")):
        args += ["-A", os.path.join(ROOT, "src/main/assets")]
    for _, z in sorted(libs):
        args += ["-R", z]
    aapt2(*(args + ["-R", app_flat]))

    values, arrays = {}, {}
    for l in open(rtxt).read().splitlines():
        kind, typ, name, rest = l.split(" ", 3)
        if kind == "int[]":
            arrays[name] = rest.strip("{} ")
        else:
            values[(typ, name)] = rest
    # android:lStar was dropped from the styleables above; the library code reads it under its old index
    values[("styleable", "ColorStateListItem_android_lStar")] = values[("styleable", "ColorStateListItem_lStar")]
    packages = {}
    for aar in main_aars:
        packages.setdefault(aar_package(aar), []).extend(aar_symbols(aar))
    for package, symbols in packages.items():
        if package != PACKAGE and symbols:
            write_r(package, symbols, values, arrays, gen)

    config = os.path.join(T, "test-classes/com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as f:
        f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n"
                % (apk, os.path.join(ROOT, "src/main/AndroidManifest.xml"), PACKAGE))


main()
