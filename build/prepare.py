#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): what the Android Gradle plugin would do.

- unpacks each AAR in target/aars: its classes (classes.jar, libs/*.jar) into target/classes,
  its res (made readable for Debian's aapt v1) into target/aar-res;
- links the app's res with the libraries' res through aapt, writing R.java for the app and for
  each library package, and the resource apk that Robolectric reads (test_config.properties);
- writes BuildConfig;
- copies src/main/java and stubs/src, less the files in build/excluded-sources.txt, into the
  source folder that the compilers read.
Usage: prepare.py <target dir> <application id> <support email> [<excluded-sources list>]
"""
import os, re, shutil, subprocess, sys, zipfile, hashlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.abspath(sys.argv[1])
APP_ID, SUPPORT_EMAIL = sys.argv[2], sys.argv[3]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
AAPT = shutil.which("aapt") or "/usr/bin/aapt"


def run(cmd):
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.stderr.write(r.stdout + r.stderr)
        raise SystemExit("failed: " + " ".join(cmd[:3]))
    return r.stdout


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    if not os.path.exists(path) or open(path).read() != text:
        with open(path, "w") as f:
            f.write(text)


def fix_values(text):
    """aapt v1 reads no <id> tag, no <macro>, no repeated or formatted android: attr in a styleable."""
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>[^<]*</id>', r'<item type="id" name="\1"/>', text)

    def styleable(m):
        seen, out = set(), []
        for line in m.group(0).split("\n"):
            a = re.search(r'<attr\b[^>]*\bname="([^"]+)"', line)
            if a and a.group(1).startswith("android:"):
                line = re.sub(r'\s+format="[^"]*"', "", line)
            if a and line.strip().endswith("/>"):
                if a.group(1) in seen:
                    continue
                seen.add(a.group(1))
            out.append(line)
        return "\n".join(out)
    return re.sub(r"<declare-styleable.*?</declare-styleable>", styleable, text, flags=re.S)


def unpack_aars():
    aars = sorted(f for f in os.listdir(os.path.join(TARGET, "aars")) if f.endswith(".aar"))
    stamp = os.path.join(TARGET, "aar-res", ".stamp")
    key = hashlib.sha1("\n".join(aars).encode()).hexdigest()
    libs = []
    classes = os.path.join(TARGET, "classes")
    redo = not os.path.exists(stamp) or open(stamp).read() != key
    if redo:
        shutil.rmtree(os.path.join(TARGET, "aar-res"), ignore_errors=True)
    for name in aars:
        base = name[:-4]
        res_dir = os.path.join(TARGET, "aar-res", base)
        with zipfile.ZipFile(os.path.join(TARGET, "aars", name)) as z:
            manifest = z.read("AndroidManifest.xml").decode("utf-8", "replace")
            pkg = re.search(r'package="([^"]+)"', manifest)
            has_res = any(n.startswith("res/") and not n.endswith("/") for n in z.namelist())
            if has_res and pkg:
                libs.append((pkg.group(1), res_dir))
            if not redo:
                continue
            for n in z.namelist():
                if n.endswith(".jar") and (n == "classes.jar" or n.startswith("libs/")):
                    jar = os.path.join(TARGET, "aar-jars", base + "-" + os.path.basename(n))
                    os.makedirs(os.path.dirname(jar), exist_ok=True)
                    with open(jar, "wb") as f:
                        f.write(z.read(n))
                    with zipfile.ZipFile(jar) as j:
                        for m in j.namelist():
                            if m.endswith("/") or re.match(r"META-INF/.*\.(SF|RSA|DSA|MF)$", m):
                                continue
                            out = os.path.join(classes, m)
                            os.makedirs(os.path.dirname(out), exist_ok=True)
                            with open(out, "wb") as f:
                                f.write(j.read(m))
                elif n.startswith("res/") and not n.endswith("/"):
                    out = os.path.join(res_dir, n)
                    os.makedirs(os.path.dirname(out), exist_ok=True)
                    data = z.read(n)
                    if n.endswith(".xml"):
                        text = data.decode("utf-8")
                        if n.startswith("res/values"):
                            text = fix_values(text)
                        elif n.startswith("res/layout"):
                            text = re.sub(r'"@id/', '"@+id/', text)
                        data = text.encode("utf-8")
                    with open(out, "wb") as f:
                        f.write(data)
    if redo:
        write(stamp, key)
    return libs


def lstar_apk():
    """A second framework apk that adds android:lStar (API 31), which framework-res of API 29 lacks."""
    apk = os.path.join(TARGET, "lstar", "lstar.apk")
    if os.path.exists(apk):
        return apk
    d = os.path.join(TARGET, "lstar")
    write(os.path.join(d, "AndroidManifest.xml"),
          '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    write(os.path.join(d, "res", "values", "attrs.xml"),
          '<resources><attr name="lStar" format="float"/>'
          '<public type="attr" name="lStar" id="0x01010647"/></resources>\n')
    run([AAPT, "package", "-f", "-x", "-M", os.path.join(d, "AndroidManifest.xml"),
         "-S", os.path.join(d, "res"), "-I", FRAMEWORK, "-F", apk])
    return apk


def link(libs):
    gen = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(TARGET, "resources.ap_")
    extra = sorted({p for p, _ in libs} | {"com.lorvinex.communication"})
    cmd = [AAPT, "package", "-f", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml"),
           "-I", FRAMEWORK, "-I", lstar_apk(), "-m", "-J", gen, "-F", apk,
           "--custom-package", APP_ID, "--extra-packages", ":".join(extra),
           "-S", os.path.join(ROOT, "src/main/res")]
    for _, res in libs:
        cmd += ["-S", os.path.join(res, "res")]
    if os.path.isdir(os.path.join(ROOT, "src/main/assets")):
        cmd += ["-A", os.path.join(ROOT, "src/main/assets")]
    run(cmd)
    write(os.path.join(TARGET, "test-classes", "com", "android", "tools", "test_config.properties"),
          "android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
          % (os.path.join(ROOT, "src/main/AndroidManifest.xml"), apk, APP_ID))
    return gen


def copy_sources(gen):
    dst = os.path.join(TARGET, "build-src")
    excluded = set()
    listing = sys.argv[4] if len(sys.argv) > 4 else os.path.join(ROOT, "build", "excluded-sources.txt")
    if os.path.exists(listing):
        for line in open(listing):
            line = line.split("#")[0].strip()
            if line:
                excluded.add(line)
    wanted = {}
    for src_root in ("src/main/java", "stubs/src"):
        base = os.path.join(ROOT, src_root)
        for d, _, files in os.walk(base):
            for f in files:
                if f.endswith((".java", ".kt")):
                    full = os.path.join(d, f)
                    rel = os.path.relpath(full, ROOT)
                    if rel not in excluded:
                        wanted[os.path.relpath(full, base)] = full
    for d, _, files in os.walk(gen):
        for f in files:
            full = os.path.join(d, f)
            wanted["gen/" + os.path.relpath(full, gen)] = full
    wanted["gen/" + APP_ID.replace(".", "/") + "/BuildConfig.java"] = None
    for d, _, files in os.walk(dst):
        for f in files:
            rel = os.path.relpath(os.path.join(d, f), dst)
            if rel not in wanted:
                os.remove(os.path.join(d, f))
    for rel, full in wanted.items():
        out = os.path.join(dst, rel)
        if full is None:
            write(out, "package %s;\n\npublic final class BuildConfig {\n"
                  "  public static final boolean DEBUG = true;\n"
                  "  public static final String APPLICATION_ID = \"%s\";\n"
                  "  public static final String BUILD_TYPE = \"debug\";\n"
                  "  public static final int VERSION_CODE = 1;\n"
                  "  public static final String VERSION_NAME = \"1.0\";\n"
                  "  public static final String supportEmail = \"%s\";\n}\n"
                  % (APP_ID, APP_ID, SUPPORT_EMAIL))
            continue
        if not os.path.exists(out) or open(out, "rb").read() != open(full, "rb").read():
            os.makedirs(os.path.dirname(out), exist_ok=True)
            shutil.copyfile(full, out)


if __name__ == "__main__":
    copy_sources(link(unpack_aars()))
