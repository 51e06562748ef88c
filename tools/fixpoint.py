#!/usr/bin/env python3
"""Finds which Java files of the tree compile together and rewrites pom.xml's <excludes> to the first-commit
files that don't.  Usage: python3 tools/fixpoint.py [worktree]   (run `mvn -q -B compile` once before,
even if it fails: it leaves target/classes with the AAR and Kotlin classes, R and Room's generated code).
Prints the files that fail and are not first-commit files (yours: they must compile) with their errors."""
import subprocess, re, os, sys
root = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
os.chdir(root)
cpf = 'target/cp.txt'
if not os.path.exists(cpf):
    subprocess.run(['mvn', '-q', '-B', 'dependency:build-classpath', '-Dmdep.outputFile=' + cpf], check=True)
# target/classes without the classes of this tree's Java sources (stale ones would hide failures): the AARs'
# classes, Kotlin's, and the platform's merged android classes stay
import shutil
javanames = set()
for d in ['src/main/java', 'stubs/java', 'target/generated-sources/r', 'target/generated-sources/kapt/compile']:
    for dp, _, fs in os.walk(d):
        for f in fs:
            if f.endswith('.java'):
                javanames.add(os.path.join(os.path.relpath(dp, d), f[:-5]).lstrip('./'))
libdir = 'target/fixpoint-lib'
shutil.rmtree(libdir, ignore_errors=True)
for dp, _, fs in os.walk('target/classes'):
    rel = os.path.relpath(dp, 'target/classes')
    for f in fs:
        if not f.endswith('.class'):
            continue
        top = os.path.join(rel, f[:-6].split('$')[0]).lstrip('./')
        if top in javanames:
            continue
        os.makedirs(os.path.join(libdir, rel), exist_ok=True)
        os.link(os.path.join(dp, f), os.path.join(libdir, rel, f))
cp = root + '/' + libdir + ':' + open(cpf).read().strip()
first = set(subprocess.run(['git', 'ls-tree', '-r', '--name-only', '8e6ef6d', 'src/main/java'],
                           capture_output=True, text=True).stdout.split())
allsrc = []
for d in ['src/main/java', 'stubs/java', 'target/generated-sources/r', 'target/generated-sources/kapt/compile']:
    for dp, _, fs in os.walk(d):
        allsrc += [os.path.join(dp, f) for f in fs if f.endswith('.java')]
# Twins: the <exclude>s above the first-commit list stay out for good (one copy of a class is built)
pom0 = open('pom.xml').read()
twin_part = pom0[pom0.index('<excludes>'):pom0.index('<!-- First-commit files that do not compile yet')]
def ant_re(pat):
    r = re.escape(pat).replace(r'\*\*/', '(.*/)?').replace(r'\*\*', '.*').replace(r'\*', '[^/]*')
    return re.compile('src/main/java/' + r + '$')
twins = [ant_re(t) for t in re.findall(r'<exclude>(.*?)</exclude>', twin_part)]
lombok = os.path.expanduser('~/.m2/repository/org/projectlombok/lombok/1.18.30/lombok-1.18.30.jar')
excluded, errors = set(f for f in allsrc if any(t.match(f) for t in twins)), {}
twinset = set(excluded)
os.makedirs('target/fixpoint-out', exist_ok=True)
for it in range(60):
    S = [f for f in allsrc if f not in excluded]
    open('target/fixpoint-files.txt', 'w').write('\n'.join(S))
    r = subprocess.run(['javac', '-processorpath', lombok, '-d', 'target/fixpoint-out', '-cp', cp, '-sourcepath', 'target/none',
                        '-Xmaxerrs', '100000', '-nowarn', '-encoding', 'UTF-8', '-XDshould-stop.ifError=FLOW',
                        '@target/fixpoint-files.txt'], capture_output=True, text=True)
    bad = set()
    for m in re.finditer(r'^(\S+\.java):(\d+): error: (.*)$', r.stderr, re.M):
        f = os.path.relpath(m.group(1), root)
        bad.add(f)
        errors.setdefault(f, []).append(m.group(2) + ': ' + m.group(3))
    print('pass', it, 'compiling', len(S), 'failing', len(bad), flush=True)
    if not bad:
        break
    excluded |= bad
ex = sorted(f[len('src/main/java/'):] for f in excluded if f in first and f not in twinset)
# New files that fail go in the list too, for now, so that the rest builds: they must be mended
ex += sorted(f.split('/', 3)[3] if f.startswith('src/') else f.split('/', 2)[2] for f in excluded - first - twinset)
pom = open('pom.xml').read()
s = pom.index('<!-- First-commit files that do not compile yet: one a line -->')
s = pom.index('\n', s) + 1
e = pom.index('</excludes>')
pom = pom[:s] + ''.join('            <exclude>%s</exclude>\n' % x.replace('$', '*') for x in ex) + '          ' + pom[e:]
open('pom.xml', 'w').write(pom)
print('first-commit files left out:', len(ex), 'of', len([f for f in first if f.endswith('.java')]))
for f in sorted(excluded - first):
    print('NOT FIRST-COMMIT, FAILS (left out for now; mend it):', f)
    for line in errors.get(f, [])[:5]:
        print('    ', line)
