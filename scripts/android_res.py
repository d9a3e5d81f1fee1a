#!/usr/bin/env python3
"""Android part of the Maven build: unpacks the AARs, compiles res/ with Debian's aapt v1 into an
.ap_ that Robolectric reads, keeps the ids of the committed R.java, and writes the libraries' R
classes.  Usage: android_res.py <project dir> <target dir>

Steps (see the README, "Build"):
 1. copy the classes (classes.jar, libs/*.jar, kotlin modules) of target/aars/main/*.aar into
    target/classes and of target/aars/test/*.aar into target/test-classes;
 2. copy the app's and the libraries' res/ through filters for what aapt v1 can't read;
 3. pin the app's ids with a values/public.xml derived from R.java (attr and anim swap places:
    aapt v1 wants attr as type 1, R.java has anim at 1 and attr at 3);
 4. aapt package, then swap types 1 and 3 back in the .ap_ and in the symbols;
 5. write each library's R from its R.txt names and the merged ids;
 6. write com/android/tools/test_config.properties for Robolectric.
"""
import glob, hashlib, os, re, shutil, struct, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MAX_API = 29  # framework-res.apk's API level
APP_PACKAGE = "com.lorsadex.fezzeh"
APPLICATION_ID = APP_PACKAGE

project, target = sys.argv[1], sys.argv[2]
work = os.path.join(target, "android")


def read(path):
    with open(path, encoding="utf-8") as f:
        return f.read()


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write(text)


# ---------------------------------------------------------------- 1. AAR classes

def unpack_classes(aar, out_dir):
    with zipfile.ZipFile(aar) as z:
        jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for name in jars:
            data = z.read(name)
            tmp = os.path.join(work, "jar.tmp")
            with open(tmp, "wb") as f:
                f.write(data)
            with zipfile.ZipFile(tmp) as j:
                for e in j.namelist():
                    if e.endswith("/") or e.endswith("module-info.class") or e.startswith("META-INF/versions/"):
                        continue
                    if e.startswith("META-INF/") and not e.endswith(".kotlin_module"):
                        continue
                    dest = os.path.join(out_dir, e)
                    os.makedirs(os.path.dirname(dest), exist_ok=True)
                    with open(dest, "wb") as f:
                        f.write(j.read(e))


# ---------------------------------------------------------------- 2. filtered res copies

def api_of(dirname):
    m = re.search(r"-v(\d+)(?:-|$)", dirname)
    return int(m.group(1)) if m else 0


def filter_values(text):
    macros = dict(re.findall(r'<macro\s+name="([^"]+)"\s*>([^<]*)</macro>', text))
    if macros:
        text = re.sub(r'\s*<macro\s+name="[^"]+"\s*>[^<]*</macro>', "", text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)

    def styleable(m):
        body = re.sub(r'<attr\b[^>]*name="android:[^>]*>',
                      lambda a: re.sub(r'\s+format="[^"]*"', "", a.group(0)), m.group(0))
        return re.sub(r'\s*<attr\s+name="android:lStar"\s*/>', "", body)
    text = re.sub(r"<declare-styleable\b.*?</declare-styleable>", styleable, text, flags=re.S)
    text = re.sub(r'<dimen\s+name="([^"]+)"\s*>\s*([0-9.]+%)\s*</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    return text, macros


def filter_xml(text):
    # aapt v1 does not accept a reference to an id that is defined later in the same file.
    return re.sub(r'"@id/', '"@+id/', text)


def copy_res(src, dest, macros):
    """Copies res folder src to dest through the filters, collecting the macros it meets."""
    for d in sorted(os.listdir(src)):
        sd = os.path.join(src, d)
        if not os.path.isdir(sd) or api_of(d) > MAX_API:
            continue
        for name in sorted(os.listdir(sd)):
            sp, dp = os.path.join(sd, name), os.path.join(dest, d, name)
            os.makedirs(os.path.dirname(dp), exist_ok=True)
            if name.endswith(".xml"):
                text = read(sp)
                if d.startswith("values"):
                    text, found = filter_values(text)
                    macros.update(found)
                else:
                    text = filter_xml(text)
                write(dp, text)
            else:
                shutil.copyfile(sp, dp)


def apply_macros(res_dirs, macros):
    if not macros:
        return
    for root in res_dirs:
        for path in glob.glob(os.path.join(root, "*", "*.xml")):
            text = read(path)
            if "@macro/" in text:
                for _ in range(5):
                    text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
                write(path, text)


# ---------------------------------------------------------------- 3. public.xml from R.java

def r_java_ids(path):
    ids, kind = {}, None
    for line in read(path).splitlines():
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r"\s*public static (?:final )?int (\w+) = (0x[0-9a-fA-F]+);", line)
        if m and kind:
            ids[(kind, m.group(1))] = int(m.group(2), 16)
    return ids


