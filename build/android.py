#!/usr/bin/env python3
"""The Android part of the Maven build, run in `initialize` (see pom.xml).

Maven merges no manifests, compiles no resources and puts no AAR on a class path, so this script:
1. lays the sources to compile (src/main/java and stubs/) under target/android/src;
2. unpacks every AAR that copy-dependencies left in target/aar-files (classes.jar, libs/*.jar, res/, manifest, R.txt)
   and writes their jars as a class path for kotlinc, javac and surefire;
3. merges the libraries' manifest entries into the app's manifest;
4. compiles the app's and the libraries' res/ with Debian's aapt against framework-res.apk (API 29), dropping what
   that framework doesn't define publicly;
5. writes R.java for the app and for every library package, with the merged ids;
6. writes com/android/tools/test_config.properties for Robolectric's binary resource mode.
Usage: android.py MIN_SDK
"""
import hashlib, json, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
OUT = os.path.join(TARGET, 'android')
PKG = 'com.ixranex.nothingnotes'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
A = '{http://schemas.android.com/apk/res/android}'
TOOLS = '{http://schemas.android.com/tools}'
ET.register_namespace('android', A[1:-1])
ET.register_namespace('tools', TOOLS[1:-1])
# SDK 35 ids of android attributes that API 29's framework lacks but library styleables name.
LATER_ATTRS = {'lStar': 0x01010647}


def lay_sources():
    src = os.path.join(OUT, 'src')
    shutil.rmtree(src, ignore_errors=True)
    for base in ('src/main/java', 'stubs'):
        top = os.path.join(ROOT, base)
        for d, _, files in os.walk(top):
            for f in files:
                if not f.endswith(('.kt', '.java')):
                    continue
                path = os.path.join(d, f)
                rel = os.path.relpath(path, top)
                dest = os.path.join(src, base.replace('/', '_'), rel)
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                os.link(path, dest)


def unpack_aars():
    libs = []
    folder = os.path.join(TARGET, 'aar-files')
    for name in sorted(os.listdir(folder)) if os.path.isdir(folder) else []:
        if not name.endswith('.aar'):
            continue
        dest = os.path.join(OUT, 'aar', name[:-4])
        stamp = os.path.join(dest, '.stamp')
        if not os.path.exists(stamp):
            shutil.rmtree(dest, ignore_errors=True)
            with zipfile.ZipFile(os.path.join(folder, name)) as z:
                for entry in z.namelist():
                    if entry == 'classes.jar' or entry.startswith(('libs/', 'res/')) or entry in ('AndroidManifest.xml', 'R.txt'):
                        if not entry.endswith('/'):
                            z.extract(entry, dest)
            open(stamp, 'w').close()
        libs.append(dest)
    return libs


def lib_jars(libs):
    jars = []
    for lib in libs:
        if os.path.exists(os.path.join(lib, 'classes.jar')):
            jars.append(os.path.join(lib, 'classes.jar'))
        libdir = os.path.join(lib, 'libs')
        if os.path.isdir(libdir):
            jars += [os.path.join(libdir, j) for j in sorted(os.listdir(libdir)) if j.endswith('.jar')]
    with open(os.path.join(OUT, 'aar-classpath.txt'), 'w') as f:
        f.write(os.pathsep.join(jars))
    with open(os.path.join(OUT, 'aar-classpath-list.txt'), 'w') as f:
        f.write(','.join(jars))


def public_framework():
    cache = os.path.join(OUT, 'framework-public.json')
    if os.path.exists(cache):
        return {k: set(v) for k, v in json.load(open(cache)).items()}
    dump = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    public = {}
    for m in re.finditer(r'spec resource 0x[0-9a-f]+ android:(\w+)/(\S+): flags=0x([0-9a-f]+)', dump):
        if int(m.group(3), 16) & 0x40000000:
            public.setdefault(m.group(1), set()).add(m.group(2))
    json.dump({k: sorted(v) for k, v in public.items()}, open(cache, 'w'))
    return public


