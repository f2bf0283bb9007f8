#!/usr/bin/env python3
"""Prepares what Maven can't do for an Android library: run from the project's root before `mvn`.

1. copies the Android libraries listed in tools/android/pom.xml (and dotsindicator, whose POM Maven can't read),
2. unpacks each AAR and merges all their classes into target/android/android-libs.jar (compile class path),
3. rewrites the few aapt2-only constructs in the libraries' res/ that Debian's aapt 1 can't read,
4. runs aapt once over src/main/res and every library's res/: R classes of the SDK's and the libraries'
   packages into target/generated-sources/r, the resource apk that Robolectric loads,
5. writes com/android/tools/test_config.properties, which points Robolectric at that apk and the manifest.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.getcwd()
OUT = os.path.join(ROOT, 'target', 'android')
DEPS = os.path.join(OUT, 'deps')
AARS = os.path.join(OUT, 'aar')
GEN = os.path.join(ROOT, 'target', 'generated-sources', 'r')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
SIGNATURE = re.compile(r'META-INF/(MANIFEST\.MF|[^/]+\.(SF|RSA|DSA|EC))$')
SDK_PACKAGES = ['sk.telvotec.' + p for p in ('auth', 'base', 'core', 'pinmanagement', 'sign', 'tutorial')]


def run(*cmd):
    subprocess.run(cmd, check=True)


def fetch():
    mvn = ['mvn', '-B', '-q']
    run(*mvn, '-f', 'tools/android/pom.xml', 'dependency:copy-dependencies', '-DoutputDirectory=' + DEPS)
    run(*mvn, '-f', 'tools/android/pom.xml', 'dependency:copy',
        '-Dartifact=com.tbuonomo:dotsindicator:5.1.0:aar', '-DoutputDirectory=' + DEPS)


def unpack():
    shutil.rmtree(AARS, ignore_errors=True)
    jars, libraries = [], []
    for name in sorted(os.listdir(DEPS)):
        path = os.path.join(DEPS, name)
        if name.endswith('.jar'):
            jars.append(path)
        elif name.endswith('.aar'):
            target = os.path.join(AARS, name[:-4])
            with zipfile.ZipFile(path) as aar:
                aar.extractall(target)
            jars.append(os.path.join(target, 'classes.jar'))
            libs = os.path.join(target, 'libs')
            if os.path.isdir(libs):
                jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs))]
            with open(os.path.join(target, 'AndroidManifest.xml'), encoding='utf-8') as f:
                package = re.search(r'package="([^"]+)"', f.read()).group(1)
            if os.path.isdir(os.path.join(target, 'res')):
                libraries.append((package, target))
    merged = os.path.join(OUT, 'android-libs.jar')
    seen = set()
    with zipfile.ZipFile(merged, 'w', zipfile.ZIP_DEFLATED) as out:
        for jar in jars:
            if not os.path.exists(jar):
                continue
            with zipfile.ZipFile(jar) as z:
                for entry in z.infolist():
                    if entry.is_dir() or entry.filename in seen or SIGNATURE.match(entry.filename):
                        continue
                    seen.add(entry.filename)
                    out.writestr(entry, z.read(entry))
    return libraries


def rewrite(res, rtxt):
    """Debian's aapt 1 reads none of these aapt2-only forms; each rewrite keeps what the resource means."""
    for d in os.listdir(res):
        if re.search(r'-v3\d', d):  # API 30+ overlays: the framework aapt links against is older
            shutil.rmtree(os.path.join(res, d))
    macros, declared_ids = {}, set()
    values = [os.path.join(res, d, f) for d in os.listdir(res) if d.startswith('values')
              for f in os.listdir(os.path.join(res, d))]
    for path in values:
        with open(path, encoding='utf-8') as f:
            text = f.read()
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[m.group(1)] = m.group(2)
    for d in os.listdir(res):
        for f in os.listdir(os.path.join(res, d)):
            path = os.path.join(res, d, f)
            if not f.endswith('.xml'):
                continue
            with open(path, encoding='utf-8') as fh:
                text = fh.read()
            new = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
            new = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], new)
            if d.startswith('values'):
                new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
                new = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', new)
                new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', new)
                new = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', new)
                new = new.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
                new = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>',
                             r'<item name="\1" type="dimen" format="fraction">\2</item>', new)
                declared_ids.update(re.findall(r'<item type="id" name="([^"]+)"', new))
                declared_ids.update(re.findall(r'<item name="([^"]+)" type="id"', new))
            if new != text:
                with open(path, 'w', encoding='utf-8') as fh:
                    fh.write(new)
    if os.path.exists(rtxt):  # ids that aapt2 took from R.txt but no layout declares with @+id
        with open(rtxt, encoding='utf-8') as f:
            ids = [l.split()[2] for l in f if l.startswith('int id ')]
        missing = [i for i in ids if i not in declared_ids]
        os.makedirs(os.path.join(res, 'values'), exist_ok=True)
        with open(os.path.join(res, 'values', 'zz_rtxt_ids.xml'), 'w', encoding='utf-8') as f:
            f.write('<resources>\n' + ''.join(f'<item type="id" name="{i}"/>\n' for i in missing) + '</resources>\n')


def aapt(libraries):
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '-I', FRAMEWORK,
           '-M', 'src/main/AndroidManifest.xml']
    if os.path.isdir('src/main/res'):
        cmd += ['-S', 'src/main/res']
    for _, target in libraries:
        rewrite(os.path.join(target, 'res'), os.path.join(target, 'R.txt'))
        cmd += ['-S', os.path.join(target, 'res')]
    if os.path.isdir('src/main/assets'):
        cmd += ['-A', 'src/main/assets']
    packages = SDK_PACKAGES + sorted({p for p, _ in libraries})
    cmd += ['--extra-packages', ':'.join(packages), '-J', GEN, '-F', os.path.join(OUT, 'resources.ap_')]
    run(*cmd)


def test_config():
    config = os.path.join(OUT, 'test-config', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w', encoding='utf-8') as f:
        f.write(f'android_merged_manifest={ROOT}/src/main/AndroidManifest.xml\n'
                f'android_resource_apk={OUT}/resources.ap_\n'
                f'android_custom_package=sk.veldatix.eidmsdk\n')


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    fetch()
    aapt(unpack())
    test_config()
    print('prepared', OUT, file=sys.stderr)