def defined_resources(res_dir):
    """{(type, R name): resource name} of every resource res_dir defines."""
    out = {}
    for d in os.listdir(res_dir):
        base = d.split("-")[0]
        for path in glob.glob(os.path.join(res_dir, d, "*")):
            name = os.path.basename(path)
            if base == "values":
                text = read(path)
                for tag, attrs in re.findall(r"<(string|color|dimen|style|attr|integer|bool|item|array|string-array|integer-array|plurals|declare-styleable)\b([^>]*)>", text):
                    nm = re.search(r'name="([^"]+)"', attrs)
                    if not nm:
                        continue
                    n = nm.group(1)
                    if tag == "item":
                        t = re.search(r'type="([^"]+)"', attrs)
                        if t:
                            out[(t.group(1), n.replace(".", "_"))] = n
                    elif tag in ("string-array", "integer-array"):
                        out[("array", n)] = n
                    elif tag == "declare-styleable":
                        continue
                    elif not n.startswith("android:"):
                        out[(tag, n.replace(".", "_"))] = n
                # attrs declared inside a declare-styleable with a format are attrs too
                for n in re.findall(r'<attr\s+name="([^":]+)"\s+format=', text):
                    out[("attr", n)] = n
            else:
                out[(base, name.split(".")[0])] = name.split(".")[0]
    return out


SWAP = {1: 3, 3: 1}


def swap_id(v):
    if (v >> 24) == 0x7F and ((v >> 16) & 0xFF) in SWAP:
        return (v & 0xFF00FFFF) | (SWAP[(v >> 16) & 0xFF] << 16)
    return v


# ---------------------------------------------------------------- 4. type swap in the .ap_

REF_TYPES = (0x01, 0x02, 0x07, 0x08)


def swap_value(buf, off):
    """Res_value at off: size(2) res0(1) dataType(1) data(4)."""
    if buf[off + 3] in REF_TYPES:
        v = struct.unpack_from("<I", buf, off + 4)[0]
        struct.pack_into("<I", buf, off + 4, swap_id(v))


def swap_arsc(data):
    buf = bytearray(data)
    _, header_size, _ = struct.unpack_from("<HHI", buf, 0)
    pos = header_size
    while pos < len(buf):
        ctype, chsize, csize = struct.unpack_from("<HHI", buf, pos)
        if ctype == 0x0200:
            swap_package(buf, pos, chsize, csize)
        pos += csize
    return bytes(buf)


def swap_package(buf, start, header_size, size):
    pkg_id = struct.unpack_from("<I", buf, start + 8)[0]
    type_strings = struct.unpack_from("<I", buf, start + 8 + 4 + 256)[0]
    if pkg_id == 0x7F:
        # type names: index id-1; swap the offsets of strings 0 and 2
        sp = start + type_strings
        sp_header = struct.unpack_from("<H", buf, sp + 2)[0]
        count = struct.unpack_from("<I", buf, sp + 8)[0]
        if count >= 3:
            o0 = struct.unpack_from("<I", buf, sp + sp_header)[0]
            o2 = struct.unpack_from("<I", buf, sp + sp_header + 8)[0]
            struct.pack_into("<I", buf, sp + sp_header, o2)
            struct.pack_into("<I", buf, sp + sp_header + 8, o0)
    pos = start + header_size
    end = start + size
    while pos < end:
        ctype, chsize, csize = struct.unpack_from("<HHI", buf, pos)
        if ctype in (0x0201, 0x0202) and pkg_id == 0x7F and buf[pos + 8] in SWAP:
            buf[pos + 8] = SWAP[buf[pos + 8]]
        if ctype == 0x0201:
            swap_type_chunk(buf, pos, chsize)
        pos += csize


