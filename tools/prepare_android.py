#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): plain Maven cannot use Android libraries, so this

1. unpacks each AAR in target/aars (classes.jar and libs/*.jar into target/classes, res/ for aapt),
2. copies Glide 3 (target/jars) into target/classes with its android.support.v4.app fragment classes
   renamed to androidx.fragment.app in the class files' constant pools, and
3. runs Debian's aapt to make R (target/generated-sources/r) and the resource APK (target/resources.ap_).
"""
import glob, io, os, re, struct, subprocess, sys, zipfile

FRAMEWORK = sys.argv[1]
T = "target"
CLASSES = os.path.join(T, "classes")


def unpack_jar(data, rename=None):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            if name.endswith("/") or name.startswith("META-INF/"):
                continue
            body = jar.read(name)
            if rename and name.endswith(".class"):
                body = rename(body)
            out = os.path.join(CLASSES, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(body)


def rename_support_fragments(body):
    """Rewrites the UTF-8 entries of a class file's constant pool."""
    count = struct.unpack(">H", body[8:10])[0]
    out, i, index = [body[:10]], 10, 1
    sizes = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2, 17: 4, 18: 4, 19: 2, 20: 2}
    while index < count:
        tag = body[i]
        if tag == 1:
            length = struct.unpack(">H", body[i + 1:i + 3])[0]
            text = body[i + 3:i + 3 + length]
            text = text.replace(b"android/support/v4/app/", b"androidx/fragment/app/")
            text = text.replace(b"android.support.v4.app.", b"androidx.fragment.app.")
            out.append(b"\x01" + struct.pack(">H", len(text)) + text)
            i += 3 + length
        else:
            out.append(body[i:i + 1 + sizes[tag]])
            i += 1 + sizes[tag]
        index += 2 if tag in (5, 6) else 1
    out.append(body[i:])
    return b"".join(out)


res_dirs, packages = [], []
for aar in sorted(glob.glob(os.path.join(T, "aars", "*.aar"))):
    base = os.path.join(T, "aar-res", os.path.basename(aar)[:-4])
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                unpack_jar(z.read(name))
            elif name.startswith("res/") and not name.endswith("/"):
                body = z.read(name)
                if name.endswith(".xml"):
                    # aapt 1 rejects <id name="x"/> in values files.
                    body = re.sub(rb"<id name=", b'<item type="id" name=', body)
                out = os.path.join(base, name)
                os.makedirs(os.path.dirname(out), exist_ok=True)
                with open(out, "wb") as f:
                    f.write(body)
        manifest = z.read("AndroidManifest.xml").decode("utf-8")
    if os.path.isdir(os.path.join(base, "res")):
        res_dirs.append(os.path.join(base, "res"))
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

for jar in glob.glob(os.path.join(T, "jars", "glide-*.jar")):
    with open(jar, "rb") as f:
        unpack_jar(f.read(), rename_support_fragments)

r_dir = os.path.join(T, "generated-sources", "r")
os.makedirs(r_dir, exist_ok=True)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
           "-I", FRAMEWORK, "-S", "src/main/res"]
for res in res_dirs:
    command += ["-S", res]
if packages:
    command += ["--extra-packages", ":".join(packages)]
command += ["-J", r_dir, "-F", os.path.join(T, "resources.ap_")]
subprocess.run(command, check=True)
