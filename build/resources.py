#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AARs' classes, links the app's res/ with the
AARs' res/ through Debian's aapt, writes R.java for the app and for each library package, and tells
Robolectric where the manifest and the linked resources are.

Usage: resources.py TARGET_DIR FRAMEWORK_RES_APK
"""
import os, re, shutil, subprocess, sys, zipfile

target, framework = sys.argv[1], sys.argv[2]
base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
aar_dir = os.path.join(target, 'aar')
res_out = os.path.join(target, 'aar-res')
gen = os.path.join(target, 'generated-sources', 'r')
manifest = os.path.join(base, 'src', 'main', 'AndroidManifest.xml')
app_res = os.path.join(base, 'src', 'main', 'res')
TEST_AARS = ('monitor-', 'espresso-idling-resource-')
# Folders aapt v1 can't link (dynamic colour, attributes of API 31+)
SKIP_FOLDERS = ('-v31', '-v33', '-v34', '-v35')


def unpack_classes(folder, dest):
    jars = [os.path.join(folder, 'classes.jar')]
    if os.path.isdir(os.path.join(folder, 'libs')):
        jars += [os.path.join(folder, 'libs', j) for j in sorted(os.listdir(os.path.join(folder, 'libs'))) if j.endswith('.jar')]
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(dest, [n for n in z.namelist() if n.endswith('.class')])


def fix_values(text, macros):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)

    def styleable(m):
        return re.sub(r'(<attr) format="[^"]*" (name="android:[^"]+")', r'\1 \2',
                      re.sub(r'(<attr name="android:[^"]+") format="[^"]*"', r'\1', m.group(0)))
    text = re.sub(r'<declare-styleable.*?</declare-styleable>', styleable, text, flags=re.S)
    text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
    text = text.replace('android:lStar', 'lStar')
    return inline_macros(text, macros)


def inline_macros(text, macros):
    for _ in range(5):
        new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
        if new == text:
            break
        text = new
    return text


def copy_res(src, dest, macros):
    for folder in sorted(os.listdir(src)):
        if folder.endswith(SKIP_FOLDERS) or '-v31-' in folder:
            continue
        os.makedirs(os.path.join(dest, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            s, d = os.path.join(src, folder, name), os.path.join(dest, folder, name)
            if not name.endswith('.xml'):
                shutil.copyfile(s, d)
                continue
            text = open(s, encoding='utf-8').read()
            if folder.startswith('values'):
                text = fix_values(text, macros)
            else:
                text = inline_macros(text.replace('"@id/', '"@+id/').replace('android:lStar', 'lStar'), macros)
            open(d, 'w', encoding='utf-8').write(text)


def read_symbols(path):
    """(type, name) -> the line of an R.txt"""
    symbols = {}
    for line in open(path, encoding='utf-8'):
        parts = line.split(' ', 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = line.rstrip('\n')
    return symbols


def write_r(package, wanted, app_symbols):
    by_type = {}
    for key in wanted:
        if key in app_symbols:
            by_type.setdefault(key[0], []).append(app_symbols[key])
        elif (key[0], key[1].replace('android_lStar', 'lStar')) in app_symbols:
            # android:lStar (API 31) is linked as a local attr: keep the library's name for its index
            line = app_symbols[(key[0], key[1].replace('android_lStar', 'lStar'))].split(' ')
            by_type.setdefault(key[0], []).append(' '.join(line[:2] + [key[1]] + line[3:]))
    out = ['package %s;' % package, '', 'public final class R {']
    for t in sorted(by_type):
        out.append('    public static final class %s {' % t)
        for line in sorted(by_type[t]):
            kind, _, name, value = line.split(' ', 3)
            if kind == 'int[]':
                out.append('        public static final int[] %s = %s;' % (name, value))
            else:
                out.append('        public static final int %s = %s;' % (name, value))
        out.append('    }')
    out.append('}')
    folder = os.path.join(gen, *package.split('.'))
    os.makedirs(folder, exist_ok=True)
    open(os.path.join(folder, 'R.java'), 'w', encoding='utf-8').write('\n'.join(out) + '\n')


def main():
    classes = os.path.join(target, 'classes')
    test_classes = os.path.join(target, 'test-classes')
    for aar in sorted(os.listdir(aar_dir + '-files')):
        folder = os.path.join(aar_dir, aar[:-4])
        if not os.path.isdir(folder):
            with zipfile.ZipFile(os.path.join(aar_dir + '-files', aar)) as z:
                z.extractall(folder)
    libs = []
    for folder in sorted(os.listdir(aar_dir)):
        path = os.path.join(aar_dir, folder)
        if folder.startswith(TEST_AARS):
            unpack_classes(path, test_classes)
        else:
            unpack_classes(path, classes)
            libs.append(path)

    macros = {}
    for lib in libs:
        for root, _, files in os.walk(os.path.join(lib, 'res')):
            for f in files:
                if f.endswith('.xml') and os.path.basename(root).startswith('values'):
                    for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(os.path.join(root, f), encoding='utf-8').read()):
                        macros[m.group(1)] = m.group(2).strip()
    shutil.rmtree(res_out, ignore_errors=True)
    res_dirs = [app_res] if os.path.isdir(app_res) else []
    packages = []
    for lib in libs:
        name = os.path.basename(lib)
        if os.path.isdir(os.path.join(lib, 'res')) and os.listdir(os.path.join(lib, 'res')):
            copy_res(os.path.join(lib, 'res'), os.path.join(res_out, name), macros)
            res_dirs.append(os.path.join(res_out, name))
        package = re.search(r'package="([^"]+)"', open(os.path.join(lib, 'AndroidManifest.xml'), encoding='utf-8').read()).group(1)
        if os.path.exists(os.path.join(lib, 'R.txt')):
            packages.append((package, os.path.join(lib, 'R.txt')))

    os.makedirs(gen, exist_ok=True)
    apk = os.path.join(target, 'resources.apk')
    symbols = os.path.join(target, 'r-symbols')
    os.makedirs(symbols, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-J', gen, '-M', manifest,
           '-I', framework, '-F', apk, '--output-text-symbols', symbols]
    for d in res_dirs:
        cmd += ['-S', d]
    subprocess.run(cmd, check=True)

    app_symbols = read_symbols(os.path.join(symbols, 'R.txt'))
    app_package = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read()).group(1)
    for package, r_txt in packages:
        if package != app_package:
            write_r(package, read_symbols(r_txt).keys(), app_symbols)

    config = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w', encoding='utf-8') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (manifest, apk, app_package))


main()