def swap_type_chunk(buf, pos, header_size):
    flags = buf[pos + 9]
    count, entries_start = struct.unpack_from("<II", buf, pos + 12)
    if flags & 0x01:  # sparse entries are not written by aapt v1
        raise SystemExit("sparse resource type chunk: not supported")
    for i in range(count):
        off = struct.unpack_from("<I", buf, pos + header_size + 4 * i)[0]
        if off == 0xFFFFFFFF:
            continue
        e = pos + entries_start + off
        esize, eflags = struct.unpack_from("<HH", buf, e)
        if eflags & 0x0001:  # complex: parent, count, then maps
            parent, n = struct.unpack_from("<II", buf, e + 8)
            struct.pack_into("<I", buf, e + 8, swap_id(parent))
            m = e + esize
            for _ in range(n):
                name = struct.unpack_from("<I", buf, m)[0]
                struct.pack_into("<I", buf, m, swap_id(name))
                swap_value(buf, m + 4)
                m += 12
        else:
            swap_value(buf, e + esize)


def swap_xml(data):
    buf = bytearray(data)
    ctype, header_size, size = struct.unpack_from("<HHI", buf, 0)
    if ctype != 0x0003:
        return data
    pos = header_size
    while pos < len(buf):
        ctype, chsize, csize = struct.unpack_from("<HHI", buf, pos)
        if ctype == 0x0180:
            for i in range((csize - chsize) // 4):
                o = pos + chsize + 4 * i
                struct.pack_into("<I", buf, o, swap_id(struct.unpack_from("<I", buf, o)[0]))
        elif ctype == 0x0102:
            ext = pos + chsize
            attr_start, attr_size, attr_count = struct.unpack_from("<HHH", buf, ext + 8)
            for i in range(attr_count):
                swap_value(buf, ext + attr_start + i * attr_size + 12)
        elif ctype == 0x0104:
            swap_value(buf, pos + chsize + 4)
        pos += csize
    return bytes(buf)


def swap_apk(path):
    tmp = path + ".tmp"
    with zipfile.ZipFile(path) as zin, zipfile.ZipFile(tmp, "w") as zout:
        for info in zin.infolist():
            data = zin.read(info.filename)
            if info.filename == "resources.arsc":
                data = swap_arsc(data)
            elif info.filename.endswith(".xml") and data[:2] == b"\x03\x00":
                data = swap_xml(data)
            zout.writestr(info, data)
    os.replace(tmp, path)


# ---------------------------------------------------------------- symbols and library R classes

def parse_symbols(path):
    """R.txt -> ({(type, name): id}, {styleable: [ids]}, {styleable: {entry: index}}).
    The index entries of a styleable follow its array line."""
    ids, arrays, index = {}, {}, {}
    current = None
    for line in read(path).splitlines():
        parts = line.split(None, 3)
        if len(parts) < 4:
            continue
        kind, typ, name, value = parts
        if kind == "int[]":
            arrays[name] = [int(v.strip(), 16) for v in value.strip("{} ").split(",") if v.strip()]
            current = index.setdefault(name, {})
        elif typ == "styleable":
            current[name] = int(value, 0)
        else:
            ids[(typ, name)] = int(value, 16)
    return ids, arrays, index


def write_symbols(path, ids, arrays, index):
    lines = []
    for (typ, name), v in sorted(ids.items()):
        lines.append("int %s %s 0x%08x" % (typ, name, v))
    for name, vals in sorted(arrays.items()):
        lines.append("int[] styleable %s { %s }" % (name, ", ".join("0x%08x" % v for v in vals)))
        for entry, v in index[name].items():
            lines.append("int styleable %s %d" % (entry, v))
    write(path, "\n".join(lines) + "\n")


def library_r(package, lib_txt, merged):
    ids, arrays, index = merged
    lib_ids, lib_arrays, lib_index = parse_symbols(lib_txt)
    classes = {}
    for (typ, name) in lib_ids:
        if (typ, name) in ids:
            classes.setdefault(typ, []).append("    public static final int %s = 0x%08x;" % (name, ids[(typ, name)]))
    styl = []
    for sname, lib_vals in lib_arrays.items():
        if sname not in arrays:
            continue
        merged_vals = arrays[sname]
        vals = list(merged_vals)
        # framework attrs the library lists but the merged symbols lack (dropped for API 29)
        for v in lib_vals:
            if (v >> 24) == 0x01 and v not in vals:
                vals.append(v)
        vals.sort()
        styl.append("    public static final int[] %s = { %s };" % (sname, ", ".join("0x%08x" % v for v in vals)))
        for entry, lib_i in lib_index[sname].items():
            if entry in index[sname]:
                attr_id = merged_vals[index[sname][entry]]
            elif lib_i < len(lib_vals) and (lib_vals[lib_i] >> 24) == 0x01:
                attr_id = lib_vals[lib_i]
            else:
                continue
            styl.append("    public static final int %s = %d;" % (entry, vals.index(attr_id)))
    if styl:
        classes["styleable"] = styl
    out = ["package %s;" % package, "", "public final class R {"]
    for typ in sorted(classes):
        out.append("  public static final class %s {" % typ)
        out.extend("  " + l for l in classes[typ])
        out.append("  }")
    out.append("}")
    return "\n".join(out) + "\n"


# ---------------------------------------------------------------- main

def main():
    os.makedirs(work, exist_ok=True)
    classes_dir = os.path.join(target, "classes")
    test_classes_dir = os.path.join(target, "test-classes")
    aars = sorted(glob.glob(os.path.join(target, "aars", "main", "*.aar")))
    test_aars = sorted(glob.glob(os.path.join(target, "aars", "test", "*.aar")))

    # Inputs that decide the resource output; unchanged inputs skip steps 2-6.
    h = hashlib.sha256()
    inputs = aars + sorted(glob.glob(os.path.join(project, "src/main/res/**/*"), recursive=True)) + \
        sorted(glob.glob(os.path.join(project, "src/main/assets/**/*"), recursive=True)) + \
        [os.path.join(project, "src/main/AndroidManifest.xml"),
         os.path.join(project, "src/main/java/com/lorsadex/fezzeh/R.java"), __file__]
    for p in inputs:
        if os.path.isfile(p):
            h.update(p.encode())
            with open(p, "rb") as f:
                h.update(f.read())
    stamp = os.path.join(work, "stamp")
    fresh = os.path.exists(stamp) and read(stamp) == h.hexdigest() and os.path.exists(os.path.join(classes_dir, "androidx"))

    for aar in aars:
        if not fresh:
            unpack_classes(aar, classes_dir)
    for aar in test_aars:
        unpack_classes(aar, test_classes_dir)
    write_test_config(test_classes_dir)
    if fresh:
        return

    # -- unpack res/assets/R.txt/manifest of each AAR
    libs = []
    lib_root = os.path.join(work, "libs")
    shutil.rmtree(lib_root, ignore_errors=True)
    assets = os.path.join(work, "assets")
    shutil.rmtree(assets, ignore_errors=True)
    for aar in aars:
        name = os.path.splitext(os.path.basename(aar))[0]
        d = os.path.join(lib_root, name)
        with zipfile.ZipFile(aar) as z:
            for e in z.namelist():
                if e.startswith(("res/", "assets/")) or e in ("R.txt", "AndroidManifest.xml"):
                    if not e.endswith("/"):
                        z.extract(e, d)
        manifest = os.path.join(d, "AndroidManifest.xml")
        package = re.search(r'package="([^"]+)"', read(manifest)).group(1) if os.path.exists(manifest) else None
        libs.append((name, d, package))
        if os.path.isdir(os.path.join(d, "assets")):
            shutil.copytree(os.path.join(d, "assets"), assets, dirs_exist_ok=True)
    app_assets = os.path.join(project, "src/main/assets")
    if os.path.isdir(app_assets):
        shutil.copytree(app_assets, assets, dirs_exist_ok=True)
    os.makedirs(assets, exist_ok=True)

    # -- filtered copies
    res_root = os.path.join(work, "res")
    shutil.rmtree(res_root, ignore_errors=True)
    macros = {}
    app_res = os.path.join(res_root, "app")
    copy_res(os.path.join(project, "src/main/res"), app_res, macros)
    res_dirs = [app_res]
    for name, d, package in libs:
        if os.path.isdir(os.path.join(d, "res")):
            dest = os.path.join(res_root, name)
            copy_res(os.path.join(d, "res"), dest, macros)
            res_dirs.append(dest)
    apply_macros(res_dirs, macros)

    # -- public.xml: the ids of R.java for what res/ defines (attr and anim swapped for aapt)
    r_ids = r_java_ids(os.path.join(project, "src/main/java/com/lorsadex/fezzeh/R.java"))
    defined = defined_resources(app_res)
    publics, items = [], []
    for (typ, name), v in sorted(r_ids.items(), key=lambda kv: kv[1]):
        if typ == "id":
            items.append('  <item type="id" name="%s"/>' % name)
        elif (typ, name) not in defined:
            continue
        publics.append('  <public type="%s" name="%s" id="0x%08x"/>' % (typ, defined.get((typ, name), name), swap_id(v)))
    write(os.path.join(app_res, "values", "public.xml"),
          "<resources>\n" + "\n".join(items + publics) + "\n</resources>\n")

    # -- manifest with the application id filled in
    manifest = read(os.path.join(project, "src/main/AndroidManifest.xml")).replace("${applicationId}", APPLICATION_ID)
    merged_manifest = os.path.join(work, "AndroidManifest.xml")
    write(merged_manifest, manifest)
    # Robolectric reads the text manifest above; aapt links against API 29, which lacks the
    # foreground service types microphone and camera, so its copy goes without the types.
    aapt_manifest = os.path.join(work, "aapt", "AndroidManifest.xml")
    write(aapt_manifest, re.sub(r'\s+android:foregroundServiceType="[^"]*"', "", manifest))

    # -- aapt
    gen = os.path.join(work, "gen")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(work, "app.ap_")
    cmd = ["aapt", "package", "-f", "-m", "-J", gen, "-M", aapt_manifest, "-I", FRAMEWORK,
           "-A", assets, "-F", apk, "--auto-add-overlay", "--no-crunch",
           "--output-text-symbols", gen]
    for d in res_dirs:
        cmd += ["-S", d]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        raise SystemExit("aapt failed")
    swap_apk(apk)

    ids, arrays, index = parse_symbols(os.path.join(gen, "R.txt"))
    ids = {k: swap_id(v) for k, v in ids.items()}
    arrays = {k: [swap_id(v) for v in vals] for k, vals in arrays.items()}
    write_symbols(os.path.join(work, "R.txt"), ids, arrays, index)

    # -- the committed R.java must agree with the .ap_
    bad = ["%s.%s R.java 0x%08x, aapt 0x%08x" % (t, n, v, ids[(t, n)])
           for (t, n), v in r_ids.items() if (t, n) in ids and ids[(t, n)] != v]
    if bad:
        raise SystemExit("ids differ from R.java:\n  " + "\n  ".join(bad))

    # -- library R classes
    r_src = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(r_src, ignore_errors=True)
    by_package = {}
    for name, d, package in libs:
        txt = os.path.join(d, "R.txt")
        if package and package != APP_PACKAGE and os.path.exists(txt) and os.path.getsize(txt) > 0:
            by_package.setdefault(package, []).append(txt)
    for package, txts in by_package.items():
        combined = os.path.join(work, "R-%s.txt" % package)
        seen, lines = set(), []
        for t in txts:
            for line in read(t).splitlines():
                key = tuple(line.split()[:3])
                if key not in seen:
                    seen.add(key)
                    lines.append(line)
        write(combined, "\n".join(lines) + "\n")
        write(os.path.join(r_src, *package.split("."), "R.java"), library_r(package, combined, (ids, arrays, index)))

    write(stamp, h.hexdigest())


def write_test_config(test_classes_dir):
    write(os.path.join(test_classes_dir, "com", "android", "tools", "test_config.properties"),
          "android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n" % (
              os.path.join(work, "AndroidManifest.xml"), os.path.join(work, "app.ap_"), APP_PACKAGE))


if __name__ == "__main__":
    main()
