#!/usr/bin/env python3
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that the
# dependency plugin listed, puts their classes on the class paths, links the app's and the
# libraries' resources with Debian's aapt into R.java and target/resources.ap_, and writes
# the config that tells Robolectric where the manifest and the resources are.
import glob, hashlib, os, re, shutil, subprocess, sys, zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(BASE, "target")
AAR = os.path.join(T, "aar")
MANIFEST = os.path.join(BASE, "src/main/AndroidManifest.xml")
RES = os.path.join(BASE, "src/main/res")
ASSETS = os.path.join(BASE, "src/main/assets")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "ro.daldalio.pieseauto"


def paths(name):
    f = os.path.join(AAR, name)
    text = open(f).read().strip() if os.path.exists(f) else ""
    return [p for p in text.split(os.pathsep) if p]


def stamp():
    h = hashlib.sha1()
    for f in [__file__, MANIFEST, os.path.join(AAR, "main.txt"), os.path.join(AAR, "test.txt")]:
        h.update(open(f, "rb").read() if os.path.exists(f) else b"")
    for f in sorted(glob.glob(RES + "/**/*", recursive=True)):
        if os.path.isfile(f):
            h.update(f.encode() + open(f, "rb").read())
    return h.hexdigest()


def unpack(aar, classes):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(AAR, name)
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs/*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for n in z.namelist():
                    if not n.startswith("META-INF/") or n.startswith("META-INF/services/"):
                        z.extract(n, classes)
    return out


def fix_res(res):
    # aapt v1 does not know these aapt2-era forms
    macros = {}
    for f in glob.glob(res + "/values*/*.xml"):
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding="utf-8").read()):
            macros[m.group(1)] = m.group(2)
    for f in glob.glob(res + "/**/*.xml", recursive=True):
        s = open(f, encoding="utf-8").read()
        o = s
        if "/values" in f:
            s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', s)
            s = re.sub(r'<attr [^>]*name="android:[^>]*>',
                       lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), s)
            s = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", s)
        if "/layout" in f:
            s = s.replace('"@id/', '"@+id/')
        for k, v in macros.items():
            s = s.replace("@macro/" + k, v)
        if s != o:
            open(f, "w", encoding="utf-8").write(s)


def lstar_stub():
    stub = os.path.join(AAR, "stub")
    os.makedirs(stub + "/res/values", exist_ok=True)
    open(stub + "/AndroidManifest.xml", "w").write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    open(stub + "/res/values/values.xml", "w").write(
        '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>\n')
    subprocess.run(["aapt", "package", "-f", "-x", "-M", stub + "/AndroidManifest.xml", "-S", stub + "/res",
                    "-F", stub + ".apk"], check=True)
    return stub + ".apk"


def main():
    os.makedirs(AAR, exist_ok=True)
    done = os.path.join(AAR, "stamp")
    s = stamp()
    if os.path.exists(done) and open(done).read() == s and os.path.exists(os.path.join(T, "resources.ap_")):
        return
    main_aars, test_aars = paths("main.txt"), paths("test.txt")
    res_dirs, packages = [], []
    for aar, classes in [(a, os.path.join(T, "classes")) for a in main_aars] + \
                        [(a, os.path.join(T, "test-classes")) for a in test_aars]:
        os.makedirs(classes, exist_ok=True)
        out = unpack(aar, classes)
        if aar in main_aars and os.path.isdir(out + "/res"):
            fix_res(out + "/res")
            res_dirs += ["-S", out + "/res"]
            rtxt = out + "/R.txt"
            if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
                pkg = re.search(r'package="([^"]+)"', open(out + "/AndroidManifest.xml").read()).group(1)
                if pkg not in packages and pkg != PACKAGE:
                    packages.append(pkg)
    gen = os.path.join(T, "generated-sources/r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--max-res-version", "29", "--no-version-vectors",
           "-M", MANIFEST, "-S", RES] + res_dirs + \
          ["-I", FRAMEWORK, "-I", lstar_stub(), "-J", gen, "--extra-packages", ":".join(packages),
           "-F", os.path.join(T, "resources.ap_")]
    if os.path.isdir(ASSETS):
        cmd[cmd.index("-I"):cmd.index("-I")] = ["-A", ASSETS]
    r = subprocess.run(cmd, capture_output=True, text=True)
    sys.stderr.write("\n".join(l for l in r.stderr.splitlines() if "entry count" not in l and "entryCount" not in l))
    if r.returncode:
        sys.exit(r.returncode)
    cfg = os.path.join(T, "test-classes/com/android/tools")
    os.makedirs(cfg, exist_ok=True)
    with open(cfg + "/test_config.properties", "w") as f:
        f.write("android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (MANIFEST, ASSETS, os.path.join(T, "resources.ap_"), PACKAGE))
    open(done, "w").write(s)


main()
