#!/usr/bin/env python3
"""Android build steps Maven lacks, run by exec-maven-plugin before compiling (no Gradle, no Android SDK):
fetch the AndroidX AARs, unpack their classes onto the class paths, compile app + library resources with
Debian's aapt into one resource table, compile the libraries' R classes, and point Robolectric at it all.
Usage: android.py LOCAL_REPO OFFLINE MAVEN_HOME (pom.xml passes them)."""
import glob, io, os, re, shutil, subprocess, sys, zipfile

# group version artifact...: the AARs (plain jars are ordinary dependencies in pom.xml); "test": test class path only
AARS = """
androidx.activity 1.9.3 activity activity-compose activity-ktx
androidx.annotation 1.4.1 annotation-experimental
androidx.arch.core 2.2.0 core-runtime
androidx.autofill 1.0.0 autofill
androidx.compose.animation 1.7.6 animation-android animation-core-android
androidx.compose.foundation 1.7.6 foundation-android foundation-layout-android
androidx.compose.material 1.7.6 material-icons-core-android material-icons-extended-android material-ripple-android
androidx.compose.material3 1.3.1 material3-android
androidx.compose.runtime 1.7.6 runtime-android runtime-saveable-android
androidx.compose.ui 1.7.6 ui-android ui-geometry-android ui-graphics-android ui-text-android ui-unit-android ui-util-android
androidx.core 1.13.1 core core-ktx
androidx.customview 1.0.0 customview-poolingcontainer
androidx.emoji2 1.3.0 emoji2
androidx.graphics 1.0.1 graphics-path
androidx.interpolator 1.0.0 interpolator
androidx.lifecycle 2.8.7 lifecycle-livedata-core lifecycle-process lifecycle-runtime-android lifecycle-runtime-compose-android lifecycle-runtime-ktx-android lifecycle-viewmodel-android lifecycle-viewmodel-ktx lifecycle-viewmodel-savedstate
androidx.profileinstaller 1.3.1 profileinstaller
androidx.savedstate 1.2.1 savedstate savedstate-ktx
androidx.startup 1.1.1 startup-runtime
androidx.tracing 1.1.0 tracing
androidx.versionedparcelable 1.1.1 versionedparcelable
test androidx.compose.ui 1.7.6 ui-test-android ui-test-junit4-android
test androidx.test 1.7.0 core runner
test androidx.test 1.8.0 monitor
test androidx.test 1.0.1 annotation
test androidx.test.espresso 3.7.0 espresso-core espresso-idling-resource
test androidx.test.ext 1.3.0 junit
test androidx.test.services 1.6.0 storage
"""
APP, FW = 'de.qualadex.airvox', '/usr/share/android-framework-res/framework-res.apk'
repo, offline, mvn_home = sys.argv[1:4]
libs = []
for line in AARS.split('\n')[1:-1]:
    test, (g, v, *arts) = line.startswith('test '), line.removeprefix('test ').split()
    libs += [(g, a, v, test) for a in arts]
aar_path = lambda g, a, v, _: f"{repo}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.aar"
os.makedirs('target/r', exist_ok=True)
if missing := [l for l in libs if not os.path.exists(aar_path(*l))]:
    # Maven downloads them through a throw-away POM: each AAR without its POM's (ill-typed) dependencies
    x = '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'
    deps = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                   f'<type>aar</type>{x}</dependency>' for g, a, v, _ in missing)
    open('target/r/pom.xml', 'w').write('<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId>'
        f'<artifactId>x</artifactId><version>0</version><dependencies>{deps}</dependencies></project>')
    subprocess.run([f'{mvn_home}/bin/mvn', '-B', '-q', '-f', 'target/r/pom.xml', f'-Dmaven.repo.local={repo}',
                    *['-o'] * (offline == 'true'), 'dependency:resolve'], check=True)

# classes.jar (and libs/*.jar) of each AAR -> target/classes or target/test-classes; res/ -> target/aar/*/res
res, pkgs = [], []
for l in libs:
    aar, d = zipfile.ZipFile(aar_path(*l)), f'target/aar/{l[0]}.{l[1]}/'
    for n in aar.namelist():
        if n == 'classes.jar' or n.startswith('libs/') and n.endswith('.jar'):
            jar = zipfile.ZipFile(io.BytesIO(aar.read(n)))
            jar.extractall('target/test-classes' if l[3] else 'target/classes', [m for m in jar.namelist() if m[-1] != '/'])
        elif n.startswith('res/values') and n.endswith('.xml'):  # aapt2-only syntax that aapt v1 rejects
            os.makedirs(d + os.path.dirname(n), exist_ok=True)
            s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', aar.read(n).decode())
            # android:lStar is API 31, unknown to the API 29 framework-res.apk: a local attr keeps the R field name
            open(d + n, 'w').write(s.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>'))
        elif n.startswith('res/') and n[-1] != '/':
            aar.extract(n, d)
    if os.path.isdir(d + 'res'):
        res += ['-S', d + 'res']
    if 'R.txt' in aar.namelist() and aar.read('R.txt').strip():  # only libraries with resources need an R class
        pkgs.append(re.search(rb'package="([^"]+)"', aar.read('AndroidManifest.xml'))[1].decode())

# one resource table for app + libraries; the app's own ids are pinned by res/values/public.xml
if not (shutil.which('aapt') and os.path.exists(FW)):
    subprocess.run('apt-get install -y -q aapt android-framework-res || { apt-get update -q && '
                   'apt-get install -y -q aapt android-framework-res; }', shell=True, check=True)
# createComposeRule() hosts content in a bare ComponentActivity (ui-test-manifest's entry in a Gradle build);
# Robolectric takes the activities from the binary manifest inside the resource APK
man = open('src/main/AndroidManifest.xml').read().replace(
    '</application>', '<activity android:name="androidx.activity.ComponentActivity"/></application>')
for _ in range(5):
    open('target/AndroidManifest.xml', 'w').write(man)
    r = subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'target/AndroidManifest.xml', '-I', FW,
                        '-S', 'src/main/res', *res, '-F', 'target/resources.ap_', '-J', 'target/r', '--extra-packages',
                        ':'.join(pkgs)], capture_output=True, text=True)
    # manifest attributes newer than API 29 (dataExtractionRules, foregroundServiceType="microphone", ...): drop them
    bad = re.findall(r"AndroidManifest.xml:\d+: error: .*?(?:attribute '|at ')(\w+)'", r.stderr)
    if r.returncode == 0 or not bad:
        break
    print('aapt (API 29) cannot take, left out of the test manifest:', *bad)
    man = re.sub(rf'\s+android:({"|".join(bad)})="[^"]*"', '', man)
sys.stderr.write(r.stderr)
r.check_returncode()

# the app's R.java is hand-written: compile only the libraries' R classes
app_r = f"target/r/{APP.replace('.', '/')}/R.java"
subprocess.run(['javac', '-nowarn', '--release', '17', '-d', 'target/classes',
                *[f for f in glob.glob('target/r/**/R.java', recursive=True) if f != app_r]], check=True)

# Robolectric (binary resources) finds the resource APK, manifest included, through this file on the test class path
os.makedirs('target/test-classes/com/android/tools', exist_ok=True)
open('target/test-classes/com/android/tools/test_config.properties', 'w').write(
    f'android_resource_apk={os.path.abspath("target/resources.ap_")}\n')
print(f'{len(libs)} AARs unpacked, {len(res) // 2} res dirs, R classes for {len(pkgs)} libraries')