def merge_manifest(libs, public_attrs):
    tree = ET.parse(os.path.join(ROOT, 'src/main/AndroidManifest.xml'))
    root = tree.getroot()
    app = root.find('application')
    removed = {e.get(A + 'name') for e in root.iter() if e.get(TOOLS + 'node') == 'remove'}
    names = {e.get(A + 'name') for e in root.iter() if e.get(A + 'name')}
    for lib in libs:
        path = os.path.join(lib, 'AndroidManifest.xml')
        if not os.path.exists(path):
            continue
        lroot = ET.parse(path).getroot()
        for e in lroot:
            if e.tag in ('uses-permission', 'permission') and e.get(A + 'name') not in names | removed:
                names.add(e.get(A + 'name'))
                root.insert(list(root).index(app), e)
        lapp = lroot.find('application')
        for e in (lapp if lapp is not None else []):
            name = e.get(A + 'name')
            if name in removed:
                continue
            if name in names:
                # One InitializationProvider gathers every library's initializers.
                mine = next(x for x in app if x.get(A + 'name') == name)
                have = {m.get(A + 'name') for m in mine}
                for m in e:
                    if m.get(A + 'name') not in have | removed:
                        mine.append(m)
                continue
            names.add(name)
            app.append(e)
    for e in list(root.iter()):
        for child in list(e):
            if child.get(TOOLS + 'node') == 'remove':
                e.remove(child)
        for k in list(e.attrib):
            if k.startswith(TOOLS) or (k.startswith(A) and k[len(A):] not in public_attrs):
                del e.attrib[k]
            else:
                e.set(k, e.get(k).replace('${applicationId}', PKG))
    out = os.path.join(OUT, 'AndroidManifest.xml')
    tree.write(out, encoding='utf-8', xml_declaration=True)
    return out


def copy_lib_res(libs, public):
    attrs = public.get('attr', set())
    ref = re.compile(r'@\*?android:(\w+)/([\w.]+)')

    def unknown(text):
        return any(m.group(2) not in public.get(m.group(1), set()) for m in ref.finditer(text or ''))

    dirs = []
    for lib in libs:
        res = os.path.join(lib, 'res')
        if not os.path.isdir(res):
            continue
        dest = os.path.join(OUT, 'libres', os.path.basename(lib))
        shutil.rmtree(dest, ignore_errors=True)
        for d, _, files in os.walk(res):
            for f in files:
                src = os.path.join(d, f)
                out = os.path.join(dest, os.path.relpath(src, res))
                os.makedirs(os.path.dirname(out), exist_ok=True)
                if not f.endswith('.xml'):
                    shutil.copy(src, out)
                    continue
                text = open(src, encoding='utf-8').read()
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<(macro|overlayable|staging-public-group)\b.*?</\1>', '', text, flags=re.S)

                def keep_item(m):
                    name = m.group(2)
                    if name.startswith('android:') and name[8:] not in attrs:
                        return ''
                    return '' if unknown(m.group(0)) else m.group(0)
                text = re.sub(r'<(item)\s+name="([^"]+)"[^>]*?(?:/>|>.*?</item>)', keep_item, text, flags=re.S)
                text = re.sub(r'<(color|dimen|string|integer|bool|drawable|fraction)\s+name="[^"]+"[^>]*>.*?</\1>',
                              lambda m: '' if unknown(m.group(0)) else m.group(0), text, flags=re.S)
                text = re.sub(r'<attr\s+name="android:(\w+)"\s*/>',
                              lambda m: m.group(0) if m.group(1) in attrs else '', text)

                def keep_attr(m):
                    if m.group(1) not in attrs or unknown(m.group(2)):
                        return ''
                    return m.group(0)
                text = re.sub(r'\sandroid:(\w+)="([^"]*)"', keep_attr, text)
                text = re.sub(r'\s\w+:\w+="@\*?android:\w+/[\w.]+"',
                              lambda m: '' if unknown(m.group(0)) else m.group(0), text)
                open(out, 'w', encoding='utf-8').write(text)
        dirs.append(dest)
    return dirs


def parse_rtxt(path):
    symbols = {}
    for line in open(path):
        parts = line.split(None, 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_r(package, symbols, merged):
    types = {}
    for (rtype, name), (jtype, _) in symbols.items():
        if rtype == 'styleable' and jtype == 'int[]':
            children = sorted(((v, n) for (t, n), (j, v) in symbols.items()
                               if t == 'styleable' and j == 'int' and n.startswith(name + '_')), key=lambda x: int(x[0]))
            ids = []
            for _, child in children:
                attr = child[len(name) + 1:]
                if attr.startswith('android_'):
                    value = public_id.get(attr[8:]) or LATER_ATTRS.get(attr[8:])
                else:
                    value = merged.get(('attr', attr), (None, None))[1]
                if value is not None:
                    ids.append((int(str(value), 0), child))
            ids.sort()
            types.setdefault(rtype, []).append(
                'public static final int[] %s = { %s };' % (name, ', '.join('0x%08x' % v for v, _ in ids)))
            for i, (_, child) in enumerate(ids):
                types[rtype].append('public static final int %s = %d;' % (child, i))
        elif rtype != 'styleable' and (rtype, name) in merged:
            types.setdefault(rtype, []).append('public static final int %s = %s;' % (name, merged[(rtype, name)][1]))
    dest = os.path.join(OUT, 'src', 'r', *package.split('.'), 'R.java')
    os.makedirs(os.path.dirname(dest), exist_ok=True)
    with open(dest, 'w') as f:
        f.write('/* Written by build/android.py from the merged resources. */\npackage %s;\n\npublic final class R {\n' % package)
        for rtype, lines in sorted(types.items()):
            f.write('    public static final class %s {\n        %s\n    }\n' % (rtype, '\n        '.join(lines)))
        f.write('}\n')


public_id = {}


def main():
    min_sdk = sys.argv[1]
    os.makedirs(OUT, exist_ok=True)
    lay_sources()
    libs = unpack_aars()
    lib_jars(libs)
    public = public_framework()
    # Resource inputs: the script, the app's res and manifest, the set of AARs.
    h = hashlib.sha1()
    for base in ('src/main/res', 'src/main/AndroidManifest.xml', 'build/android.py'):
        p = os.path.join(ROOT, base)
        for d, _, files in os.walk(p) if os.path.isdir(p) else [(os.path.dirname(p), [], [os.path.basename(p)])]:
            for f in sorted(files):
                h.update(open(os.path.join(d, f), 'rb').read())
    h.update('\n'.join(libs).encode())
    stamp = os.path.join(OUT, 'res.stamp')
    rtxt = os.path.join(OUT, 'rtxt')
    if not (os.path.exists(stamp) and open(stamp).read() == h.hexdigest()):
        manifest = merge_manifest(libs, public.get('attr', set()))
        resdirs = copy_lib_res(libs, public)
        shutil.rmtree(rtxt, ignore_errors=True)
        os.makedirs(rtxt)
        cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors', '-M', manifest, '-I', FRAMEWORK,
               '--min-sdk-version', min_sdk, '--target-sdk-version', '35', '-S', os.path.join(ROOT, 'src/main/res')]
        for d in resdirs:
            cmd += ['-S', d]
        cmd += ['-F', os.path.join(OUT, 'resources.ap_'), '-J', rtxt, '--output-text-symbols', rtxt]
        run = subprocess.run(cmd, capture_output=True, text=True)
        if run.returncode != 0:
            sys.exit('aapt failed:\n' + run.stderr[-6000:])
        open(stamp, 'w').write(h.hexdigest())
    # android attr ids, for library styleables that name framework attributes
    dump = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout \
        if not public_id else ''
    for m in re.finditer(r'spec resource (0x[0-9a-f]+) android:attr/(\w+):', dump):
        public_id[m.group(2)] = int(m.group(1), 16)
    merged = parse_rtxt(os.path.join(rtxt, 'R.txt'))
    write_r(PKG, merged, merged)
    packages = {}
    for lib in libs:
        r, m = os.path.join(lib, 'R.txt'), os.path.join(lib, 'AndroidManifest.xml')
        if os.path.exists(r) and os.path.getsize(r) and os.path.exists(m):
            package = ET.parse(m).getroot().get('package')
            if package and package != PKG:
                packages.setdefault(package, {}).update(parse_rtxt(r))
    for package, symbols in packages.items():
        write_r(package, symbols, merged)
    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (os.path.join(OUT, 'AndroidManifest.xml'), os.path.join(OUT, 'resources.ap_'), PKG))


if __name__ == '__main__':
    main()
